/*
 * An abstract "let" node that binds a variable to the result of its value instruction and then
 * runs its body with that binding in scope. The node itself is the binding (IBinding) that
 * identifiers in the body refer to, so it compares by identity. A chain of lets whose bodies are
 * further lets is handled as one unit: type checking, free-binding collection, evaluation, alias
 * removal and serialization each walk the chain in a loop down to the first non-let body.
 * Evaluation binds each value in turn into the shared Environment, runs the innermost body, then
 * restores the earlier values in reverse order. Type checking caches the value's type, and the
 * body's type is set on every let in the chain.
 */
package com.ibm.xylem.instructions;

import com.ibm.xylem.Binding;
import com.ibm.xylem.BindingEnvironment;
import com.ibm.xylem.Function;
import com.ibm.xylem.IBinding;
import com.ibm.xylem.IDebuggerInterceptor;
import com.ibm.xylem.ISpecialForm;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.ReadObjectFileHelper;
import com.ibm.xylem.Type;
import com.ibm.xylem.TypeCheckException;
import com.ibm.xylem.TypeEnvironment;
import com.ibm.xylem.WriteObjectFileHelper;
import com.ibm.xylem.interpreter.Debugger;
import com.ibm.xylem.interpreter.Environment;
import com.ibm.xylem.interpreter.IAppendableStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

abstract public class LetBaseInstruction extends Instruction implements IBinding, ISpecialForm
    {
    public LetBaseInstruction()
        {
        }
    
    /**
     * The variable is the binding's name object; null, an Instruction or a Binding is rejected
     * with an InternalError after the fields are stored.
     */
    public LetBaseInstruction(Object variable, Instruction value, Instruction body)
        {
        m_value = value;
        m_body = body;
        m_variable = variable;

        if (null == m_variable || m_variable instanceof Instruction || m_variable instanceof Binding)
           {
           throw new InternalError("A let variable must not be " + m_variable);
           }
        }
    
    public int compareTo(Object rhs)
        {
        // Ordering is delegated to Binding.compare, so lets sort with other bindings under one
        // rule.
        return Binding.compare(this, rhs);
        }
    
    public Object getVariable()
        {
        return m_variable;
        }

    public void setVariable(Object newValue)
        {
        m_variable = newValue;
        }
    
    /**
     * A let is its own binding, so the binding handed out is this node.
     */
    public IBinding getBinding()
        {
        return this;
        }
    
    public Instruction getValue()
        {
        return m_value;
        }
    
    public void setValue(Instruction newValue)
        {
        m_value = newValue;
        }
    
    public Instruction getBody()
        {
        return m_body;
        }
    
    public void setBody(Instruction newValue)
        {
        m_body = newValue;
        }

    protected Instruction m_value;

    protected Instruction m_body;
    
    protected Object m_variable;
    
    /**
     * Type of m_value, set during typeCheck or typeCheck2 and returned by getBindingType(); null
     * until checked or after resetCachedValueType.
     */
    protected Type m_cachedValueType=null;

    /**
     * Reset to null on every let visited by removeAliases.
     */
    public Set m_partialInformation=null;

    /**
     * Subclasses build a fresh let of their own kind from the given variable, value and body.
     */
    abstract public Instruction cloneWithoutTypeInformation(Object newVariable, Instruction newValue, Instruction newBody);
    
    /**
     * A let chain has the type of its innermost non-let body, so the loop skips nested lets before
     * asking that body.
     */
    public Type getType(TypeEnvironment environment, BindingEnvironment bindingEnvironment)
        {
        LetBaseInstruction last=this;
        while (last.m_body instanceof LetBaseInstruction)
            {
            last = (LetBaseInstruction)last.m_body;
            }
        return last.m_body.getType(environment, bindingEnvironment);
        }
    
    /**
     * With a null value nothing is checked and null is returned. Otherwise the body is checked in
     * a new BindingEnvironment that extends the caller's with this binding, so identifiers in the
     * body resolve to this let.
     */
    public Type typeCheck(TypeEnvironment environment, BindingEnvironment bindingEnvironment, LinkedList problems) throws TypeCheckException
        {
        super.doDefaultTypeCheck(environment, bindingEnvironment, problems);
    
        if (null != m_value)
            {
            m_cachedValueType=m_value.typeCheck(environment, bindingEnvironment, problems);
    
            BindingEnvironment newEnvironment=new BindingEnvironment(bindingEnvironment, this);
    
            Type type;

            // A nested let chain goes to typeCheck2, which walks it in a loop and sets the body
            // type on each nested let; this let's own type is set just below.
            if (m_body instanceof LetBaseInstruction)
               {
               type=typeCheck2((LetBaseInstruction)m_body,environment,newEnvironment,problems);
               }
            else
               {    
               type=m_body.typeCheck(environment, newEnvironment, problems);
               }
    
            return this.setCachedType(type);
            }
        
        return null;
        }
        
    /**
     * Each pass checks one let's value in the environment built so far, caches that value type,
     * then extends the environment with the let. Later values therefore see earlier variables: in
     * "let a = 1 in let b = a in b", the value of b is checked with a in scope.
     */
    public static Type typeCheck2(LetBaseInstruction first, TypeEnvironment environment, BindingEnvironment bindingEnvironment, LinkedList problems) throws TypeCheckException
        {
        ArrayList initial = null;

        Type type;
        
        for (;;)
           {
           first.doDefaultTypeCheck(environment, bindingEnvironment, problems);
   
           first.m_cachedValueType=first.m_value.typeCheck(environment, bindingEnvironment, problems);
   
           BindingEnvironment newEnvironment=new BindingEnvironment(bindingEnvironment, first);
   
           bindingEnvironment = newEnvironment;
           
           if (initial == null)
              initial = new ArrayList();
           
           initial.add(first);

           if (first.m_body instanceof LetBaseInstruction)
              first = (LetBaseInstruction)first.m_body;
           else
              break;
           }
   
       // The innermost body is checked with every binding of the chain in scope, and its type
       // becomes the cached type of every let in the list.
       type=first.m_body.typeCheck(environment, bindingEnvironment, problems);
   
       if (initial != null)
          {
          for (Iterator iterator = initial.iterator(); iterator.hasNext();)
              {
              LetBaseInstruction node = (LetBaseInstruction)iterator.next();
              
              node.setCachedType(type);
              }
          }
       
       return type;
       }
    
    /**
     * Key 0 is the value and key 1 the body; other keys give null. The same numbering is used by
     * getChildInstructionBindings, isChildInstructionInTailPosition and determineDataDependencies.
     */
    public Instruction getChildInstruction(int key)
        {
        switch (key)
            {
            case 0: return m_value;
            
            case 1: return m_body;
            
            default: return null;
            }
        }
    
    public int getChildInstructionCount()
        {
        return 2;
        }
    
    /**
     * Keys other than 0 and 1 are ignored.
     */
    public void setChildInstruction(int key, Instruction value)
        {
        switch (key)
            {
            case 0: 
                
                m_value = value; 
                
                break;
            
            case 1: 
                
                m_body = value; 
                
                break;
            }
        }
    
    /**
     * Removes every let in the chain from the set, because bindings the chain introduces are not
     * free outside it.
     */
    void removeAll(Set freeBindings)
        {
        LetBaseInstruction letInstruction = this;
        
            {
            while (letInstruction.getBody() instanceof LetBaseInstruction)
                {
                freeBindings.remove(letInstruction);
                
                letInstruction = (LetBaseInstruction) letInstruction.getBody();
                }
            
            freeBindings.remove(letInstruction);
            }
        }
    
    /**
     * Gathers from every value and from the innermost body first, and removes the chain's own lets
     * afterwards. For example, "let x = y in let z = x in z" first gathers y, the x let and the z
     * let, and then keeps only y.
     */
    public void accumulateNonLiteralFreeBindings(Set outputSet, BindingEnvironment env)
        {
            {
            LetBaseInstruction letInstruction = this;
            
            while (letInstruction.getBody() instanceof LetBaseInstruction)
                {
                letInstruction.getValue().accumulateNonLiteralFreeBindings(outputSet, env);
                
                letInstruction = (LetBaseInstruction) letInstruction.getBody();
                }
 
            letInstruction.getValue().accumulateNonLiteralFreeBindings(outputSet, env);

            Instruction rightMost = letInstruction.getBody();
            
            rightMost.accumulateNonLiteralFreeBindings(outputSet, env);
            }
            
        removeAll(outputSet);
        }
    
    /**
     * Same walk as the non-literal version, but it gathers every free binding.
     */
    public void accumulateFreeBindings(Set outputSet, BindingEnvironment env)
        {
            {
            LetBaseInstruction letInstruction = this;
            
            while (letInstruction.getBody() instanceof LetBaseInstruction)
                {
                letInstruction.getValue().accumulateFreeBindings(outputSet, env);
                
                letInstruction = (LetBaseInstruction) letInstruction.getBody();
                }
 
            letInstruction.getValue().accumulateFreeBindings(outputSet, env);

            Instruction rightMost = letInstruction.getBody();
            
            rightMost.accumulateFreeBindings(outputSet, env);
            }
            
        removeAll(outputSet);
        }
    
    /**
     * Each let is registered in the one mutable environment before its value is checked, and the
     * innermost body is checked last with all of them registered.
     */
    public void typeCheckReduced(TypeEnvironment environment, BindingEnvironment bindingEnvironment, LinkedList problems)
        {
        LetBaseInstruction letInstruction = this;
        
        for (;;)
            {
            bindingEnvironment.setVariableBinding(letInstruction);

            letInstruction.m_value.typeCheckReduced(environment, bindingEnvironment, problems);

            if (letInstruction.m_body instanceof LetBaseInstruction)
                {
                letInstruction = (LetBaseInstruction)letInstruction.m_body;
                }
            else
                {
                letInstruction.m_body.typeCheckReduced(environment, bindingEnvironment, problems);
                
                break;
                }
            }
        }
    
    /**
     * Clears the inherited binding environment and type-checked flag on each let in the chain and
     * recurses into every value and the innermost body.
     */
    public void clearTypeInformation()
        {
        LetBaseInstruction letInstruction = this;
        
        for (;;)
            {
            letInstruction.m_bindingEnvironment = null;

            letInstruction.m_hasBeenTypechecked = false;
            
            letInstruction.m_value.clearTypeInformation();

            if (letInstruction.m_body instanceof LetBaseInstruction)
                {
                letInstruction = (LetBaseInstruction)letInstruction.m_body;
                }
            else
                {
                letInstruction.m_body.clearTypeInformation();
                
                break;
                }
            }
        }

    /**
     * Values are evaluated with isTailPosition false because the body still has to run; only the
     * innermost body gets the caller's flag. Because the lets are bound one after another, each
     * value sees the variables bound before it.
     */
    public Object evaluate(Environment environment, Function function, IDebuggerInterceptor debuggerInterceptor, boolean isTailPosition)
        {
        if (null != debuggerInterceptor)
           {
           debuggerInterceptor.enter(this, environment, function);
           }

        ArrayList oldValues = new ArrayList();
        ArrayList oldBindings = new ArrayList();
        
        Instruction instruction = this;
                
        while (instruction instanceof LetBaseInstruction)
            {
            LetBaseInstruction letInstruction = (LetBaseInstruction)instruction;

            // bind returns the value the binding held before, which is saved so it can be put back
            // once the body finishes.
            Object oldValue = environment.bind(letInstruction, letInstruction.m_value.evaluate(environment, function, debuggerInterceptor, false));
            
            oldValues.add(oldValue);
            oldBindings.add(letInstruction);
            
            instruction = letInstruction.getBody();
            }

        Object result = null;
        
        try
            {
            result = instruction.evaluate(environment, function, debuggerInterceptor, isTailPosition);
            }
        catch (FunctionCallInstruction.TailCallEvent t)
            {
            for (int i=oldValues.size()-1; i>=0; i--)
                {
                environment.bind((LetBaseInstruction)oldBindings.get(i), oldValues.get(i));
                }
            
            throw t;
            }

        // Restoring runs in reverse order of binding, which undoes the binds from the innermost
        // let outwards.
        for (int i=oldValues.size()-1; i>=0; i--)
            {
            environment.bind((LetBaseInstruction)oldBindings.get(i), oldValues.get(i));
            }
 
        // The debugger hook receives the body's result and may replace it; its return value is
        // what this method returns.
        return Debugger.leave(debuggerInterceptor, this, environment, function, result);
        }
    
    /**
     * Streaming form of evaluate: the body writes to output instead of returning a value. Binding
     * and restoring follow the same rules, and the debugger hook is given null as the result.
     */
    public void evaluate(IAppendableStream output, Environment environment, Function function, IDebuggerInterceptor debuggerInterceptor)
        {
        if (null != debuggerInterceptor)
           {
           debuggerInterceptor.enter(this, environment, function);
           }
 
        ArrayList oldValues = new ArrayList();
        ArrayList oldBindings = new ArrayList();
        
        Instruction instruction = this;
                
        while (instruction instanceof LetBaseInstruction)
            {
            LetBaseInstruction letInstruction = (LetBaseInstruction)instruction;

            Object oldValue = environment.bind(letInstruction, letInstruction.m_value.evaluate(environment, function, debuggerInterceptor, false));
            
            oldValues.add(oldValue);
            oldBindings.add(letInstruction);
            
            instruction = letInstruction.getBody();
            }

        try { instruction.evaluate(output, environment, function, debuggerInterceptor); }
        catch (FunctionCallInstruction.TailCallEvent t)
            {
            for (int i=oldValues.size()-1; i>=0; i--)
                {
                environment.bind((LetBaseInstruction)oldBindings.get(i), oldValues.get(i));
                }
 
            throw t;
            }

        for (int i=oldValues.size()-1; i>=0; i--)
            {
            environment.bind((LetBaseInstruction)oldBindings.get(i), oldValues.get(i));
            }

        Debugger.leave(debuggerInterceptor, this, environment, function, null);
        }
    
    /**
     * The parent passed down is the let that owns the child, with location 0 for its value and 1
     * for its body, matching getChildInstruction keys.
     */
    public void determineDataDependencies(Binding[] bindings, HashMap dependencies, Instruction root, int locationInParent, BindingEnvironment m_bindingEnvironment)
        {
        LetBaseInstruction last=this;
        
        for (;;)
            {
            last.m_value.determineDataDependencies(bindings, dependencies, last, 0, m_bindingEnvironment);
        
            if (last.m_body instanceof LetBaseInstruction)
                {
                last = (LetBaseInstruction)last.m_body;
                }
            else
                {
                last.m_body.determineDataDependencies(bindings, dependencies, last, 1, m_bindingEnvironment);
                
                break;
                }
            }
        }
    
    public void determineDataDependencies(Set environment)
        {
        LetBaseInstruction last=this;
        
        for (;;)
            {
            last.m_value.determineDataDependencies(environment);
        
            if (last.m_body instanceof LetBaseInstruction)
                {
                last = (LetBaseInstruction)last.m_body;
                }
            else
                {
                last.m_body.determineDataDependencies(environment);
                
                break;
                }
            }
        }
    
    public void accumulateFunctionsCalled(Set functionsCalled)
        {
        LetBaseInstruction last=this;
        
        for (;;)
            {
            last.m_value.accumulateFunctionsCalled(functionsCalled);
        
            if (last.m_body instanceof LetBaseInstruction)
                {
                last = (LetBaseInstruction)last.m_body;
                }
            else
                {
                last.m_body.accumulateFunctionsCalled(functionsCalled);
                
                break;
                }
            }
        }
    
    /**
     * A let whose value is a bare identifier is dropped from the chain, and its name is mapped to
     * the end of the alias chain. For example, after "let a = x" and "let b = a", a maps to x and
     * b follows a to x, so it also maps to x.
     */
    public Instruction removeAliases(HashMap aliases)
        {
        LetBaseInstruction instruction = this;
        LetBaseInstruction first = null;
        LetBaseInstruction last = null;
                
        for (;;)
            {
            instruction.m_partialInformation = null;
            
            if (instruction.m_value instanceof IdentifierInstruction)
                {
                Object variable=((IdentifierInstruction)instruction.m_value).getVariable();

                for (;;)
                    {
                    Object aliasVariable=aliases.get(variable);
                    
                    if (null == aliasVariable)
                        break;
                        
                    variable = aliasVariable;
                    }

                // Later identifiers are rewritten through this map when the rest of the chain and
                // the body are processed.
                aliases.put(instruction.getName(), variable);
                }
            else 
                {
                // A let with any other value is kept, its value rewritten, and it is relinked
                // after the previous kept let, so dropped lets vanish from the chain.
                Instruction alias=instruction.m_value.removeAliases(aliases);
                
                instruction.setValue(alias);
                
                LetBaseInstruction result = instruction;
                
                if (null == last)
                    {
                    first = last = result;
                    }
                else
                    {
                    last.setBody(result);
                    
                    last = result;
                    }
                }
            
            if (instruction.m_body instanceof LetBaseInstruction)
                {
                instruction = (LetBaseInstruction)instruction.m_body;
                }
            else
                {
                // If no let was kept, the rewritten body replaces the whole chain. The result may
                // also start at a later let than this one, so callers must use the returned
                // instruction.
                Instruction rightMost = instruction.m_body.removeAliases(aliases);

                if (null != last)
                    {
                    last.setBody(rightMost);
                    
                    return first;
                    }
                else
                    {
                    return rightMost;
                    }
                }
            }
        }
    
    /**
     * For each let the format is: binding name, value, then a flag saying whether the body is
     * another let. If it is, a second flag says whether that let is a LetOnceInstruction. A false
     * flag is followed by the final body instruction.
     */
    public void write(WriteObjectFileHelper helper) throws IOException
        {
        LetBaseInstruction instruction=this;
        
        for (;;)
            {
            helper.writeBindingName(instruction.getVariable());

            helper.writeInstruction(instruction.getValue());
            
            Instruction body = instruction.getBody();
            
            if (!(body instanceof LetBaseInstruction))
                {
                helper.writeBoolean(false);
                
                helper.writeInstruction(body);
                
                break;
                }
            else
                {
                helper.writeBoolean(true);
                
                instruction = (LetBaseInstruction)body;

                helper.writeBoolean(instruction instanceof LetOnceInstruction);
                }
            }
        }
    
    /**
     * Mirrors write: fills this node, then creates a LetOnceInstruction or LetInstruction for each
     * nested let according to the flag. Every value and the final body are read with the same
     * binding environment.
     */
    public void read(ReadObjectFileHelper helper, BindingEnvironment newBindingEnvironment) throws Exception
        {
        LetBaseInstruction lastInstruction=this;
        
        for (;;)
            {
            lastInstruction.m_variable = helper.readBindingName();
            
            lastInstruction.m_value = helper.readInstruction(newBindingEnvironment);
            
            if (!helper.readBoolean())
                {
                lastInstruction.setBody(helper.readInstruction(newBindingEnvironment));
                
                break;
                }
            else
                {
                boolean isOnce = helper.readBoolean();
                
                LetBaseInstruction newInstruction = isOnce ? new LetOnceInstruction() : (LetBaseInstruction)new LetInstruction();
                
                lastInstruction.setBody(newInstruction);
                
                lastInstruction = newInstruction;
                }
            }
        }
    
    public Type getBindingType()
        {
        return m_cachedValueType;
        }

    /**
     * Unlike getBindingType(), this asks the value for its type each time and throws a
     * RuntimeException when the value has none.
     */
    public Type getBindingType(TypeEnvironment environment, BindingEnvironment bindingEnvironment)
        {
        Type valueType=getValue().getType(environment, bindingEnvironment);

        if (null==valueType)
           {
           throw new RuntimeException();
           }
        
        return valueType;
        }
    
    /**
     * The name and the variable are the same field, so setName and setVariable are
     * interchangeable.
     */
    public Object getName()
        {
        return m_variable;
        }
    
    public void setName(Object name)
        {
        m_variable=name;
        }
    
    public void resetCachedValueType()
        {
        m_cachedValueType=null;
        }
    
    public int hashCode()
        {
        // Two lets with the same name and value are distinct, so identity is used.
        
        return System.identityHashCode(this);
        }
    
    public boolean equals(Object instruction)
        {
        // Two lets with the same name and value are distinct, so identity is used.
        
        return this == instruction;
        }

    /**
     * Only the body (key 1) sees this binding, so a let's value cannot refer to its own variable.
     */
    public IBinding[] getChildInstructionBindings(int key)
        {
        return key==1 ? new IBinding[] {this} : null;
        }
    
    public ISpecialForm getOrigin()
        {
        return this;
        }
    
    /**
     * Only the body is in tail position, which matches evaluate passing false when it evaluates
     * the values.
     */
    public boolean isChildInstructionInTailPosition(int key)
        {
        return key == 1;
        }
}
