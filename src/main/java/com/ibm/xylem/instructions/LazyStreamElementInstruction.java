/*
 * Reads the element at a given index of a lazy stream, binds it to a named variable while a body
 * runs, and falls back to an optional otherwise branch, or an out-of-range error, when the stream
 * has no element there. The instruction is itself the binding for that variable, so the
 * environments, trackers and free-binding sets all use this object as the key, and m_elementType
 * serves both as the stream's element type during unification and as the variable's type. The same
 * form is supported by interpretation, reduction, type checking, renaming, object-file
 * serialization and Java-source generation through data-flow trackers. Children are indexed 0
 * source, 1 index, 2 body, 3 otherwise, and that order is also the printing and serialization
 * order.
 */
package com.ibm.xylem.instructions;

import org.apache.bcel.generic.InstructionHandle;
import com.ibm.xylem.Binding;
import com.ibm.xylem.BindingEnvironment;
import com.ibm.xylem.Function;
import com.ibm.xylem.IBinding;
import com.ibm.xylem.IDebuggerInterceptor;
import com.ibm.xylem.INewNameGenerator;
import com.ibm.xylem.ISpecialForm;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.PrettyPrinter;
import com.ibm.xylem.ReadObjectFileHelper;
import com.ibm.xylem.ReductionHelper;
import com.ibm.xylem.Type;
import com.ibm.xylem.TypeCheckException;
import com.ibm.xylem.TypeEnvironment;
import com.ibm.xylem.WriteObjectFileHelper;
import com.ibm.xylem.codegen.CodeGenerationOptimizationStyle;
import com.ibm.xylem.codegen.CodeGenerationTracker;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.GenerationState;
import com.ibm.xylem.codegen.ILazyStreamFixedIndexOptimizationInstruction;
import com.ibm.xylem.codegen.IStreamInADTOptimizationInstruction;
import com.ibm.xylem.codegen.IStreamOptimizationInstruction;
import com.ibm.xylem.codegen.LazyAdditionGenerationState;
import com.ibm.xylem.codegen.LazyStreamFixedIndexGenerationState;
import com.ibm.xylem.codegen.StreamInADTOptimizationStyle;
import com.ibm.xylem.codegen.StreamOptimizationStyle;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;
import com.ibm.xylem.interpreter.Debugger;
import com.ibm.xylem.interpreter.Environment;
import com.ibm.xylem.interpreter.LazyStream;
import com.ibm.xylem.types.IntType;
import com.ibm.xylem.types.LazyStreamType;
import com.ibm.xylem.types.TypeVariable;
import com.ibm.xylem.utils.XylemError;

import java.io.IOException;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

public class LazyStreamElementInstruction
    extends Instruction
    implements ISpecialForm, IStreamOptimizationInstruction, IStreamInADTOptimizationInstruction, IBinding
{
    /**
     * Expression producing the stream; data-flow generation casts it to IdentifierInstruction so
     * it can look up the stream's generation state.
     */
    protected Instruction m_source;
    /**
     * Expression that must unify with int.
     */
    protected Instruction m_index;
    /**
     * Evaluated with the element bound to m_var; its type is the type of the whole form.
     */
    protected Instruction m_body;
    /**
     * May be null, in which case an out-of-range index raises an error instead.
     */
    protected Instruction m_otherwise;
    protected Object m_var;
    /**
     * A fresh type variable per instance, unified with the element type of the source stream and
     * handed out as the binding type.
     */
    protected Type m_elementType = new TypeVariable();
    
    public LazyStreamElementInstruction()
    {
    }
    
    /**
     * The otherwise argument may be null; the other children are assumed present by every method
     * that dereferences them.
     */
    public LazyStreamElementInstruction(Instruction source, Instruction index, Object var, Instruction body, Instruction otherwise)
    {
        m_source = source;
        m_index = index;
        m_var = var;
        m_body = body;
        m_otherwise = otherwise;
    }
    
    public Instruction getIndex()
    {
        return m_index;
    }
    
    /**
     * Only the body's type is consulted, because typeCheck unifies any otherwise branch with it.
     */
    public Type getType(TypeEnvironment typeEnvironment, BindingEnvironment bindingEnvironment)
    {
        return m_body.getType(typeEnvironment, bindingEnvironment);
    }
    
    /**
     * Source and index are reduced in the outer scope, the otherwise branch with a separate helper
     * clone, and the body last with a clone whose binding is upgraded, so only the body sees the
     * element variable; arg[0] receives the reduced form.
     */
    public void generateReducedForm(ReductionHelper helper, Instruction[] arg, BindingEnvironment bindingEnvironment)
    {
        m_source = helper.reduceToBasicInstruction(arg, m_source, bindingEnvironment);
        m_index = helper.reduceToBasicInstruction(arg, m_index, bindingEnvironment);
        // Reduced before this binding is registered, so the otherwise branch cannot resolve the
        // element variable.
        if (m_otherwise != null)
            m_otherwise = ((ReductionHelper) helper.clone()).reduce(m_otherwise, bindingEnvironment);
        // Cloning keeps upgradeBinding from affecting the caller's helper.
        helper = (ReductionHelper) helper.clone();
        helper.upgradeBinding(this);
        // Registered before the body is reduced so references inside it resolve to this
        // instruction.
        bindingEnvironment.setVariableBinding(this);
        m_body = helper.reduce(m_body, bindingEnvironment);
        arg[0] = (Instruction) this;
    }
    
    public void typeCheckReduced(TypeEnvironment typeEnvironment, BindingEnvironment bindingEnvironment, LinkedList errors)
    {
        bindingEnvironment.setVariableBinding(this);
        super.typeCheckReduced(typeEnvironment, bindingEnvironment, errors);
        // Re-establishes the stream-of-element-type constraint on the already reduced source.
        Type lst = m_source.getType(typeEnvironment, bindingEnvironment);
        try
        {
            typeEnvironment.unify(lst, new LazyStreamType(m_elementType), this);
        }
        catch (TypeCheckException e)
        {
            e.printStackTrace();
        }
    }
    
    public Instruction cloneWithoutTypeInformation()
    {
        return new LazyStreamElementInstruction(
                m_source.cloneWithoutTypeInformation(),
                m_index.cloneWithoutTypeInformation(),
                m_var,
                m_body.cloneWithoutTypeInformation(),
                m_otherwise == null ? null : m_otherwise.cloneWithoutTypeInformation());
    }
    
    /**
     * Source must unify with a lazy stream of m_elementType and index with int; the body is
     * checked in a child environment holding this binding, and the otherwise branch in one without
     * it, and its type is unified with the body's type.
     */
    public Type typeCheck(TypeEnvironment typeEnvironment, BindingEnvironment bindingEnvironment, LinkedList errors)
        throws TypeCheckException
    {
        super.doDefaultTypeCheck(typeEnvironment, bindingEnvironment, errors);
        Type lst = m_source.typeCheck(typeEnvironment, bindingEnvironment, errors);
        typeEnvironment.unify(lst, new LazyStreamType(m_elementType), this);
        Type idx = m_index.typeCheck(typeEnvironment, bindingEnvironment, errors);
        typeEnvironment.unify(idx, IntType.s_intType, this);
        BindingEnvironment letEnvironment = new BindingEnvironment(bindingEnvironment);
        letEnvironment.setVariableBinding(this);
        Type body = m_body.typeCheck(typeEnvironment, letEnvironment, errors);
        if (m_otherwise != null)
        {
            // A child of the outer environment, not of letEnvironment, so the element variable is
            // out of scope here.
            BindingEnvironment emptyEnvironment = new BindingEnvironment(bindingEnvironment);
            Type otherwise = m_otherwise.typeCheck(typeEnvironment, emptyEnvironment, errors);
            typeEnvironment.unify(body, otherwise, this);
        }
        return setCachedType(body);
    }
    
    public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper helper, CodeGenerationTracker parentTracker, String holderVariable, boolean inReturn)
    {
        return generateCodeBasedOnDataFlowInternal(helper, parentTracker, holderVariable, inReturn, null, false, null);
    }
    
    /**
     * Chooses between two strategies by the generation state registered for the source's binding;
     * with no state it throws. A null binding selects ordinary generation for body and otherwise,
     * a non-null one the stream-in-ADT path. The inReturn flags arrive swapped relative to the
     * public overload and the ADT calls below swap them back, so the children get the pair the
     * caller passed.
     */
    protected String generateCodeBasedOnDataFlowInternal(DataFlowCodeGenerationHelper helper, CodeGenerationTracker parentTracker, String holderVariable, boolean inReturn, String lst, boolean inReturn2, Binding binding)
    {
    	TypeEnvironment typeEnvironment = parentTracker.m_typeEnvironment;
        // The index is emitted first, before either branch, so both paths reuse the same
        // expression.
        String indexResult = parentTracker.generateConventionally(m_index, helper);
        IBinding sourceBinding = ((IdentifierInstruction) m_source).getBinding(parentTracker.m_bindingEnvironment);
        GenerationState generationState = parentTracker.getGenerationState(sourceBinding);
        if (generationState == null)
            throw new RuntimeException();
        String resultVariable = helper.generateNewLocalVariableName(holderVariable);
        Type elementType = m_elementType.resolveType(typeEnvironment);
        Type resultType = parentTracker.resolveType(this);
        // Fixed-index path: the let that produced the stream generates the element for the state's
        // fixed index directly, and the emitted code tests a completion flag instead of the
        // stream's length.
        if (generationState instanceof LazyStreamFixedIndexGenerationState)
        {
            // The source binding's let value must implement the fixed-index interface or this cast
            // fails.
            ILazyStreamFixedIndexOptimizationInstruction instruction = (ILazyStreamFixedIndexOptimizationInstruction) sourceBinding.getLet().getValue();
            LazyStreamFixedIndexGenerationState state = (LazyStreamFixedIndexGenerationState) generationState;
            String result = instruction.generateCodeBasedOnDataFlow(helper, parentTracker, null, state.getIndex());
            resultType.appendHolderVariableDeclaration(helper, resultVariable, inReturn2, binding, parentTracker);
            // The completion flag is the result name with a "__completed" suffix.
            helper.append("if (" + result + "__completed) {\n");
            // A branch clone so the element binding registered below stays local to the true
            // branch.
            CodeGenerationTracker localTracker = parentTracker.cloneBranch();
            String variablePrefix = Binding.generateVariableName(this, helper);
            String element = helper.generateNewLocalVariableName(variablePrefix);
            // A declaration that assigns the generated element to a fresh local typed with the
            // resolved element type.
            String elementComputation = helper.m_finalKeyword + " " + elementType.getImplementationName(helper) + " " + element + " = " + result + ";\n";
            // Pairing the local name with its declaration lets the body's references to this
            // variable resolve to the element local.
            LazyAdditionGenerationState innerState = new LazyAdditionGenerationState(this, element, elementComputation);
            localTracker.registerBinding(this, innerState);
            String localResult;
            if (binding == null)
                localResult = m_body.generateCodeBasedOnDataFlow(helper, localTracker, null, inReturn);
            else
            	localResult = ((IStreamInADTOptimizationInstruction) m_body).generateCodeBasedOnDataFlow(helper, lst, binding, localTracker, inReturn2, inReturn);
            resultType.appendHolderVariableAssignment(helper, resultVariable, localResult, inReturn2, binding, localTracker);
            helper.append("} else {\n");
            // Without an otherwise branch the generated else branch throws at run time.
            if (m_otherwise == null)
                helper.append("throw new RuntimeException(\"index out of bounds on lazy stream\");\n");
            else
            {
            	// Cloned from the parent, not from the body's tracker, so the element binding is
            	// not visible here.
            	localTracker = parentTracker.cloneBranch();
                String otherwiseResult;
                if (binding == null)
                	otherwiseResult = m_otherwise.generateCodeBasedOnDataFlow(helper, localTracker, null, inReturn);
                else
                	otherwiseResult = ((IStreamInADTOptimizationInstruction) m_otherwise).generateCodeBasedOnDataFlow(helper, lst, binding, localTracker, inReturn2, inReturn);
                resultType.appendHolderVariableAssignment(helper, resultVariable, otherwiseResult, inReturn2, binding, localTracker);
            }
            helper.append("}\n");
        }
        else
        {
        	// General path: the generated code works directly on the stream object's m_length,
        	// m_complete, m_data and evaluateMore.
        	String m_src = parentTracker.generateConventionally(m_source, helper);
            // Extends the stream only when needed; for example index 5 with m_length 3 on an
            // incomplete stream calls evaluateMore(5), and if m_length is still 5 or less
            // afterwards the else branch below is taken.
            helper.append("if (" + indexResult + " >= " + m_src + ".m_length && !" + m_src + ".m_complete) {\n");
            helper.append(m_src + ".evaluateMore(" + indexResult + ");\n");
            helper.append("}\n");
            resultType.appendHolderVariableDeclaration(helper, resultVariable, inReturn2, binding, parentTracker);
            // The bounds test is repeated after the possible extension, since evaluateMore may
            // stop short on a stream that ends early.
            helper.append("if (" + indexResult + " < " + m_src + ".m_length) {\n");
            CodeGenerationTracker localTracker = parentTracker.cloneBranch();
            String variablePrefix = Binding.generateVariableName(this, helper);
            String element = helper.generateNewLocalVariableName(variablePrefix);
            String elementComputation = helper.m_finalKeyword + " " + elementType.getImplementationName(helper) + " " + element + " = " + m_src + ".m_data[" + indexResult + "];\n";
            LazyAdditionGenerationState innerState = new LazyAdditionGenerationState(this, element, elementComputation);
            localTracker.registerBinding(this, innerState);
            String localResult;
            if (binding == null)
            	localResult = m_body.generateCodeBasedOnDataFlow(helper, localTracker, null, inReturn);
            else
            	localResult = ((IStreamInADTOptimizationInstruction) m_body).generateCodeBasedOnDataFlow(helper, lst, binding, localTracker, inReturn2, inReturn);
            resultType.appendHolderVariableAssignment(helper, resultVariable, localResult, inReturn2, binding, localTracker);
            helper.append("} else {\n");
            if (m_otherwise == null)
                helper.append("throw new RuntimeException(\"index out of bounds on lazy stream\");\n");
            else
            {
                localTracker = parentTracker.cloneBranch();
                String otherwiseResult;
                if (binding == null)
                	otherwiseResult = m_otherwise.generateCodeBasedOnDataFlow(helper, localTracker, null, inReturn);
                else
                	otherwiseResult = ((IStreamInADTOptimizationInstruction) m_otherwise).generateCodeBasedOnDataFlow(helper, lst, binding, localTracker, inReturn2, inReturn);
                resultType.appendHolderVariableAssignment(helper, resultVariable, otherwiseResult, inReturn2, binding, localTracker);
            }
            helper.append("}\n");
        }
        // The caller reads the result from this holder variable, which both branches assign.
        return resultVariable;
    }

    /**
     * Bytecode generation through BCEL is not supported for this form.
     */
    public void generateCode(BCELCodeGenerationHelper helper, CodeGenerationTracker parentTracker, String holderVariable, InstructionHandle handle, InstructionListBuilder list)
    {
        throw new UnsupportedOperationException();
    }
    
    /**
     * Source and index are always evaluated with side effects disallowed; only the body or
     * otherwise branch receives the caller's allowSideEffects.
     */
    public Object evaluate(Environment env, Function function, IDebuggerInterceptor interceptor, boolean allowSideEffects)
    {
        if (null != interceptor)
            interceptor.enter(this, env, function);
        LazyStream source = (LazyStream) m_source.evaluate(env, function, interceptor, false);
        // The index expression must evaluate to an Integer.
        int index = ((Integer) m_index.evaluate(env, function, interceptor, false)).intValue();
        Object element;
        try
        {
            // An IndexOutOfBoundsException from get is the only signal of a missing element.
            element = source.get(index);
        }
        catch (IndexOutOfBoundsException exception)
        {
            if (m_otherwise != null)
                return Debugger.leave(interceptor, this, env, function, m_otherwise.evaluate(env, function, interceptor, allowSideEffects));
            throw new XylemError("ERR_SYSTEM", "index out of bounds on lazy stream");
        }
        // bind returns the previous value for this key so it can be restored after the body, which
        // keeps nested evaluations of the same instruction from clobbering each other.
        Object oldval = env.bind(this, element);
        Object result = m_body.evaluate(env, function, interceptor, allowSideEffects);
        env.bind(this, oldval);
        return Debugger.leave(interceptor, this, env, function, result);
    }
    
    public void toString(PrettyPrinter printer, int indent)
    {
        // Prints children in the same order write serializes them.
        printer.printFormOpen("lazy-stream-element", indent);
        m_source.toString(printer, indent + 1);
        m_index.toString(printer, indent + 1);
        printer.printIdentifier(m_var, indent + 1);
        m_body.toString(printer, indent + 1);
        if (m_otherwise != null)
            m_otherwise.toString(printer, indent + 1);
        printer.printFormClose(indent);
    }
    
    /**
     * This instruction binds the element variable, so it is removed from the set gathered from its
     * children.
     */
    public void accumulateNonLiteralFreeBindings(Set result, BindingEnvironment environment)
    {
        super.accumulateNonLiteralFreeBindings(result, environment);
        result.remove(this);
    }

    public void accumulateFreeBindings(Set result, BindingEnvironment environment)
    {
        super.accumulateFreeBindings(result, environment);
        result.remove(this);
    }

    /**
     * A boolean flag precedes the optional otherwise branch; read consumes the fields in exactly
     * this order.
     */
    public void write(WriteObjectFileHelper helper)
        throws IOException
    {
        helper.writeInstruction(m_source);
        helper.writeInstruction(m_index);
        helper.writeBindingName(m_var);
        helper.writeInstruction(m_body);
        helper.writeBoolean(m_otherwise != null);
        if (m_otherwise != null)
            helper.writeInstruction(m_otherwise);
    }

    public void read(ReadObjectFileHelper helper, BindingEnvironment environment)
        throws Exception
    {
        m_source = helper.readInstruction(environment);
        m_index = helper.readInstruction(environment);
        m_var = helper.readBindingName();
        m_body = helper.readInstruction(environment);
        if (helper.readBoolean())
            m_otherwise = helper.readInstruction(environment);
    }
    
    /**
     * Children 2 and 3 are bodies, but only child 2 is given this binding.
     */
    public boolean isChildInstructionBody(int i)
    {
        return i == 2 || i == 3;
    }
    
    public IBinding[] getChildInstructionBindings(int i)
    {
        if (i == 2)
            return new IBinding[] { this };
        return null;
    }
    
    public boolean isChildInstructionInTailPosition(int i)
    {
        return this.isChildInstructionBody(i);
    }

    /**
     * The fresh name is entered in the map before the body is rewritten, so references in the
     * body resolve to the new identifier.
     */
    public Instruction assignNewNames(Map map, INewNameGenerator newNameGenerator)
    {
        // A fresh name per call, so each renamed copy gets its own variable.
        Object var = newNameGenerator.getNewName();
        Instruction source = m_source.assignNewNames(map, newNameGenerator);
        Instruction index = m_index.assignNewNames(map, newNameGenerator);
        // Renamed before the map entry is added, so the old name in the otherwise branch keeps its
        // outer meaning.
        Instruction otherwise = m_otherwise == null ? null : m_otherwise.assignNewNames(map, newNameGenerator);
        map.put(m_var, (Object) new IdentifierInstruction(var));
        return (Instruction)
            new LazyStreamElementInstruction(
                source,
                index,
                var,
                m_body.assignNewNames(map, newNameGenerator),
                otherwise);
    }
    
    /**
     * Both stream styles have the same requirement: body and any otherwise branch must support it;
     * source and index are not checked.
     */
    protected boolean supportsCodeGenerationOptimizationInternal(CodeGenerationOptimizationStyle style, TypeEnvironment typeEnvironment, BindingEnvironment environment)
    {
        if (style instanceof StreamOptimizationStyle)
        {
            if (!m_body.supportsCodeGenerationOptimization(style, typeEnvironment, environment))
                return false;
            if (m_otherwise != null && !m_otherwise.supportsCodeGenerationOptimization(style, typeEnvironment, environment))
                return false;
            return true;
        }
        else if (style instanceof StreamInADTOptimizationStyle)
        {
            if (!m_body.supportsCodeGenerationOptimization(style, typeEnvironment, environment))
                return false;
            if (m_otherwise != null && !m_otherwise.supportsCodeGenerationOptimization(style, typeEnvironment, environment))
                return false;
            return true;
        }
        else
            return super.supportsCodeGenerationOptimizationInternal(style, typeEnvironment, environment);
    }

    public void generateCodeWithStreamOptimization(BCELCodeGenerationHelper helper, InstructionListBuilder builder, int[] args, CodeGenerationTracker parentTracker, InstructionHandle endLabel)
    {
    }
    
    public void generateCodeWithStreamOptimization(DataFlowCodeGenerationHelper helper, String holderVariable, CodeGenerationTracker parentTracker, boolean inReturn)
    {
    }

    /**
     * Body and otherwise must both implement IStreamInADTOptimizationInstruction or these casts
     * fail.
     */
    public boolean canGenerateObjectless(TypeEnvironment typeEnvironment)
    {
        if (!((IStreamInADTOptimizationInstruction) m_body).canGenerateObjectless(typeEnvironment))
            return false;
        if (m_otherwise != null && !((IStreamInADTOptimizationInstruction) m_otherwise).canGenerateObjectless(typeEnvironment))
            return false;
        return true;
    }

    public void generateCode(BCELCodeGenerationHelper helper, int[] args, Binding binding, CodeGenerationTracker parentTracker, boolean inReturn, InstructionHandle endLabel, InstructionListBuilder builder)
    {
    }

    public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper helper, String lst, Binding binding, CodeGenerationTracker parentTracker, boolean inReturn, boolean inReturn2)
    {
        // Note the flag order: this method's inReturn becomes the internal inReturn2 and vice
        // versa, matched by the swap back inside the internal method.
        return generateCodeBasedOnDataFlowInternal(helper, parentTracker, null, inReturn2, lst, inReturn, binding);
    }

    /**
     * Returns the same type variable that is unified with the stream's element type.
     */
    public Type getBindingType()
    {
        return m_elementType;
    }

    public Type getBindingType(TypeEnvironment typeEnvironment, BindingEnvironment bindingEnvironment)
    {
        return m_elementType;
    }

    public Object getName()
    {
        return m_var;
    }
    
    public void setName(Object name)
    {
        m_var = name;
    }
    
    /**
     * Only index 0 exists; any other index yields null.
     */
    public Type getTypeParameter(int index)
    {
        switch (index)
        {
            case 0:
                return m_elementType;
        }
        return null;
    }

    public int getTypeParameterCount()
    {
        return 1;
    }
    
    public Instruction getChildInstruction(int index)
    {
        switch (index)
        {
            case 0:
                return m_source;
            case 1:
                return m_index;
            case 2:
                return m_body;
            case 3:
                return m_otherwise;
        }
        return null;
    }

    /**
     * Three children without an otherwise branch, four with one.
     */
    public int getChildInstructionCount()
    {
        return m_otherwise == null ? 3 : 4;
    }
    
    /**
     * Indices outside 0 to 3 are ignored silently.
     */
    public void setChildInstruction(int index, Instruction value)
    {
        switch (index)
        {
            case 0:
                m_source = value;
                break;
            case 1:
                m_index = value;
                break;
            case 2:
                m_body = value;
                break;
            case 3:
                m_otherwise = value;
                break;
        }
    }
    
    /**
     * Only index 0 is accepted; other indices change nothing.
     */
    public void setTypeParameter(int index, Type parameter)
    {
        if (index == 0)
            m_elementType = parameter;
    }

	/**
	 * The element binding is introduced by this form itself, not by a let.
	 */
	public LetInstruction getLet()
	{
		return null;
	}

	public ISpecialForm getOrigin()
	{
		return null;
	}
	
	/**
	 * Ordering is delegated to Binding.compare, as for other bindings.
	 */
	public int compareTo(Object other)
    {
        return Binding.compare(this, other);
    }

    /**
     * Children and name are shared, but the constructor leaves m_elementType at its initializer,
     * so the copy gets a new unconstrained type variable, as cloneWithoutTypeInformation also
     * does.
     */
    public Instruction cloneShallow()
    {
        return new LazyStreamElementInstruction(m_source, m_index, m_var, m_body, m_otherwise);
    }
}
