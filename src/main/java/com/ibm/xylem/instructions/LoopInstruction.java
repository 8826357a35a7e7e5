package com.ibm.xylem.instructions;

import org.apache.bcel.generic.InstructionHandle;
import com.ibm.xylem.Binding;
import com.ibm.xylem.BindingEnvironment;
import com.ibm.xylem.Function;
import com.ibm.xylem.FunctionInstantiation;
import com.ibm.xylem.IBinding;
import com.ibm.xylem.IDebuggerInterceptor;
import com.ibm.xylem.INewNameGenerator;
import com.ibm.xylem.ISpecialForm;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.Optimizer;
import com.ibm.xylem.PrettyPrinter;
import com.ibm.xylem.ReadObjectFileHelper;
import com.ibm.xylem.ReductionHelper;
import com.ibm.xylem.Type;
import com.ibm.xylem.TypeCheckException;
import com.ibm.xylem.TypeEnvironment;
import com.ibm.xylem.WriteObjectFileHelper;
import com.ibm.xylem.codegen.ClosureGenerationUtilities;
import com.ibm.xylem.codegen.CodeGenerationTracker;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;
import com.ibm.xylem.interpreter.Closure;
import com.ibm.xylem.interpreter.Debugger;
import com.ibm.xylem.interpreter.Environment;
import com.ibm.xylem.optimizers.FindFreeVariables;
import com.ibm.xylem.types.LambdaType;
import com.ibm.xylem.types.TypeVariable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This implements tail call recursive loops. It is based on a 'loop' special form
 * which is composed of a 'recur' loop body and a set of parameter bindings for the
 * loop, the initial values for the parameters, and the body of the loop.
 */
public class LoopInstruction extends Instruction implements ISpecialForm, IBinding {
    protected Binding[] m_parameters;
    protected Instruction[] m_initialValues;
    protected Instruction m_body;
    protected Object m_name;
    protected LambdaType m_bindingType;
    protected boolean m_isPure = true;

    public LoopInstruction() {
    }

    public LoopInstruction(Object name, Instruction body, Binding[] parameters, Instruction[] initialValues, boolean pure) {
        // The fresh type variable leaves the return type open until typeCheck unifies it with the
        // body's type.
        init(name, body, parameters, initialValues, new TypeVariable(), pure);
    }

    public LoopInstruction(Object name, Instruction body, Binding[] parameters, Instruction[] initialValues,
            Type returnType, boolean pure) {
        init(name, body, parameters, initialValues, returnType, pure);
    }

    private void init(Object name, Instruction body, Binding[] parameters, Instruction[] initialValues, Type returnType,
            boolean pure) {
        m_name = name;
        m_body = body;
        m_initialValues = initialValues;
        m_parameters = parameters;
        m_isPure = pure;

        // Parameters are null only when called from cloneWithoutTypeInformation, which calls
        // setParameters afterwards. The new Bindings must point at the new instance, so they
        // cannot exist before it is constructed.
        if (parameters != null) {
            // without parameters the binding type is left unset here
            m_bindingType = new LambdaType(Binding.getTypeArrayFromBindingArray(parameters), returnType, pure);
        }
    }
    
    public Type getType(TypeEnvironment typeEnvironment, BindingEnvironment bindingEnvironment) {
        return m_body.getType(typeEnvironment, bindingEnvironment);
    }

    
    public LambdaType getLambdaType(TypeEnvironment typeEnvironment, BindingEnvironment bindingEnvironment) {

        // Element types come from the initial values' types, not from the parameters' declared
        // types. They match only after typeCheck has unified the two.
        Type[] elementTypes = new Type[m_parameters.length];
        for (int i = 0; i < m_parameters.length; i++) {
            elementTypes[i] = m_initialValues[i].getType(typeEnvironment, bindingEnvironment);
        }

        return new LambdaType(elementTypes,
                m_body.getType(typeEnvironment, bindingEnvironment), m_isPure);
    }

    public Object evaluate(Environment environment, Function cc, IDebuggerInterceptor debugger, boolean tailPosition) {
        //
        // We need to construct a closure that has a zero or more bindings in
        // it's environment, which have parameter variables of it's own, a
        // body.
        //
        // Then bind this closure out in the environment.
        //
        // After that, evaluate the body of this LoopInstruction

        // Bracket the execution with debugger callbacks
        if (null != debugger) {
            debugger.enter(this, environment, cc);
        }
        // Free variables of the whole loop are captured by value into the closure, in the
        // iteration order of the set. bindings and values stay paired by index.
        BindingEnvironment bindingEnvironment = evaluateBindingEnvironment(cc);

        // find free variables for the body
        //
        Set freeVariables = FindFreeVariables.findFreeVariables(this);

        // convert the set to an array of free bindings

        IBinding[] boundFreeBindings = new IBinding[freeVariables.size()];

        // get the free binding values from the environment

        Object[] boundFreeValues = new Object[freeVariables.size()];

        int i = 0;
        Iterator it = freeVariables.iterator();
        while (it.hasNext()) {
            Object key = it.next();
            IBinding lb = bindingEnvironment.getVariableBinding(key);
            boundFreeBindings[i] = lb;
            boundFreeValues[i++] = environment.lookupBinding(lb);
        }

        // now we can construct our closure, which is bound to this loop
        // instruction
        //
        Closure closure = new Closure(boundFreeBindings, boundFreeValues, cc, m_body, m_parameters, m_sourceFilename,
                m_sourceLineNumber);

        // remember, this Closure is relative to this node's binding, which is
        // this
        //

        environment.bind(this, closure);

        //
        // now evaluate the bindings to create their values
        //
        Object[] boundParameters = new Object[m_initialValues.length];
        for (int j = 0; j < m_initialValues.length; j++) {
            boundParameters[j] = m_initialValues[j].evaluate(environment, cc, debugger, false);
        }

        // now we have evaluated the binding's values, so evaluate our body
        // within the context of these bindings.

        return Debugger.leave(debugger, this, environment, cc, closure.evaluate(environment, boundParameters, debugger));

    }

    /**
     * Checks whether every call of this loop's name is a tail call, and returns true when it is
     * not. A call counts only when its function is an identifier equal to m_name and it is in tail
     * position. Any apply whose function is not a plain identifier, a call of the loop name
     * outside tail position, or any other use of the loop name as a value sets the problem flag.
     * When the flag stays false, callers can emit a plain jump-back loop instead of a lambda.
     */
    protected boolean markApplies(final Object recurBindingObject) {
        final boolean[] foundProblem = {false};

        Optimizer optimizer = new Optimizer() {
            Set m_isTailPosition = new HashSet();
            Set m_skip = new HashSet();
            
            protected Instruction optimizeStep(Instruction in, Instruction parent, int childNumber) {
                if(m_skip.contains(in)) return null;
                
                // Tail position spreads downward only. A child is in tail position when its parent
                // is, and the parent is a special form that reports that child as being in tail
                // position. Because LoopInstruction reports no child as tail, calls to an outer
                // loop from inside a nested loop are never marked.
                if(m_isTailPosition.contains(parent) && parent instanceof ISpecialForm) {
                    ISpecialForm sf = (ISpecialForm) parent;
                    if(sf.isChildInstructionInTailPosition(childNumber)) {
                        m_isTailPosition.add(in);
                    }
                }
                if(in instanceof ApplyInstruction) {
                    // only general tail calls if the in position, and it is a recur binding.
                    Instruction lambda = ((ApplyInstruction) in).m_lambda;
                    if(!(lambda instanceof IdentifierInstruction)) {
                        foundProblem[0] = true;
                        return in;
                    }
                    if(!((IdentifierInstruction) lambda).getVariable().equals(LoopInstruction.this.m_name)) return in;
                    if(m_isTailPosition.contains(in)) {
                        // This qualifies, we need to mark it even though we don't
                        // change it.
                        ((ApplyInstruction) in).setTailLoopApply(recurBindingObject, LoopInstruction.this.m_parameters);
                        // The callee identifier of a marked tail call goes into m_skip so the
                        // identifier check below does not count it as a stray use of the loop
                        // name.
                        m_skip.add(((ApplyInstruction) in).m_lambda);
                        return in;
                    } else {
                        ((ApplyInstruction) in).setTailLoopApply(null,null);
                        foundProblem[0] = true;
                        return null;
                    }
                }
                if(in instanceof IdentifierInstruction) {
                    if(((IdentifierInstruction) in).getVariable().equals(LoopInstruction.this.m_name)) {
                        foundProblem[0] = true;
                    }
                }

                return in;
            }

            
            public Instruction optimize(Instruction in) {
                // Only the root of the body starts in tail position; every other instruction gets
                // there through its parent.
                m_isTailPosition.add(in);
                return super.optimize(in);
            }
        };
        // optimize it for a single pass.

        optimizer.optimize(m_body);

        return foundProblem[0];
    }

    public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper helper, CodeGenerationTracker tracker, String field,
            boolean tailPosition) {

        TypeEnvironment env = tracker.m_typeEnvironment;

        // iterate through all of the free bindings and populate their
        // reference in the extant bindings table.

        tracker.generateFreeBindings(this, helper);

        boolean problem = markApplies(m_name);
        if (problem) {
            s_logger.error("***************************IsProblem? " + problem + " ("
                    + this.getClass() + ")");
        }

        Type returnType = getType(env, tracker.m_bindingEnvironment);

        if (!problem) {
            // Implicit recursion lets you use Java's stack. But is otherwise just a recursive loop,
            // so generate directly.
            helper.append("// generating LoopInstruction as just loop\n");
            // On this path every reference to the loop binding is a marked tail call, so this
            // placeholder name is registered but never read.
            tracker.registerExtantBinding(this, "__should_never_be_used__");
            String[] initialValues = new String[m_parameters.length];
            
            
            for (int i = 0; i < m_parameters.length; i++) {
                // Parameters become ordinary mutable locals, set here from the initial values. A
                // marked tail call reassigns them and continues the label below.
                String parameter = helper.generateNewLocalVariableName(field);
                String initialValue = m_initialValues[i].generateCodeBasedOnDataFlow(helper, tracker, field, tailPosition);
                helper.append(m_parameters[i].getBindingType().getImplementationName(helper) + " " + parameter + " = " + initialValue + ";\n");        	            
                tracker.registerExtantBinding(m_parameters[i], parameter);
            }
        
            String resultField = helper.generateNewLocalVariableName(field);
            returnType.appendHolderVariableDeclaration(helper, resultField, false, null, tracker);
            returnType.appendFinalHolderVariableDeclaration(helper, "__tailrecurse_loop_" + m_name + "_result__", false,
                    null, tracker);

            // The labelled while (true) runs the body once and then breaks; only a marked tail
            // call, by continuing the label, makes it repeat.
            helper.append("__tailrecurse_loop_" + m_name + "__:\n");
            helper.append("while (true) {\n");
            returnType.appendHolderVariableAssignment(helper, resultField, m_body.generateCodeBasedOnDataFlow(helper, tracker, null, false), false, null, tracker);
            helper.append("break; // don't actually loop, unless explicitly 'continue'\n"+
                    "} // end the loop's tail recursion loop for __tailrecurse_loop_" + m_name + "__\n");
            return resultField;
        }
        // right, we have to actual generate a lambda.

        String lambdaField = helper.generateNewLocalVariableName(field);

        LambdaType t = getLambdaType(env, tracker.m_bindingEnvironment);
        
        Type resolvedReturnType = t.getReturnType().resolveType(env);
        String lambdaType = t.getImplementationName(helper);

        StringBuffer paramSpec = new StringBuffer();

        // build the binding environment for the body of the lambda that
        // contains the bindings of it's arguments.
        CodeGenerationTracker bodyTracker = tracker.cloneBranch();

        FunctionInstantiation.generateParamSpecs(helper,
                paramSpec, bodyTracker, t.getElementTypes(), m_parameters);

        // the holder array lets the lambda body refer to the lambda itself
        String rawLambdaHolder = helper.generateNewLocalVariableName();
        helper.append("// generating LoopInstruction normally as lambda\n");
        helper.append("final " + lambdaType + "[] " + rawLambdaHolder + " = new " + lambdaType +"[1];\n");
        // Recursive calls in the body are resolved through the holder element. That element is
        // filled only after the closure is built, below.
        tracker.registerExtantBinding(this, rawLambdaHolder + "[0]");
        helper.append("final " + lambdaType + " " + lambdaField + " = new " + lambdaType + "() {\n"
                        + "public " + resolvedReturnType.getImplementationName(helper) + " invoke("
                        + paramSpec + ") {\n");

        returnType.appendFinalHolderVariableDeclaration(helper, "__tailrecurse_loop_" + m_name +"_result__", false, null, tracker);

        helper.append("__tailrecurse_loop_" + m_name +"__:\n");
        helper.append("while (true) {\n");

        // Captured bindings are the body's free bindings minus the loop parameters, which the
        // generated invoke method receives as arguments.
        Set freeBindings = new HashSet();
        m_body.accumulateNonLiteralFreeBindings(freeBindings, tracker.m_bindingEnvironment);
        
        for (int i = 0; i < this.m_parameters.length; i++) {
            freeBindings.remove(m_parameters[i]);
        }        
        
        String lastExpressionField = m_body.generateCodeBasedOnDataFlow(helper, bodyTracker, null, false);
        
        helper.append("return " + lastExpressionField + ";\n"
                + "} // end the loop's tail recursion loop for __tailrecurse_loop_" + m_name + "__\n"
                + "}\n");

            ClosureGenerationUtilities.generateClosureInitSuffix(lambdaType, freeBindings, tracker,
                    helper, true);

            // The holder must be set before invoke is called, or a recursive call inside the body
            // would read an empty element.
            helper.append(rawLambdaHolder + "[0] = " + lambdaField + ";\n");

            // invoke...
            
            String resultField2 = helper.generateNewLocalVariableName(field);
            
            StringBuffer params= new StringBuffer();
            
            // Initial values are generated conventionally and passed, in order, as the arguments
            // of the first invoke call.
            for (int i = 0; i < m_parameters.length; i++) {
              String s = tracker.generateConventionally(m_initialValues[i], helper );              
              tracker.resolveType(m_initialValues[i]).generateParam(params, helper, s, tracker.getCurrentModule());
              if (i < (m_parameters.length - 1)) {
                params.append(", ");
              }
            }

            helper.appendAssignment(resultField2, getType(env, tracker.m_bindingEnvironment), lambdaField + ".invoke("+params.toString()+")", tracker);
                                     
        return resultField2;
    }

    
    /* (non-Javadoc)
     * @see com.ibm.xylem.Instruction#generateCode(com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper, com.ibm.xylem.codegen.CodeGenerationTracker, java.lang.String, org.apache.bcel.generic.InstructionHandle, com.ibm.xylem.codegen.bcel.InstructionListBuilder)
     */
    public void generateCode(BCELCodeGenerationHelper helper,
            CodeGenerationTracker tracker, String branch,
            InstructionHandle indirection, InstructionListBuilder ilb) {
        TypeEnvironment env = tracker.m_typeEnvironment;

        // iterate through all of the free bindings and populate their
        // reference in the extant bindings table.

        tracker.generateFreeBindings(this, helper, ilb, this);

        // Initial values go into registers before the tail-call check. On the loop path these
        // registers become the parameters' storage.
        int regs[] = new int[m_parameters.length];
        
        for (int i = 0; i < m_parameters.length; i++) {
            regs[i] = tracker.generateConventionallyIntoRegister(m_initialValues[i], helper, ilb);
        }

        // The NOP handle is what marked tail calls receive as their jump target. It lies before
        // the body's code, so a jump reruns the body with the updated registers.
        boolean problem = markApplies(ilb.appendNOP()); // mark in a place that is in the instruction stream, but won't be output until
                                          // the next stream of instructions come out...
        if (problem) {
            s_logger.error("***************************IsProblem? " + problem + " ("
                    + this.getClass() + ")");
        }

        Type returnType = getType(env, tracker.m_bindingEnvironment);

        if (!problem) {
            // generate a java loop
            
            // Implicit recursion lets you use Java's stack. But is otherwise just a recursive loop,
            // so generate directly.

            
            tracker.registerExtantBinding(this, -2, returnType.getImplementationType(helper));
            for (int i = 0; i < m_parameters.length; i++) {
                tracker.registerExtantBinding(m_parameters[i], regs[i], m_parameters[i].getBindingType().getImplementationType(helper));
            }
            
            m_body.generateCode(helper, tracker, null, null, ilb);
            
            return;
        }
        // If any call is not a tail call, the default code generation is used instead of a loop.
        super.generateCode(helper, tracker, branch, indirection, ilb);
    }
    
    public Instruction assignNewNames(Map nameMap, INewNameGenerator nng) {
        Binding[] newParameters = new Binding[m_parameters.length];

        Instruction[] newInits = new Instruction[m_parameters.length];
        for (int i = 0; i < newInits.length; i++) {
            // Initial values are renamed before the parameter and loop names are mapped, as they
            // lie outside the loop. The body is renamed last, so it sees both mappings.
            newInits[i] = m_initialValues[i].assignNewNames(nameMap, nng);
        }

        for (int i = 0; i < m_parameters.length; i++) {
            Object newParamName = nng.getNewName();
            nameMap.put(m_parameters[i].getName(), new IdentifierInstruction(
                    newParamName));
            newParameters[i] = new Binding(newParamName,
                    m_parameters[i].getBindingType(), this);
        }

        Object newName = nng.getNewName();
        nameMap.put(m_name, new IdentifierInstruction(newName));

        return new LoopInstruction(newName, m_body.assignNewNames(nameMap, nng), newParameters,
                newInits, m_bindingType.getReturnType(), m_isPure);
    }

    public Instruction cloneWithoutTypeInformation() {
        // clone initial values
        Instruction[] clonedInitialValues = new Instruction[m_parameters.length];
        for (int i = 0; i < clonedInitialValues.length; i++) {
            clonedInitialValues[i] = m_initialValues[i]
                    .cloneWithoutTypeInformation();
        }

        LoopInstruction i = new LoopInstruction(m_name, m_body
                .cloneWithoutTypeInformation(), null, clonedInitialValues, m_bindingType.getReturnType(), m_isPure);
        Binding[] clonedParameters = new Binding[m_parameters.length];
        for(int j = 0; j != clonedParameters.length; ++j) {
            clonedParameters[j] = new Binding(m_parameters[j].getName(), m_parameters[j].getBindingType(), i);
        }
        
        i.setParameters(clonedParameters, m_bindingType.getReturnType(), m_isPure);
        return i;
    }

    
    public Instruction cloneShallow() {
        // Clone the parameters
        Binding[] clonedParameters = new Binding[m_parameters.length];
        for(int j = 0; j != clonedParameters.length; ++j) {
            clonedParameters[j] = new Binding(m_parameters[j].getName(), m_parameters[j].getBindingType(), this);
        }
        
        // The body is shared with the original. Only the initial-value array is copied, so
        // setChildInstruction on the clone does not change the original's array.
        return new LoopInstruction(m_name, m_body, clonedParameters, 
                m_initialValues.clone(), m_bindingType.getReturnType(), m_isPure);

    }

    public Instruction getBody() {
        return m_body;
    }

    /**
     * Sets the body of this.
     * 
     * @param expr The expr to set.
     */
    public void setBody(Instruction expr) {
        this.m_body = expr;
    }

    private void setParameters(Binding[] parameters, Type returnType, boolean isPure) {
        m_parameters = parameters;
        
        m_bindingType = new LambdaType(Binding.getTypeArrayFromBindingArray(parameters), returnType, isPure);
    }
 
    public void toString(PrettyPrinter p, int indent) {

        p.printFormOpen("loop", indent);
        p.printIdentifier(m_name, indent);
        p.print(" (");

        // print bindings
        for (int k = 0; k < m_parameters.length; k++) {
            Binding b = m_parameters[k];
            Instruction i = m_initialValues[k];
            p.printFormOpenIdentifier(b.getName(), indent + 2);
            i.toString(p, indent + 3);
            p.printFormClose(indent + 2);
        }
        p.printFormClose(indent);

        // print body
        m_body.toString(p, indent + 1);

        p.printFormClose(indent);
    }

    public Type typeCheck(TypeEnvironment typeEnvironment, BindingEnvironment bindingEnvironment, LinkedList expressionStack)
            throws TypeCheckException {
        // traverse bindings initial values first, so they can reference any
        // other values.

        super.doDefaultTypeCheck(typeEnvironment, bindingEnvironment, expressionStack);

        Type[] bindingTypes = new Type[m_parameters.length];

        // Initial values are checked in the outer environment. Only the body's environment holds
        // the parameters and the loop binding itself.
        BindingEnvironment parameterEnvironment = new BindingEnvironment(bindingEnvironment);

        for (int i = 0; i < m_parameters.length; i++) {
            Type bindingType = m_bindingType.getElementTypes()[i];
            Type bindingValuesType = m_initialValues[i].typeCheck(typeEnvironment, bindingEnvironment, expressionStack);

            // Now ensure the types are the same
            typeEnvironment.unify(bindingType, bindingValuesType, this);

            // The parameters are visible to the body through this environment
            parameterEnvironment.setVariableBinding(m_parameters[i]);
        }

        //
        // now that we've compiled all of the binding types, the body has to
        // live with them.
        //

        parameterEnvironment.setVariableBinding(this);
        Type bodyReturnType = m_body.typeCheck(typeEnvironment, parameterEnvironment,
                expressionStack);

        // The declared return type is unified with the body's type, so an open return type from
        // the constructor gets fixed here.
        typeEnvironment.unify(m_bindingType.getReturnType(), bodyReturnType, this);

        return setCachedType(bodyReturnType);
    }

    public void generateReducedForm(ReductionHelper helper, Instruction[] expressionPtr,
            BindingEnvironment bindingEnvironment) {
        // the body is reduced with a separate helper that knows the loop's bindings

        ReductionHelper bodyHelper = (ReductionHelper) helper.clone();

        // The body is reduced with a cloned helper that knows the loop and its parameters. Initial
        // values are reduced with the outer helper, so the bindings they need are placed outside
        // the loop.
        bodyHelper.upgradeBinding(this);

        bindingEnvironment.setVariableBinding(this);
        m_bindingEnvironment = null;

        for (int i = 0; i < m_parameters.length; i++) {
            bodyHelper.upgradeBinding(m_parameters[i]);
            bindingEnvironment.setVariableBinding(m_parameters[i]);
        }

        for (int i = 0; i < m_initialValues.length; i++) {
            m_initialValues[i] = helper.reduceToBasicInstruction(expressionPtr, m_initialValues[i],
                    bindingEnvironment);
        }

        // ok, now that all of our initial values have been reduced to a simple
        // identifer or a literal expression, we can proceed to residualize our
        // actual body.

        m_body = bodyHelper.reduce(m_body, bindingEnvironment);
        
        expressionPtr[0] = this;
    }

    public int getChildInstructionCount() {
        // Child 0 is the body, and children 1 to n are the initial values in parameter order.
        return 1 + m_initialValues.length;
    }

    public Instruction getChildInstruction(int index) {
        return index == 0 ? m_body : m_initialValues[index - 1];
    }

    public void setChildInstruction(int index, Instruction e) {
        if (index ==0) {
            m_body = e;
        } else {
            m_initialValues[index-1] = e;
        }
    }
    
    /**
     * Every child, initial values included, counts as body.
     */
    public boolean isChildInstructionBody(int index) {
        // everything is in the body.
        return true;
    }

    public void accumulateNonLiteralFreeBindings(Set bindingSet, BindingEnvironment bindingEnvironment) {
        super.accumulateNonLiteralFreeBindings(bindingSet, bindingEnvironment);

        for (int i = 0; i < m_parameters.length; i++) {
            bindingSet.remove(m_parameters[i]);
        }
        bindingSet.remove(this);
    }

    public void accumulateFreeBindings(Set s, BindingEnvironment env) {
        super.accumulateFreeBindings(s, env);

        for (int i = 0; i < m_parameters.length; i++) {
            s.remove(m_parameters[i]);
        }
        s.remove(this);
    }

    public void read(ReadObjectFileHelper helper, BindingEnvironment environment) throws Exception {
        m_name = helper.readBindingName();
        m_body = helper.readInstruction(environment);

        m_parameters = helper.readTypeSpecificBindingSet(this);
        m_bindingType = (LambdaType) helper.readType();
        m_isPure = helper.readBoolean();

        // The write format stores no count of initial values, so it is taken from the parameter
        // count. The field order here must match write exactly: name, body, parameters, type,
        // purity, initial values.
        final int paramsCount = m_parameters.length;
        m_initialValues = new Instruction[paramsCount];
        for (int i = 0; i < paramsCount; i++) {
            m_initialValues[i] = helper.readInstruction(environment);
        }
    }

    public void write(WriteObjectFileHelper helper) throws IOException {
        helper.writeBindingName(m_name);
        helper.writeInstruction(m_body);

        helper.writeTypeSpecificBindingSet(m_parameters);
        helper.writeType(m_bindingType);
        helper.writeBoolean(m_isPure);

        // Writes one initial value per element. read expects exactly as many as there are
        // parameters.
        final int paramsCount = m_initialValues.length;
        for (int i = 0; i < paramsCount; i++) {
            helper.writeInstruction(m_initialValues[i]);
        }
    }

    public void typeCheckReduced(TypeEnvironment typeEnvironment, BindingEnvironment bindingEnvironment, LinkedList expressionStack) {

        Type[] bindingTypes = new Type[m_parameters.length];

        for (int i = 0; i < m_parameters.length; i++) {
            bindingTypes[i] = m_parameters[i].getBindingType();

            bindingEnvironment.setVariableBinding(m_parameters[i]);
        }

        bindingEnvironment.setVariableBinding(this);

        super.typeCheckReduced(typeEnvironment, bindingEnvironment, expressionStack);
    }

    public Type getTypeParameter(int index) {
        if (0 == index) {
            // Type parameter 0 is the return type. Index i > 0 maps to parameter i - 1. For
            // example, with two parameters the count is 3, and index 2 is the second parameter's
            // type.
            return m_bindingType.getReturnType();
        } else {
            // adjust by one, because of the way we save the return type in the type parameters
            index--;
            return m_parameters[index].getBindingType();
        }
    }

    public int getTypeParameterCount() {
        // add 1, because of the way we save the return type in the type parameters
        return m_parameters.length+1;
    }

    public void setTypeParameter(int index, Type type) {
        if (0 == index) {
            m_bindingType.setReturnType(type);
        } else {
            // adjust by one, because of the way we save the return type in the type parameters
            index--;
            m_parameters[index].setType(type);
        }
    }

    public IBinding[] getChildInstructionBindings(int index) {
        // return all bindings, all are visible from body.
        IBinding[] extantBindings = new IBinding[1 + m_parameters.length];

        // Every child gets the same bindings, with the loop binding first at index 0 and the
        // parameters after it. getBindings lists the parameters first and the loop binding last.
        System.arraycopy(m_parameters, 0, extantBindings, 1,
                m_parameters.length);
        // the loop binding itself comes first, followed by the parameters.
        extantBindings[0] = this;
        // all bindings are visible
        return extantBindings;
    }

    public List getBindings() {
        List result = new ArrayList();
        result.addAll(Arrays.asList(m_parameters));
        result.add(this);
        return result;
    }

    public Binding[] getParameters() {
        return m_parameters;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.xylem.Instruction#equals(java.lang.Object)
     */
    public boolean equals(Object obj) {
        // The cast below depends on super.equals returning false for objects of another class.
        // Apart from that, only parameter names are compared, in order.
        if (!super.equals(obj)) {
            return false;
        }

        LoopInstruction li = (LoopInstruction) obj;

        int countParams = m_parameters.length;
        if (li.m_parameters.length != countParams) {
            return false;
        }
        for (int i = 0; i != countParams; ++i) {
            if (li.m_parameters[i].getName().equals(m_parameters[i].getName())
                    == false) {
                return false;
            }
        }

        return true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.xylem.ISpecialForm#isChildInstructionInTailPosition(int)
     */
    public boolean isChildInstructionInTailPosition(int c) {
        // No child is in tail position, so markApplies never carries tail position from an
        // enclosing loop into this one.
        return false;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.xylem.IBinding#getBindingType()
     */
    public Type getBindingType() {
        return m_bindingType;
    }

    /* (non-Javadoc)
     * @see com.ibm.xylem.IBinding#getBindingType(com.ibm.xylem.TypeEnvironment, com.ibm.xylem.BindingEnvironment)
     */
    public Type getBindingType(TypeEnvironment typeEnv, BindingEnvironment bindingEnv) {
        return m_bindingType;
    }

    public int compareTo(Object obj) {
        return Binding.compare(this, obj);
    }

    public LetInstruction getLet() {
        return null;
    }

    public Object getName() {
        return m_name;
    }

    public ISpecialForm getOrigin() {
        return this;
    }

    public void setName(Object value) {
        m_name = value;
    }
}
