/*
 * Represents a lambda form, which holds parameter bindings, a body instruction and a purity flag,
 * and turns it into a typed closure. Its type is a LambdaType built from the parameters' declared
 * types and the body's type; type checking runs the body in an environment extended with the
 * parameters. Code generation, both as Java source and as BCEL bytecode, takes one of two routes.
 * If the body is a FunctionCallInstruction, it instantiates a named generated class that
 * LambdaFunctionGenerationStyle describes and requests that class's generation. Otherwise it
 * builds an inner class whose invoke method runs the body, with captured free bindings held in
 * fields. The interpreter instead builds a Closure over the current values of the free variables.
 */
package com.ibm.xylem.instructions;

import org.apache.bcel.generic.InstructionConstants;
import org.apache.bcel.generic.InstructionHandle;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.MethodGen;
import org.apache.bcel.generic.ObjectType;
import com.ibm.xylem.Binding;
import com.ibm.xylem.BindingEnvironment;
import com.ibm.xylem.Function;
import com.ibm.xylem.FunctionInstantiation;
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
import com.ibm.xylem.codegen.ClosureGenerationUtilities;
import com.ibm.xylem.codegen.CodeGenerationTracker;
import com.ibm.xylem.codegen.ConventionalGenerationState;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.LambdaFunctionGenerationStyle;
import com.ibm.xylem.codegen.LazyAdditionGenerationState;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.ClassGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;
import com.ibm.xylem.interpreter.Closure;
import com.ibm.xylem.interpreter.Debugger;
import com.ibm.xylem.interpreter.Environment;
import com.ibm.xylem.optimizers.FindFreeVariables;
import com.ibm.xylem.types.LambdaType;
import com.ibm.xylem.utils.XylemError;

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
 * An instruction with exactly one child, the body; the parameters are the bindings that the body
 * sees.
 */
public class LambdaInstruction extends Instruction implements ISpecialForm {
	/**
	 * Parameter bindings in declaration order; their types form the element types of the
	 * LambdaType, and their positions drive parameter mapping and register slots.
	 */
	protected Binding[] m_parameters;
	protected Instruction m_body;
	/**
	 * Passed unchanged into every LambdaType and clone built here, and written to and read from
	 * object files.
	 */
	protected boolean m_isPure = true;

	public LambdaInstruction() {
	}

	/**
	 * Stores the given array and body by reference, so later changes to either are seen by this
	 * instruction.
	 */
	public LambdaInstruction(Instruction body, Binding[] parameters, boolean ispure) {
		m_body = body;
		m_parameters = parameters;
		m_isPure = ispure;
        }


    @Override
	public Type getType(TypeEnvironment typeEnv, BindingEnvironment bindingEnv) {
		Type[] parameterTypes = new Type[m_parameters.length];
		for (int i = 0; i < m_parameters.length; i++)
			parameterTypes[i] = m_parameters[i].getBindingType();

		return new LambdaType(parameterTypes, m_body.getType(typeEnv, bindingEnv), m_isPure);
	}

	/**
	 * Fills the caller's freeBindings set as a side effect, and the caller reuses that set
	 * afterwards.
	 */
	public LambdaFunctionGenerationStyle computeGenerationStyle(DataFlowCodeGenerationHelper helper, CodeGenerationTracker tracker, HashSet freeBindings) {
	        return computeGenerationStyle(helper, tracker.m_typeEnvironment, tracker.m_bindingEnvironment, tracker, freeBindings);
	}

	/**
	 * Runs without a tracker (null is passed) and with a fresh free-binding set that is discarded
	 * after the call.
	 */
	public LambdaFunctionGenerationStyle computeGenerationStyle(DataFlowCodeGenerationHelper helper, Function function) {
	        return computeGenerationStyle(helper, function.getTypeEnvironment(), function.getBindingEnvironment(), null, new HashSet());
	}

	/**
	 * Requires m_body to be a FunctionCallInstruction; the cast throws otherwise. Every argument
	 * of that call must be either an IdentifierInstruction or a LiteralInstruction.
	 */
	protected LambdaFunctionGenerationStyle computeGenerationStyle(DataFlowCodeGenerationHelper helper, TypeEnvironment typeEnvironment, BindingEnvironment bindingEnvironment, CodeGenerationTracker tracker, HashSet freeBindings) {
		// The body's free bindings minus the lambda's own parameters give the variables the
		// generated class must capture.
		m_body.accumulateFreeBindings(freeBindings, bindingEnvironment);
		for (int i = 0; i < m_parameters.length; i++)
		        freeBindings.remove(m_parameters[i]);

                FunctionCallInstruction fci = (FunctionCallInstruction) m_body;
		LambdaType   ltype    = (LambdaType) getType(typeEnvironment, bindingEnvironment).resolveType(typeEnvironment);
                Function     function = typeEnvironment.getModule().getFunction(fci.getFunction());
                IBinding[]              parameterMapping   = new IBinding[m_parameters.length];
                LiteralInstruction[]    constantParameters = new LiteralInstruction[fci.m_parameters.length];

                // Picks, from the free bindings, the ones that the target function call actually
                // needs as constructor state.
                List freeBindingList = ClosureGenerationUtilities.determineClosureFunctionCallFreeBindings(fci, freeBindings, typeEnvironment, bindingEnvironment, tracker, helper);

		LambdaFunctionGenerationStyle lambdaFunctionGenerationStyle = new LambdaFunctionGenerationStyle(function, freeBindingList, ltype, parameterMapping, constantParameters);

                // in here, determine what the relationship between the variables are
                //
                for (int i = 0; i < fci.m_parameters.length; i++) {
                        Instruction param = fci.m_parameters[i];
                        if (param instanceof IdentifierInstruction) {
                                IBinding paramBinding = ((IdentifierInstruction)param).getBinding(bindingEnvironment);
                                Binding actualParameter = function.m_parameters[i];
                                for (int j = 0; j < m_parameters.length; j++)
                                        if (paramBinding == m_parameters[j]) parameterMapping[j] = actualParameter;
                        }
                        else {
                                // Any other instruction kind here causes a ClassCastException.
                                constantParameters[i] = (LiteralInstruction) param;
                        }
                }

                return lambdaFunctionGenerationStyle;
	}

    /**
     * Emits Java source that builds the closure into a fresh final local variable, and returns
     * that variable's name for use by the enclosing expression.
     */
    public String generateCodeBasedOnDataFlow(
            DataFlowCodeGenerationHelper helper,
            CodeGenerationTracker tracker,
            String dataFlowName,
            boolean nestLiterals) {
        TypeEnvironment typeEnv = tracker.m_typeEnvironment;
        // Makes sure the enclosing code has materialized the free bindings before the closure's
        // constructor arguments refer to them.
        tracker.generateFreeBindings(this, helper);

        if (m_body instanceof FunctionCallInstruction) {
                String targetVariableName =
                        helper.generateNewLocalVariableName(dataFlowName);
                LambdaType ltype = (LambdaType) tracker.resolveType(this);

                FunctionCallInstruction fci = (FunctionCallInstruction) m_body;
                HashSet freeBindings = new HashSet();

                // Make sure lambda binding is included in the set of
                // bindings allocated to the local variable array.
                //
                for (int i = 0; i < m_parameters.length; i++) {
                        tracker.registerExtantBinding(
                                m_parameters[i],
                                m_parameters[i].getName().toString());
                }

                // This call has to come before the constructor arguments are generated at the end
                // of the emitted line, because it fills freeBindings, which that later call reads.
                LambdaFunctionGenerationStyle lambdaFunctionGenerationStyle = computeGenerationStyle(helper, tracker, freeBindings);

                // Emits the start of a statement such as "final <lambda impl> v = new <current
                // class>.<generated class>(". The constructor arguments and the closing
                // parenthesis are appended next.
                helper.append(
                        "final "
                                + ltype.getImplementationName(helper)
                                + " "
                                + targetVariableName
                                + " = new "
                                + helper.getClassName()
                                + "."
                                + lambdaFunctionGenerationStyle.generateClassName(helper)
                                + "(");
                ClosureGenerationUtilities.generateClosureFunctionCallParameters(fci, freeBindings, tracker, helper);
                helper.append(");\n");
                // The generated class body is not written here; this queues the style so the
                // helper can emit the class later.
                helper.requestFunctionGeneration(lambdaFunctionGenerationStyle);
                return targetVariableName;
        }
        else {
                // Generate an anonymous class with an invoke method,
                // which is then instantiated into a closure.
                //
		s_logger.warn("LambdaInstruction: Non-optimized codegen in use (LambdaOptmizer off)");
			
                // Fallback path: the closure becomes an anonymous subclass of the lambda's
                // implementation type, and its invoke method holds the body's code inline.
                String targetVariableName = helper.generateNewLocalVariableName(dataFlowName);
                LambdaType ltype = (LambdaType) getType(typeEnv, tracker.m_bindingEnvironment).resolveType(tracker.m_typeEnvironment);
                String implname = ltype.getImplementationName(helper);

                StringBuffer params = new StringBuffer();
                // Parameter declarations and body temporaries go into a cloned branch, so
                // registrations made inside invoke do not leak into the enclosing tracker.
                CodeGenerationTracker innerTracker = tracker.cloneBranch();
                //
                // The parameter types are taken from the lambda type
                //
                FunctionInstantiation.generateParamSpecs(helper, params,
                        innerTracker, ltype.getElementTypes(), m_parameters);
                // Opens "new <impl>() {" and the invoke method, whose parameter list comes from
                // the LambdaType element types paired with the parameter names.
                helper.append(
                        "final "
                                + implname
                                + " "
                                + targetVariableName
                                + " = new "
                                + implname
                                + "() {\n"
                                + "public "
                                + ltype.getReturnType().getImplementationName(helper)
                                + " invoke("
                                + params
                                + ") {\n");

                // Only non-literal free bindings are passed to the closure-init suffix, and the
                // parameters are removed because invoke declares them itself.
                HashSet freeBindings = new HashSet();
                m_body.accumulateNonLiteralFreeBindings(freeBindings, tracker.m_bindingEnvironment);
                for (int i = 0; i < m_parameters.length; i++)
                        freeBindings.remove(m_parameters[i]);

                // The body is generated with no target name and nested literals off; its result
                // expression becomes invoke's return value.
                String result =
                        m_body.generateCodeBasedOnDataFlow(helper, innerTracker, null, false);
                helper.append("return " + result + ";\n}\n");
                // Closes the anonymous class and emits whatever initialization the utility needs
                // for the captured free bindings.
                ClosureGenerationUtilities.generateClosureInitSuffix(implname, freeBindings, tracker, helper, true);
                return targetVariableName;
        }
    }

	/**
	 * Bytecode counterpart of the source generator above. It leaves a reference to the new closure
	 * on the operand stack through the builder.
	 */
	public void generateCode(BCELCodeGenerationHelper helper, CodeGenerationTracker tracker, String destinationRegister, InstructionHandle instructionHandle, InstructionListBuilder builder) {
                TypeEnvironment typeEnv = tracker.m_typeEnvironment;
		LambdaType ltype = (LambdaType) getType(typeEnv, tracker.m_bindingEnvironment).resolveType(tracker.m_typeEnvironment);
		// As in the source path, free bindings are generated in the enclosing method before the
		// closure code refers to them.
		tracker.generateFreeBindings(this, helper, builder, null);

                if (m_body instanceof FunctionCallInstruction) {
                        //
                        // define free binding variables
                        //
                        HashSet freeBindings = new HashSet();
                        BindingEnvironment bindingEnv = tracker.m_bindingEnvironment;
                        m_body.accumulateFreeBindings(freeBindings, bindingEnv);
                        for (int i = 0; i < m_parameters.length; i++)
                                freeBindings.remove(m_parameters[i]);

                        FunctionCallInstruction fci = (FunctionCallInstruction) m_body;
                        LambdaType   ltype2   = (LambdaType) getType(typeEnv, bindingEnv).resolveType(typeEnv);
                        Function     function = typeEnv.getModule().getFunction(fci.getFunction());

                        IBinding[]              parameterMapping   = new IBinding[m_parameters.length];
                        LiteralInstruction[]    constantParameters = new LiteralInstruction[fci.m_parameters.length];

                        ArrayList freeBindingTypes  = new ArrayList();
                        ArrayList freeBindingsOrder = new ArrayList();

                        // When every method is made static, the generated constructor takes the
                        // enclosing class instance as its first argument. Its type is recorded
                        // before the free-binding types so that it comes first in the signature.
                        if (helper.getSettings().isMakeAllMethodsStatic()) {
                                freeBindingTypes.add(new ObjectType(helper.getClassName()));
                        }

		        // Also fills freeBindingTypes and freeBindingsOrder. These two lists must agree in
		        // order, because one gives the constructor signature and the other the order of
		        // pushed arguments.
		        List freeBindingList = ClosureGenerationUtilities.determineClosureFunctionCallFreeBindings(fci, freeBindings, tracker, helper, freeBindingTypes, freeBindingsOrder);

                        LambdaFunctionGenerationStyle lambdaFunctionGenerationStyle = new LambdaFunctionGenerationStyle(function, freeBindingList, ltype2, parameterMapping, constantParameters);

                        String className = helper.getClassName() + "$" + lambdaFunctionGenerationStyle.generateClassName(helper);

                        // Standard NEW then DUP: the constructor call consumes one reference and
                        // the duplicate stays on the stack as the result.
                        builder.appendNew(className);
                        builder.appendDUP();

                        if (helper.getSettings().isMakeAllMethodsStatic()) {
                                // Pushes the enclosing instance to match the first signature type
                                // added above.
                                builder.appendThis();
                        }

                        // Pushes each captured value in freeBindingsOrder, the same order as the
                        // types collected for the constructor descriptor.
                        for (Iterator i = freeBindingsOrder.iterator(); i.hasNext(); ) {
                                IBinding binding = (IBinding) i.next();
                                tracker.generateConventionally(binding, helper, null, builder);
                        }

                        // in here, determine what the relationship between the variables are
                        //
                        for (int i = 0; i < m_parameters.length; i++)
                                parameterMapping[i] = m_parameters[i];

                        // Same mapping rule as computeGenerationStyle: each lambda parameter is
                        // matched to the formal of the called function at the position where it is
                        // passed, and literal arguments are recorded by position.
                        for (int i = 0; i < fci.m_parameters.length; i++) {
                                Instruction param = fci.m_parameters[i];
                                if (param instanceof IdentifierInstruction) {
                                        IBinding paramBinding = ((IdentifierInstruction)param).getBinding(bindingEnv);
                                        Binding actualParameter = function.m_parameters[i];
                                        for (int j = 0; j < m_parameters.length; j++)
                                                if (paramBinding == m_parameters[j]) parameterMapping[j] = actualParameter;
                                }
                                else {
                                        constantParameters[i] = (LiteralInstruction) param;
                                }
                        }
                        // Turns the collected types into the array form needed for the
                        // constructor's descriptor.
                        org.apache.bcel.generic.Type[] types = new org.apache.bcel.generic.Type[freeBindingTypes.size()];
                        freeBindingTypes.toArray(types);
                        builder.appendInvokeConstructor(className, types);
                        helper.requestFunctionGeneration(lambdaFunctionGenerationStyle);
                }
                else {
                        // Ok, what this should do is generate an inner class
                        // that corresponds to a closure.
                        s_logger.warn("LambdaInstruction: Non-optimized codegen in use (LambdaOptmizer off)");
                        //
                        // step 1: generate parameter bindings
                        //
                        CodeGenerationTracker innerTracker = tracker.cloneBranch();
                        // Slot 0 of the instance method invoke holds this, so parameters start at
                        // slot 1.
                        int local = 1;
                        for (int i = 0; i < m_parameters.length; i++) {
                                org.apache.bcel.generic.Type implType = m_parameters[i].getBindingType().getImplementationType(helper);
                                innerTracker.registerExtantBinding(m_parameters[i], local, implType);
                                innerTracker.allocateRegister(implType);
                                // Long and double values take two slots. Example: parameters (int
                                // double Object) land in slots 1, 2 and 4.
                                local += implType.getSize();
                        }
                        //
                        // step 2: generate implementation class, invoke function, and closure fields.
                        //
                        String className        = helper.generateInnerClassName();
                        String superClassName   = ltype.getImplementationName(helper);
                        // The inner class extends the LambdaType's implementation class, and
                        // invoke is added to it below.
                        ClassGenerationHelper innerHelper = helper.makeClassGenerationHelper(className, superClassName);

                        // generate the invoke function signature
                        //
                        Type[] lambdaTypes  = ltype.getElementTypes();
                        org.apache.bcel.generic.Type[] implementationTypes  = new org.apache.bcel.generic.Type[lambdaTypes.length];
                        for (int i = 0; i < lambdaTypes.length; i++) {
                                implementationTypes[i] = lambdaTypes[i].getImplementationType(helper);
                        }

                        //
                        // set up access to the fields that hold the free bindings
                        //
                        HashSet freeBindings = new HashSet();
                        m_body.accumulateFreeBindings(freeBindings, tracker.m_bindingEnvironment);
                        for (int i = 0; i < m_parameters.length; i++)
                                freeBindings.remove(m_parameters[i]);

                        // A free binding whose let value is a literal is registered as a constant,
                        // so it needs no field. Any other free binding is read inside invoke from
                        // the field "m_<name>" on this.
                        for (Iterator iterator = freeBindings.iterator(); iterator.hasNext();) {
                                IBinding binding      = (IBinding) iterator.next();

                                if (binding.getLet()!=null && binding.getLet().getValue() instanceof LiteralInstruction) {
                                        ConventionalGenerationState constantGenerationState = new ConventionalGenerationState(binding, binding.getLet().getValue(), -1);
                                        innerTracker.registerBinding(binding, constantGenerationState);
                                } else {
                                        InstructionList il = new InstructionList();
                                        il.append(InstructionConstants.ALOAD_0);
                                        // The field type is copied from the outer tracker's
                                        // register for the binding, which therefore must have a
                                        // ConventionalGenerationState.
                                        org.apache.bcel.generic.Type registerType = ((ConventionalGenerationState) tracker.getGenerationState(binding)).getRegisterType();

                                        // 180 is the GETFIELD opcode
                                        il.append(innerHelper.m_if.createFieldAccess(
                                                                className,
                                                                "m_" + binding.getName(),
                                                                registerType,
                                                                (short) 180));
                                        // The load sequence is registered lazily, so it is
                                        // inserted wherever the body uses the binding rather than
                                        // at a fixed point.
                                        LazyAdditionGenerationState state = new LazyAdditionGenerationState(binding, il, registerType);
                                        innerTracker.registerBinding(binding, state);
                                }
                        }

                        //
                        // generate the invoke function (access flag 1 is public)
                        //
                        String invokeFunctionName = "invoke";
                        InstructionList invokeInstructionList    = new InstructionList();
                        MethodGen       invokeFunctionGenerator  =  new MethodGen(1,
                                                                                ltype.getReturnType().getImplementationType(helper),
                                                                                implementationTypes,
                                                                                null,
                                                                                invokeFunctionName,
                                                                                className,
                                                                                invokeInstructionList,
                                                                                innerHelper.m_cpg);

                        InstructionListBuilder invokeFunctionInstructionListBuilder =
                                new InstructionListBuilder(helper, invokeInstructionList, innerHelper, invokeFunctionGenerator);
                        invokeFunctionInstructionListBuilder.useStaticThisField();

                        // The body is generated with the inner tracker, which holds both the
                        // parameter slots and the field-backed free bindings.
                        m_body.generateCode(helper, innerTracker, null, null, invokeFunctionInstructionListBuilder);
                        // The return instruction is chosen from the body's resolved type.
                        invokeFunctionInstructionListBuilder.appendReturn(tracker.resolveType(m_body));
                        //
                        // generate the closure-field initializers
                        //
                        ClosureGenerationUtilities.generateClosureInitSuffix(freeBindings, tracker, helper, invokeFunctionInstructionListBuilder, builder);

                        //
                        // add in the invoke function to the implementation
                        helper.addMethodToClass(invokeFunctionGenerator, innerHelper);
                        //
                        // complete the implementation
                        //
                        helper.completeClassGeneration(innerHelper);
                }
	}

        /**
         * Gives every parameter a fresh name from nameGenerator, and then renames the body. The
         * map is filled before the body is processed, so references to the old names inside the
         * body become IdentifierInstructions with the new names. The entries stay in oldToNew
         * after the call returns.
         */
        public Instruction assignNewNames(Map oldToNew, INewNameGenerator nameGenerator) {
                Binding newParams[] = new Binding[m_parameters.length];
		for (int i = 0; i < m_parameters.length; i++) {
			Object newX = nameGenerator.getNewName();
			oldToNew.put(m_parameters[i].getName(), new IdentifierInstruction(newX));
			newParams[i] = new Binding(newX, m_parameters[i].getBindingType(), this);
		}
		return new LambdaInstruction(m_body.assignNewNames(oldToNew, nameGenerator), newParams, m_isPure);
	}

        /**
         * Builds new Binding objects with the same names and declared types, and clones the body
         * the same way. The result is a LambdaInstruction independent of the original's binding
         * objects.
         */
        public Instruction cloneWithoutTypeInformation() {
		Binding[] parameters = new Binding[m_parameters.length];
		for (int i = 0; i < parameters.length; i++)
			parameters[i] = new Binding(m_parameters[i].getName(), m_parameters[i].getBindingType(), this);

		return new LambdaInstruction(m_body.cloneWithoutTypeInformation(), parameters, m_isPure);
	}

	/**
	 * The parameter bindings are new objects, but the body instruction is shared with the
	 * original; changes to the body through either instruction affect both.
	 */
	public Instruction cloneShallow() {
		Binding[] parameters = new Binding[m_parameters.length];
		for (int i = 0; i < parameters.length; i++)
			parameters[i] = new Binding(m_parameters[i].getName(), m_parameters[i].getBindingType(), this);

		return new LambdaInstruction(m_body, parameters, m_isPure);
	}

	/**
	 * Captures variables by value when the closure is created, not when it is called. Each free
	 * variable name is resolved in this lambda's binding environment, and its current value is
	 * read from env.
	 */
	public Object evaluate(Environment env, Function function, IDebuggerInterceptor interceptor, boolean topLevel) {
                if (null != interceptor)
                        interceptor.enter(this, env, function);
		BindingEnvironment bindingEnv = evaluateBindingEnvironment(function);
		// This yields the free variable names, and the loop below turns each name into a binding
		// and a value at the same index k.
		Set s = FindFreeVariables.findFreeVariables(this);
		Iterator i = s.iterator();
		int k = 0;
		IBinding[] bindings = new IBinding[s.size()];
		Object[] values = new Object[s.size()];

		while (i.hasNext()) {
			Object name = i.next();
			IBinding binding = bindingEnv.getVariableBinding(name);
			bindings[k] = binding;
			values[k++] = env.lookupBinding(binding);
		}

		// The closure also keeps the parameters, the body, the defining function and the source
		// position, so a call can bind arguments and run the body later.
		Closure closure = new Closure(bindings, values, function, m_body, m_parameters, m_sourceFilename, m_sourceLineNumber);
                // The closure is passed through the debugger's leave hook together with the
                // interceptor, which may be null.
                return Debugger.leave(interceptor, this, env, function, closure);
	}

        public Instruction getBody() {
		return m_body;
	}

	public void setBody(Instruction body) {
		m_body = body;
	}

	/**
	 * Produces only the header, with space-separated parameter names and without the body: "lambda
	 * (x y)", or "lambda ()" when there are no parameters.
	 */
	public String innerToString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("lambda (");
		for (int i = 0; i < m_parameters.length; i++) {
			if (i != 0)
				buffer.append(' ');
			buffer.append(m_parameters[i].getName());
		}
		return buffer + ")";
	}

	public void toString(PrettyPrinter pp, int level) {
		pp.printFormOpen("lambda", level);
		pp.print(" (");
		for (int i = 0; i < m_parameters.length; i++) {
                        // A parameter with a known type prints as name@type; untyped ones print
                        // the name alone.
                        pp.printIdentifier(m_parameters[i].getName(), level + 2);
                        Type type = m_parameters[i].getBindingType();
                        if (type != null) {
                                pp.print("@");
                                pp.print(type.prettyPrint());
                        }
                }
		pp.print(")");
		m_body.toString(pp, level + 1);
		pp.print(")");
	}

        /**
         * The parameters go into a new BindingEnvironment built on top of bindingEnv, so the body
         * can see them while the caller's environment is left unchanged. The resulting LambdaType
         * is cached on this instruction.
         */
        public Type typeCheck(TypeEnvironment typeEnv, BindingEnvironment bindingEnv, LinkedList bindings) throws TypeCheckException {
                super.doDefaultTypeCheck(typeEnv, bindingEnv, bindings);
		Type[] parameterTypes = new Type[m_parameters.length];
		BindingEnvironment newEnv = new BindingEnvironment(bindingEnv);
		for (int i = 0; i < m_parameters.length; i++) {
			parameterTypes[i] = m_parameters[i].getBindingType();
			newEnv.setVariableBinding(m_parameters[i]);
		}
                return setCachedType(new LambdaType(parameterTypes, m_body.typeCheck(typeEnv, newEnv, bindings), m_isPure));
	}

	/**
	 * Reduces in place: the body is replaced on this same instance, which is then returned in
	 * newChildren[0].
	 */
	public void generateReducedForm(ReductionHelper reductionHelper, Instruction[] newChildren, BindingEnvironment environmentAtReductionPoint) {
                LambdaInstruction hackBodyInstruction = this;

                // getting copies of children
                reductionHelper = (ReductionHelper) reductionHelper.clone();
                // Clears the cached binding environment, since the parameters are re-registered in
                // a different environment below.
                hackBodyInstruction.m_bindingEnvironment = null;

                // for each of my bindings, upgrade it and set it up in the reductionHelper
                for(int i=0;i<m_parameters.length;i++){
                        reductionHelper.upgradeBinding(m_parameters[i]);
                        // This puts the parameters into the caller's environmentAtReductionPoint
                        // itself, not a copy, before the body is reduced in it.
                        environmentAtReductionPoint.setVariableBinding(m_parameters[i]);
                }

                // and now, replace my new child instructions with the upgraded value
                hackBodyInstruction.m_body= reductionHelper.reduce(m_body, environmentAtReductionPoint);
                newChildren[0] = hackBodyInstruction;
        }

        /**
         * The body is the only child, at index 0. Other indexes return null from the getter and
         * are ignored by the setter.
         */
        public int getChildInstructionCount() {
                return 1;
        }

        public Instruction getChildInstruction(int child){
                return (0==child) ? m_body : null;
        }

        public void setChildInstruction(int child, Instruction newChild){
                if (0==child) m_body=newChild;
        }

        /**
         * Removes the parameters from the shared set after the body's bindings are collected,
         * because the lambda binds them itself. Finding this instruction in the set is a system
         * error.
         */
        public void accumulateNonLiteralFreeBindings(Set freeBindings, BindingEnvironment environment) {
                super.accumulateNonLiteralFreeBindings(freeBindings, environment);
                for (int i = 0; i < m_parameters.length; i++)
                        freeBindings.remove(m_parameters[i]);
		if (freeBindings.contains(this))
			throw new XylemError("ERR_SYSTEM", "Lambda has binding to itself!");
        }

        /**
         * Same as the non-literal variant, but without the self-binding check.
         */
        public void accumulateFreeBindings(Set freeBindings, BindingEnvironment environment) {
                super.accumulateFreeBindings(freeBindings, environment);
                for (int i = 0; i < m_parameters.length; i++)
                        freeBindings.remove(m_parameters[i]);
        }

	/**
	 * The read order must match write: body, purity flag, then parameter bindings, which are
	 * created with this instruction as their owner.
	 */
	public void read(ReadObjectFileHelper helper, BindingEnvironment bindingEnv)
		throws Exception
	{
		m_body = helper.readInstruction(bindingEnv);
		m_isPure = helper.readBoolean();
		m_parameters = helper.readTypeSpecificBindingSet(this);
	}


	public void write(WriteObjectFileHelper helper)
		throws IOException
	{
		helper.writeInstruction(m_body);
		helper.writeBoolean(m_isPure);
		helper.writeTypeSpecificBindingSet(m_parameters);
	}
	

	/**
	 * Adds the parameters directly into the caller's bindingEnv before the default walk over the
	 * body, so the body's identifiers resolve to them.
	 */
	public void typeCheckReduced(TypeEnvironment typeEnv, BindingEnvironment bindingEnv, LinkedList exceptionTypes) {
		Type[] parameterTypes = new Type[m_parameters.length];
		for (int i = 0; i < m_parameters.length; i++) {
			parameterTypes[i] = m_parameters[i].getBindingType();
			bindingEnv.setVariableBinding(m_parameters[i]);
		}
                super.typeCheckReduced(typeEnv, bindingEnv, exceptionTypes);
        }

	/**
	 * The type parameters are the parameters' declared types, indexed like m_parameters; an index
	 * out of range throws ArrayIndexOutOfBoundsException.
	 */
	public Type getTypeParameter(int i) {
		return m_parameters[i].getBindingType();
	}

	public int getTypeParameterCount() {
		return m_parameters.length;
	}
	
	/**
	 * Changes the type on the stored Binding object itself, so every holder of that binding sees
	 * the new type.
	 */
	public void setTypeParameter(int i, Type t) {
		m_parameters[i].setType(t);
	}

	public boolean isChildInstructionBody(int i) {
		return true;
	}

	/**
	 * The body runs when the closure is invoked, not as the last step of evaluating this form.
	 */
	public boolean isChildInstructionInTailPosition(int i) {
		return false;
	}

	/**
	 * Returns the internal array itself regardless of i, since the body is the only child.
	 */
	public IBinding[] getChildInstructionBindings(int i) {
		return m_parameters;
	}

        /**
         * A new list each call, so changes to it do not affect m_parameters.
         */
        public List getBindings() {
                ArrayList bindings = new ArrayList();
                bindings.addAll(Arrays.asList(m_parameters));
                return bindings;
        }

        /**
         * The internal array itself; assigning an element here changes this lambda.
         */
        public Binding[] getParameters() {
                return m_parameters;
        }

	/**
	 * After super.equals passes, only the parameter count and the parameter names are compared,
	 * position by position, and their types are not checked. So lambda (x) and lambda (y) differ
	 * even if super.equals accepts them.
	 */
	public boolean equals(Object o) {
		if (!super.equals(o))
			return false;

		LambdaInstruction lambda = (LambdaInstruction) o;
		int l = m_parameters.length;
		if (lambda.m_parameters.length != l)
			return false;
		
		for (int i = 0; i < l; i++)
			if (!lambda.m_parameters[i].getName().equals(m_parameters[i].getName()))
				return false;

		return true;
	}
}
