/*
 * Represents a call to a named function in an instruction tree and handles type checking,
 * interpretation and code generation for it. Type checking looks the callee up in the module by
 * the name in m_function, instantiates it against the argument instructions, and renames
 * m_function to the chosen instantiation so later lookups find the specialized function. The
 * interpreter binds argument values to the callee's parameter bindings, runs its body and restores
 * the old bindings; self calls in tail position unwind through TailCallEvent and loop instead of
 * nesting. Code generation emits bytecode through BCEL or source text through the data-flow
 * helper, in a conventional form and in two stream forms that pass an output stream into the
 * callee. Each generation method first turns a self tail call under a matching generation style
 * into parameter reassignment plus a jump back, and otherwise emits a real call and requests
 * generation of the matching callee method.
 */
package com.ibm.xylem.instructions;

import org.apache.bcel.Constants;
import org.apache.bcel.generic.BranchInstruction;
import org.apache.bcel.generic.InstructionHandle;
import org.apache.bcel.generic.ObjectType;
import com.ibm.xylem.Binding;
import com.ibm.xylem.BindingEnvironment;
import com.ibm.xylem.Function;
import com.ibm.xylem.FunctionInstantiation;
import com.ibm.xylem.IDebuggerInterceptor;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.PrettyPrinter;
import com.ibm.xylem.Program;
import com.ibm.xylem.ReadObjectFileHelper;
import com.ibm.xylem.Type;
import com.ibm.xylem.TypeCheckException;
import com.ibm.xylem.TypeEnvironment;
import com.ibm.xylem.WriteObjectFileHelper;
import com.ibm.xylem.codegen.CodeGenerationOptimizationStyle;
import com.ibm.xylem.codegen.CodeGenerationTracker;
import com.ibm.xylem.codegen.ConventionalFunctionGenerationStyle;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.ExtantGenerationState;
import com.ibm.xylem.codegen.IStreamInADTOptimizationInstruction;
import com.ibm.xylem.codegen.IStreamOptimizationInstruction;
import com.ibm.xylem.codegen.StreamInADTOptimizationStyle;
import com.ibm.xylem.codegen.StreamInADTOptimizedFunctionGenerationStyle;
import com.ibm.xylem.codegen.StreamOptimizationStyle;
import com.ibm.xylem.codegen.StreamOptimizedFunctionGenerationStyle;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;
import com.ibm.xylem.interpreter.Debugger;
import com.ibm.xylem.interpreter.Environment;
import com.ibm.xylem.interpreter.IAppendableStream;
import com.ibm.xylem.res.XylemMsg;
import com.ibm.xylem.types.AbstractDataType;
import com.ibm.xylem.types.ConstructorDataType;
import com.ibm.xylem.types.NamedType;
import com.ibm.xylem.types.StreamType;
import com.ibm.xylem.utils.XylemError;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Implements both stream interfaces so a call can be generated as a stream-producing call, either
 * for a stream-typed result or for a stream held as one component of an ADT result.
 */
public class FunctionCallInstruction extends NaryPrimopInstruction implements IStreamInADTOptimizationInstruction, IStreamOptimizationInstruction {
    /**
     * Name used to look the callee up in the module; typeCheck and
     * fixupPartiallySpecializedFunctions overwrite it with the instantiated function's name.
     */
    protected String m_function;

    /**
     * Set by typeCheck and fixupPartiallySpecializedFunctions and cleared by clearTypeInformation;
     * while set, getType takes the return type from it instead of m_type.
     */
    private FunctionInstantiation m_instantiation;
    /**
     * Result type recorded by the reduced type-checking paths; getType uses it only when no
     * instantiation is set.
     */
    public Type m_type;
    private static int indent;

	/**
	 * Leaves m_function null until setFunction or read assigns it.
	 */
	public FunctionCallInstruction()
	{
	}

	/**
	 * The superclass stores the argument instructions, which the rest of the class reads as
	 * m_parameters.
	 */
	public FunctionCallInstruction(String function, Instruction[] parameters)
	{
		super(parameters);
		m_function = function;
	}

    public FunctionCallInstruction(String function, List parameters)
    {
        super(parameters);
        m_function = function;
    }

    /**
     * Both arguments are ignored; the result is null when neither typeCheck nor a reduced path has
     * run.
     */
    public Type getType(TypeEnvironment env, BindingEnvironment bindingEnv) {
        if (m_instantiation != null)
            return m_instantiation.m_returnType;
        else
            return m_type;
    }

	public String getFunction() {
		return m_function;
	}

	public void setFunction(String function) {
		m_function = function;
	}

	/**
	 * Returns the internal array itself, so changes to its elements change this call's arguments.
	 */
	public Instruction[] getParameters() {
		return m_parameters;
	}

    public int getParameterCount() {
        return m_parameters.length;
    }

	/**
	 * Returns the instantiated callee's return type and, as a side effect, records the
	 * instantiation and switches m_function to its name.
	 */
	public Type typeCheck(TypeEnvironment env, BindingEnvironment bindingEnv, LinkedList path) throws TypeCheckException
	{
		super.doDefaultTypeCheck(env, bindingEnv, path);

        Function function = env.getModule().getFunction(m_function);
		if (function == null) {
		    // Before reporting an undefined callee, the whole module is written out to the working
		    // directory under the name FunctionCall.TypeCheck so its state can be inspected.
		    Program.dumpXylemFile(env.getModule(), new File("."), "FunctionCall.TypeCheck");
			throw new TypeCheckException(XylemMsg.createXylemMessage("ERR_SYSTEM", "Function " + m_function + " is not defined"), this);
        }

        // Arguments are checked before instantiate, which receives the argument instructions and
        // this call so it can specialize the callee for them.
        super.typeCheckChildren(env, bindingEnv, path);
        setInstantiation(function.instantiate(env, bindingEnv, m_parameters, this, path, false));
        // From here on every lookup by m_function resolves to the specialized function, not the
        // generic one.
        m_function = getInstantiation().m_function.getName();
        return setCachedType(getInstantiation().m_returnType);
	}

    /**
     * Fails immediately without a type environment; otherwise stores the resolved return type of
     * the reduced instantiation in m_type.
     */
    public void instantiateReducedPolymorphicFunctions(Set polymorphicFunctions, TypeEnvironment typeEnvironment, BindingEnvironment bindingEnvironment, Set xmlDeclarations, Set set) {
        if (typeEnvironment == null)
            throw new RuntimeException();

        m_type = typeEnvironment.getModule().getFunction(m_function).instantiateReduced(typeEnvironment, bindingEnvironment, m_parameters, this, polymorphicFunctions, xmlDeclarations, set).resolveType(typeEnvironment);
    }

    /**
     * A missing callee raises XylemError; a TypeCheckException is printed and rethrown as an
     * unchecked RuntimeException, as is a null result type.
     */
    public void typeCheckReduced(TypeEnvironment env, BindingEnvironment bindingEnv, LinkedList path) {
        super.typeCheckReduced(env, bindingEnv, path);

        Function function = env.getModule().getFunction(m_function);

        try {
            if (function == null)
                throw new XylemError("ERR_SYSTEM", "Undefined function " + m_function);

            m_type = function.instantiateReduced(env, bindingEnv, this, path);
            if (m_type == null) {
                throw new RuntimeException();
            }
        } catch (TypeCheckException e) {
            e.printStackTrace();
            throw new RuntimeException();
        }
    }

    /**
     * Clones each argument recursively without type data; the new call keeps the current
     * m_function, which is the instantiated name if type checking already ran.
     */
    public Instruction cloneWithoutTypeInformation() {
		Instruction[] params = new Instruction[m_parameters.length];
		for (int i = 0; i < params.length; i++) {
			params[i] = m_parameters[i].cloneWithoutTypeInformation();
        }
		return new FunctionCallInstruction(m_function, params);
  	}

    /**
     * The new call gets its own array but shares the same argument instructions, and carries no
     * instantiation or cached type.
     */
    public Instruction cloneShallow() {
        Instruction[] newParams = m_parameters.clone();
        return new FunctionCallInstruction(m_function, newParams);
    }

    public String innerToString() {
        return "Function call: " + m_function;
    }

    /**
     * Records this callee's name and then defers to the superclass, so calls nested in the
     * arguments are also collected.
     */
    public void accumulateFunctionsCalled(Set functions) {
        functions.add(m_function);
        super.accumulateFunctionsCalled(functions);
    }

    /**
     * Emits bytecode that leaves the call's result on the operand stack, or jumps back to
     * returnHandle for a self tail call.
     */
    public void generateCode(BCELCodeGenerationHelper helper, CodeGenerationTracker tracker, String variable, InstructionHandle returnHandle, InstructionListBuilder builder) {
        TypeEnvironment typeEnv = tracker.m_typeEnvironment;
        Function function = typeEnv.getModule().getFunction(m_function);
        // Tail recursion applies only when the callee is the function being generated, a return
        // handle was supplied, and the current style is conventional.
        if (m_function.equals(helper.getCurrentFunction()) && returnHandle != null && helper.getCurrentFunctionGenerationStyle() instanceof ConventionalFunctionGenerationStyle) {
            // This is the only case we handle.  We got here because this is a conventional tail call.
            // Evaluate all the parameters first on the stack before trying to stuff them into the registers
            // that correspond to the parameters.
            for (int i = m_parameters.length - 1; i >= 0; i--) {
                // An argument that is just the identifier of the same-position parameter is
                // skipped, because that register already holds the right value; for f(x, y+1)
                // inside f(x, y) only y+1 is pushed and stored.
                if (!(m_parameters[i] instanceof IdentifierInstruction) ||
                        !((IdentifierInstruction)m_parameters[i]).getVariable().equals(function.m_parameters[i].getName())) {
                    tracker.generateConventionally(m_parameters[i], helper, null, builder);
                }
            }
            // Arguments were pushed last-first, so parameter 0's value is on top; storing in
            // forward order pops it first. With all three of a, b, c changed, the stack holds c,
            // b, a from bottom to top and the stores fill a, b, c in turn.
            for (int i = 0; i < m_parameters.length; i++) {
                if (!(m_parameters[i] instanceof IdentifierInstruction) ||
                        !((IdentifierInstruction)m_parameters[i]).getVariable().equals(function.m_parameters[i].getName())) {
                    ExtantGenerationState state = (ExtantGenerationState)tracker.getGenerationState(function.m_parameters[i]);
                    builder.appendStore(function.m_parameters[i].getBindingType(), state.getRegister());
                }
            }
            // Jumping back reuses the current frame, so deep self recursion does not grow the JVM
            // stack.
            builder.appendGoto(returnHandle);
            return;
        }
        BranchInstruction branch = null;
        boolean memoizeResult = function.getMemoizeResult();
        // For memoized callees the call is guarded by a thread-local check flag and its result is
        // kept in a thread-local memo variable.
        if (memoizeResult) {
            // Identifier arguments are materialized into registers before the guard is emitted.
            for (int i = 0; i < m_parameters.length; i++) {
                if (m_parameters[i] instanceof IdentifierInstruction) {
                    tracker.generateConventionallyIntoRegister(m_parameters[i], helper, builder);
                }
            }
            String memoCheckVarName = function.getMemoCheckVarName(helper);
            helper.generateThreadLocalVarGet(builder, memoCheckVarName);
            // The branch skips the whole call when the check flag is already nonzero; its target
            // is set after the call at the final memo read.
            branch = builder.appendIfne();
            // The flag is set to true before the call is made, and a second put is opened so the
            // call's result can be stored into the memo variable once it is on the stack.
            helper.generateThreadLocalVarStartPut(builder);
            builder.appendConstant(true);
            helper.generateThreadLocalVarFinishPut(builder, memoCheckVarName);
            helper.generateThreadLocalVarStartPut(builder);
        }
        // This BCEL overload pushes this regardless of the setting; in static mode it becomes the
        // explicit first argument typed as the generated class, otherwise it is the receiver of
        // invokevirtual.
        generateStaticThisIfNeeded(helper, builder);
        int extra = helper.getSettings().isMakeAllMethodsStatic() ? 1 : 0;
        org.apache.bcel.generic.Type[] parameterTypes = new org.apache.bcel.generic.Type[m_parameters.length + extra];
        if (extra == 1) {
            parameterTypes[0] = new ObjectType(helper.getClassName());
        }
        // Argument values are pushed in order, while the declared parameter types come from the
        // callee's bindings, not from the argument instructions.
        for (int i = 0; i < m_parameters.length; i++) {
            tracker.generateConventionally(m_parameters[i], helper, null, builder);
            parameterTypes[i + extra] = function.m_parameters[i].getBindingType().getImplementationType(helper);
        }
        // Asks for the conventional version of the callee to be generated so the invoked method
        // exists in the class.
        helper.requestFunctionGeneration(new ConventionalFunctionGenerationStyle(function));
        builder.append(builder.getClassGenerationHelper().m_if.createInvoke(helper.getClassName(), Function.generateFunctionName(helper, m_function), getType(typeEnv, tracker.m_bindingEnvironment).getImplementationType(helper), parameterTypes, helper.getSettings().isMakeAllMethodsStatic() ? Constants.INVOKESTATIC : Constants.INVOKEVIRTUAL));
        if (memoizeResult) {
            org.apache.bcel.generic.Type bcelType = getType(typeEnv, tracker.m_bindingEnvironment).getImplementationType(helper);
            String memoVarName = function.getMemoVarName(helper);
            // Completes the put opened before the call, storing the result in the memo variable.
            helper.generateThreadLocalVarFinishPut(builder, memoVarName);
            // Both the fresh-call path and the skipped path land on this read, so each leaves the
            // memoized value on the stack.
            InstructionHandle nextHandle = helper.generateThreadLocalVarGet(builder, memoVarName);
            branch.setTarget(nextHandle);
        }
    }

    /**
     * Emits source text for the call and returns the name of the variable that holds its result.
     */
    public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper helper, CodeGenerationTracker tracker, String prefix,
                                              boolean tailCall) {
        TypeEnvironment typeEnv = tracker.m_typeEnvironment;
        Function function = typeEnv.getModule().getFunction(m_function);
        // Tail recursion in source form requires a self call, the tailCall flag and a conventional
        // generation style.
        if (m_function.equals(helper.getCurrentFunction()) && tailCall && helper.getCurrentFunctionGenerationStyle() instanceof ConventionalFunctionGenerationStyle) {
            // This is the only case we handle.  We got here because this is a conventional tail call.
            helper.append("// calling self via tail recursion\n");
            String[] paramsToUse = new String[m_parameters.length];
            for (int i = 0; i < m_parameters.length; i++) {
                String param = tracker.generateConventionally(m_parameters[i], helper);
                // If an argument names a different parameter, it is copied to a fresh local first,
                // because the reassignment loop may overwrite that parameter before it is read.
                // For f(b, a) in f(a, b): t1 = b and t2 = a are emitted first, then a = t1; b =
                // t2, which swaps correctly.
                if (tracker.generateConventionally(function.m_parameters[i], helper, false) != param) {
                    // If a variable is being passed in here as the parameter passed in at some other position AND
                    // it is not the same position, we have to make a copy of it.
                    for (int j = 0; j < m_parameters.length; j++) {
                        if (param == tracker.generateConventionally(function.m_parameters[j], helper, false)) {
                            String oldParam = param;
                            param = helper.generateNewLocalVariableName();
                            helper.appendAssignment(param, tracker.resolveType(m_parameters[j]), oldParam, tracker);
                            break;
                        }
                    }
                }
                paramsToUse[i] = param;
            }
            for (int i = 0; i < m_parameters.length; i++) {
                String param = paramsToUse[i];
                String paramName = tracker.generateConventionally(function.m_parameters[i], helper, false);
                // A parameter passed to itself needs no assignment.
                if (!paramName.equals(param))
                    helper.append(paramName + " = " + param + ";\n");
            }
            if (helper.isTargetJava()) {
                // Wrapping the continue in if (true) keeps any statements emitted after it from
                // being rejected by the Java compiler as unreachable.
                helper.append("if (true) {\n");
                // Profile exit code runs before the jump, as it would before a normal return.
                helper.getCurrentFunctionGenerationStyle().generateProfileExitCode(helper, tracker, /*prefix*/null, false, null, null);
                helper.append("continue __tailrecurse__;\n");
                helper.append("}\n");
            } else {
                helper.getCurrentFunctionGenerationStyle().generateProfileExitCode(helper, tracker, /*prefix*/null, false, null, null);
                helper.append("goto __tailrecurse__;\n");
            }
            // The result is reported through this fixed name instead of a new local.
            return "__tailrecurse_result__";
        }
        String resultVar = helper.generateNewLocalVariableName(prefix);
        StringBuffer params = new StringBuffer();
        // Static mode prepends __this__; with hasStreamParm false a comma follows only if there
        // are arguments.
        generateStaticThisIfNeeded(helper, params, false);
        for (int i = 0; i < m_parameters.length; i++) {
            String param = tracker.generateConventionally(m_parameters[i], helper);
            // Each argument is written in the form its resolved type requires, with commas between
            // arguments but none after the last.
            tracker.resolveType(m_parameters[i]).generateParam(params, helper, param, tracker.getCurrentModule());
            if (i < m_parameters.length - 1)
                params.append(", ");
        }

        helper.requestFunctionGeneration(new ConventionalFunctionGenerationStyle(function));

        if (function.getMemoizeResult()) {
        	// Call the function only once, caching its result in the memo variable guarded by the memo check flag.
            String thisVar = helper.generateThisVar();
            // In Java output the memo variable and flag are fields reached through the generated
            // this variable; other targets use the bare names.
            String thisPrefix = helper.isTargetJava() ? (thisVar + ".") : "";
            String fullPrefix = thisPrefix + function.getMemoVarName(helper);
            String memoCheckVarName = function.getMemoCheckVarName(helper);
            helper.append("if (!" + thisPrefix + memoCheckVarName + ") {\n");
            String functionResultName = helper.generateNewLocalVariableName();
            // Inside the guard the fresh call result goes into a new local, then into the memo
            // variable, and the flag is set so later calls skip the call.
            helper.appendAssignment(functionResultName, getType(typeEnv, tracker.m_bindingEnvironment), generateFunctionName(helper) + "(" + params.toString() + ")", tracker);
            helper.append(fullPrefix + " = " + functionResultName + ";\n" + thisPrefix + memoCheckVarName + " = true;\n}\n");
            // The result variable is read from the memo variable on both paths, so a first call
            // and a repeated call produce the same text.
            helper.appendAssignment(resultVar, getType(typeEnv, tracker.m_bindingEnvironment), fullPrefix, tracker);
        } else {
            Type type = getType(typeEnv, tracker.m_bindingEnvironment);
            if (type == null)
                throw new XylemError("ERR_SYSTEM", "type not found for '" + this + "'");
            helper.appendAssignment(resultVar, type, generateFunctionName(helper) + "(" + params.toString() + ")", tracker);
        }
        return resultVar;
    }

    /**
     * In static mode the method name is qualified with the generated class name.
     */
    protected String generateFunctionName(DataFlowCodeGenerationHelper helper) {
        String functionName = Function.generateFunctionName(helper, m_function);
        if (helper.getSettings().isMakeAllMethodsStatic())
            return helper.getClassName() + "." + functionName;
        else
            return functionName;
    }

    /**
     * Generates a call whose result is an ADT with a stream-typed component named by binding,
     * feeding that component into streamName; only the first constructor of the ADT is used.
     */
    public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper helper, String streamName, Binding binding, CodeGenerationTracker tracker, boolean generateObjectlessCall, boolean tailCall) {
        TypeEnvironment typeEnv = tracker.m_typeEnvironment;
        Function function = typeEnv.getModule().getFunction(m_function);
        // The call's resolved type must be a NamedType that resolves to a ConstructorDataType; the
        // casts fail otherwise.
        NamedType nType = (NamedType)tracker.resolveType(this);
        if (nType == null)
            throw new XylemError("ERR_SYSTEM", "no type resolved for " + this);
        ConstructorDataType adt = (ConstructorDataType)nType.resolveName(typeEnv);
        String nameToUse = Binding.generateVariableName(binding, helper);
        // Self tail recursion here needs the stream-in-ADT generation style; the result text
        // "null" is returned because control jumps back instead of producing a value.
        if (m_function.equals(helper.getCurrentFunction()) && tailCall && helper.getCurrentFunctionGenerationStyle() instanceof StreamInADTOptimizedFunctionGenerationStyle) {
            helper.append("// calling self via tail recursion\n");
            String[] paramsToUse = new String[m_parameters.length];
            for (int i = 0; i < m_parameters.length; i++) {
                String param = tracker.generateConventionally(m_parameters[i], helper);
                if (tracker.generateConventionally(function.m_parameters[i], helper, false) != param) {
                    // If a variable is being passed in here as the parameter passed in at some other position AND
                    // it is not the same position, we have to make a copy of it.
                    for (int j = 0; j < m_parameters.length; j++) {
                        if (param == tracker.generateConventionally(function.m_parameters[j], helper, false)) {
                            String oldParam = param;
                            param = helper.generateNewLocalVariableName();
                            helper.appendAssignment(param, tracker.resolveType(m_parameters[j]), oldParam, tracker);
                            break;
                        }
                    }
                }
                paramsToUse[i] = param;
            }
            for (int i = 0; i < m_parameters.length; i++) {
                String param = paramsToUse[i];
                String paramName = tracker.generateConventionally(function.m_parameters[i], helper, false);
                if (!paramName.equals(param))
                    helper.append(paramName + " = " + param + ";\n");
            }
            if (helper.isTargetJava()) {
                helper.append("if (true) continue __tailrecurse__;\n");
            } else {
                helper.append("goto __tailrecurse__;\n");
            }
            return "null";
        }
        // A memoized callee is called through the conventional memoizing path, and the stream
        // component of the cached ADT is then appended to the output stream.
        if (function.getMemoizeResult()) {
            String resultVar = generateCodeBasedOnDataFlow(helper, tracker, null, /*tail=*/false);
            // For an objectless call, copy the other components of the ADT (all but the binding
            // being taken) out of the memoized result into their own variables.
            AbstractDataType.Constructor constructor = adt.m_constructors[0];
            // In objectless mode each component other than the chosen binding is copied into its
            // own variable named <result>_<qualified field name>.
            if (generateObjectlessCall) {
                for (int i = 0; i < constructor.m_parameters.length; i++) {
                    if (constructor.m_parameters[i] != binding) {
                        helper.appendAssignment(resultVar + "_" + constructor.getConstructorQualifiedFieldName(i, helper), constructor.m_parameters[i].getBindingType(), resultVar + "." + constructor.getConstructorQualifiedFieldName(i, helper), tracker);
                    }
                }
            }
            // The stream field is named m_<safe constructor name>_<binding name> on the result
            // object.
            StreamType.generateAddMultipleElementsToStream(helper, streamName, (StreamType)binding.getBindingType(), resultVar + ".m_" + helper.getSafeName(constructor.getName()) + "_" + binding.getName(), -1);
            return resultVar;
        }
        String resultVar = helper.generateNewLocalVariableName();
        StringBuffer params = new StringBuffer();
        // With hasStreamParm true a comma always follows __this__, since stream arguments are
        // appended after the call's own arguments.
        generateStaticThisIfNeeded(helper, params, true);
        for (int i = 0; i < m_parameters.length; i++) {
            String param = tracker.generateConventionally(m_parameters[i], helper);
            tracker.resolveType(m_parameters[i]).generateParam(params, helper, param, tracker.getCurrentModule());
            // The trailing comma is kept after the last argument because the stream call list
            // follows.
            params.append(", ");
        }
        params.append(StreamType.generateStreamCallList(streamName, (StreamType)binding.getBindingType()));
        // Requests a callee version specialized for this binding and objectless flag so the called
        // method exists.
        helper.requestFunctionGeneration(new StreamInADTOptimizedFunctionGenerationStyle(function, binding, generateObjectlessCall));
        // The objectless method returns the stream itself, and the remaining ADT components are
        // read back from thread-local variables instead of from a returned object.
        if (generateObjectlessCall) {
            helper.append(streamName + "_stream = " + generateFunctionName(helper) +
                    "_" + nameToUse + "$objectless(" + params.toString() + ");\n");
            // Fetch the other ADT components out of thread-local variables.
            for (int i = 0; i < adt.m_constructors[0].m_parameters.length; i++) {
                if (binding != adt.m_constructors[0].m_parameters[i]) {
                    helper.appendAssignment(resultVar + "_" + adt.m_constructors[0].getConstructorQualifiedFieldName(i, helper),
                                adt.m_constructors[0].m_parameters[i].getBindingType(),
                                helper.generateThreadLocalVarReference(adt.m_constructors[0].getConstructorQualifiedFieldName(i, helper)),
                                tracker);
                }
            }
        } else {
            // Otherwise the method returns the whole ADT object and the stream is taken from its
            // field for the chosen component.
            helper.appendAssignment(resultVar, getType(typeEnv, tracker.m_bindingEnvironment), generateFunctionName(helper) + "_" + nameToUse + "(" + params.toString() + ")", tracker);
            helper.append(streamName + "_stream = " + resultVar + ".m_" + helper.getSafeName(adt.m_constructors[0].getName()) +
                    "_" + nameToUse + ";\n");
        }
        StreamType.generateStreamFunctionCallSuffix(helper, streamName, (StreamType)binding.getBindingType());
        return resultVar;
    }

    /**
     * Bytecode version of the stream-in-ADT call: indexes[0] is the register holding the stream
     * object and indexes[1] a register holding an int, both passed as the final two arguments and
     * updated by the call.
     */
    public void generateCode(BCELCodeGenerationHelper helper, int[] indexes, Binding b, CodeGenerationTracker tracker, boolean generateObjectlessCall,
            InstructionHandle returnHandle, InstructionListBuilder builder) {
        TypeEnvironment typeEnv = tracker.m_typeEnvironment;
        Function function = typeEnv.getModule().getFunction(m_function);
        NamedType nType = (NamedType)tracker.resolveType(this);
        if (nType == null)
            throw new XylemError("ERR_SYSTEM", "no type resolved for " + this);
        String nameToUse = Binding.generateVariableName(b, helper);
        // Same register shuffle and jump as the conventional tail call, but for the stream-in-ADT
        // style and passing returnHandle on to the argument generation.
        if (m_function.equals(helper.getCurrentFunction()) && returnHandle != null && helper.getCurrentFunctionGenerationStyle() instanceof StreamInADTOptimizedFunctionGenerationStyle) {
            // This is the only case we handle.  We got here because this is a tail call to ourselves.
            // Evaluate all the parameters first on the stack before trying to stuff them into the registers
            // that correspond to the parameters.
            for (int i = m_parameters.length - 1; i >= 0; i--) {
                if (!(m_parameters[i] instanceof IdentifierInstruction) ||
                        !((IdentifierInstruction)m_parameters[i]).getVariable().equals(function.m_parameters[i].getName())) {
                    tracker.generateConventionally(m_parameters[i], helper, returnHandle, builder);
                }
            }
            for (int i = 0; i < m_parameters.length; i++) {
                if (!(m_parameters[i] instanceof IdentifierInstruction) ||
                        !((IdentifierInstruction)m_parameters[i]).getVariable().equals(function.m_parameters[i].getName())) {
                    ExtantGenerationState state = (ExtantGenerationState)tracker.getGenerationState(function.m_parameters[i]);
                    builder.appendStore(function.m_parameters[i].getBindingType(), state.getRegister());
                }
            }
            builder.appendGoto(returnHandle);
            return;
        }
        generateStaticThisIfNeeded(helper, builder);
        int extra = helper.getSettings().isMakeAllMethodsStatic() ? 1 : 0;
        // Two slots beyond the arguments (and this, in static mode) hold the stream type and an
        // int.
        org.apache.bcel.generic.Type[] parameterTypes = new org.apache.bcel.generic.Type[m_parameters.length + extra + 2];
        if (extra == 1) {
            parameterTypes[0] = new ObjectType(helper.getClassName());
        }
        for (int i = 0; i < m_parameters.length; i++) {
            tracker.generateConventionally(m_parameters[i], helper, null, builder);
            parameterTypes[i + extra] = function.m_parameters[i].getBindingType().getImplementationType(helper);
        }
        StreamType streamType = (StreamType)b.getBindingType();
        parameterTypes[m_parameters.length + extra] = streamType.getImplementationType(helper);
        parameterTypes[m_parameters.length + extra + 1] = org.apache.bcel.generic.Type.INT;
        // The stream and int are loaded after the arguments, matching the order of parameterTypes.
        builder.appendALoad(indexes[0]);
        builder.appendILoad(indexes[1]);
        helper.requestFunctionGeneration(new StreamInADTOptimizedFunctionGenerationStyle(function, b, generateObjectlessCall));

        if (generateObjectlessCall) {
            builder.append(builder.getClassGenerationHelper().m_if.createInvoke(helper.getClassName(), Function.generateFunctionName(helper, m_function) + "_" +
                                nameToUse + "$objectless", streamType.getImplementationType(helper),
                                parameterTypes, helper.getSettings().isMakeAllMethodsStatic() ? Constants.INVOKESTATIC : Constants.INVOKEVIRTUAL));
            // The returned stream replaces the one in indexes[0].
            builder.appendAStore(indexes[0]);
            // Fetch the other ADT components out of the thread-local variables that they've
            // been put into.
            ConstructorDataType adt = (ConstructorDataType)nType.resolveNameToADT(typeEnv);
            for (int i = 0; i < adt.m_constructors[0].m_parameters.length; i++) {
                if (b != adt.m_constructors[0].m_parameters[i]) {
                    org.apache.bcel.generic.Type type = adt.m_constructors[0].m_parameters[i].getBindingType().getImplementationType(helper);
                    String varName = adt.getName() + "_" + adt.m_constructors[0].getName() + "_" + adt.m_constructors[0].m_parameters[i].getName();
                    helper.allocateThreadLocalVariable(varName, type, true);
                    helper.generateThreadLocalVarGet(builder, varName);
                }
            }
        } else {
            builder.append(builder.getClassGenerationHelper().m_if.createInvoke(helper.getClassName(), Function.generateFunctionName(helper, m_function) + "_" +
                                nameToUse, getType(typeEnv, tracker.m_bindingEnvironment).getImplementationType(helper),
                                parameterTypes, helper.getSettings().isMakeAllMethodsStatic() ? Constants.INVOKESTATIC : Constants.INVOKEVIRTUAL));
            AbstractDataType.Constructor constructor = nType.resolveNameToADT(typeEnv.getModule()).m_constructors[0];
            // The ADT result is duplicated so the stream component can be read into indexes[0]
            // while the object itself stays on the stack.
            builder.appendDUP();
            int position = constructor.findBinding(b);
            builder.appendGetField(constructor, position, helper);
            builder.appendAStore(indexes[0]);
        }

        StreamType.generateStreamFunctionCallSuffix(helper, indexes, (StreamType)b.getBindingType(), builder);
    }

    /**
     * Bytecode for a call whose result is itself a stream: the callee's $stream method receives
     * the stream from indexes[0] and the int from indexes[1], and the returned stream is stored
     * back into indexes[0].
     */
    public void generateCodeWithStreamOptimization(BCELCodeGenerationHelper helper, InstructionListBuilder builder, int[] indexes, CodeGenerationTracker tracker,
            InstructionHandle returnHandle) {
        TypeEnvironment typeEnv = tracker.m_typeEnvironment;
        Function function = typeEnv.getModule().getFunction(m_function);
        // Self tail recursion here requires the stream-optimized generation style and a return
        // handle.
        if (m_function.equals(helper.getCurrentFunction()) && returnHandle != null && helper.getCurrentFunctionGenerationStyle() instanceof StreamOptimizedFunctionGenerationStyle) {
            for (int i = m_parameters.length - 1; i >= 0; i--) {
                if (!(m_parameters[i] instanceof IdentifierInstruction) ||
                        !((IdentifierInstruction)m_parameters[i]).getVariable().equals(function.m_parameters[i].getName())) {
                    tracker.generateConventionally(m_parameters[i], helper, returnHandle, builder);
                }
            }
            for (int i = 0; i < m_parameters.length; i++) {
                if (!(m_parameters[i] instanceof IdentifierInstruction) ||
                        !((IdentifierInstruction)m_parameters[i]).getVariable().equals(function.m_parameters[i].getName())) {
                    ExtantGenerationState state = (ExtantGenerationState)tracker.getGenerationState(function.m_parameters[i]);
                    builder.appendStore(function.m_parameters[i].getBindingType(), state.getRegister());
                }
            }
            builder.appendGoto(returnHandle);
            return;
        }
        generateStaticThisIfNeeded(helper, builder);
        int extra = helper.getSettings().isMakeAllMethodsStatic() ? 1 : 0;
        org.apache.bcel.generic.Type[] parameterTypes = new org.apache.bcel.generic.Type[m_parameters.length + extra + 2];
        if (extra == 1) {
            parameterTypes[0] = new ObjectType(helper.getClassName());
        }
        for (int i = 0; i < m_parameters.length; i++) {
            tracker.generateConventionally(m_parameters[i], helper, null, builder);
            parameterTypes[i + extra] = function.m_parameters[i].getBindingType().getImplementationType(helper);
        }
        // The stream parameter is declared with the call's own result type.
        parameterTypes[m_parameters.length + extra] = getType(typeEnv, tracker.m_bindingEnvironment).getImplementationType(helper);
        parameterTypes[m_parameters.length + extra + 1] = org.apache.bcel.generic.Type.INT;
        builder.appendALoad(indexes[0]);
        builder.appendILoad(indexes[1]);
        // Requests the stream-optimized version of the callee so the $stream method exists.
        helper.requestFunctionGeneration(new StreamOptimizedFunctionGenerationStyle(function));
        builder.append(builder.getClassGenerationHelper().m_if.createInvoke(helper.getClassName(), Function.generateFunctionName(helper, m_function) + "$stream",
                                getType(typeEnv, tracker.m_bindingEnvironment).getImplementationType(helper),
                                parameterTypes, helper.getSettings().isMakeAllMethodsStatic() ? Constants.INVOKESTATIC : Constants.INVOKEVIRTUAL));
        builder.appendAStore(indexes[0]);

        StreamType.generateStreamFunctionCallSuffix(helper, indexes, (StreamType)tracker.resolveType(this), builder);
    }

    /**
     * Source version of the stream-result call: the callee appends to streamName and the updated
     * stream is written back to <streamName>_stream.
     */
    public void generateCodeWithStreamOptimization(DataFlowCodeGenerationHelper helper, String streamName, CodeGenerationTracker tracker, boolean tailCall) {
        TypeEnvironment typeEnv = tracker.m_typeEnvironment;
        Function function = typeEnv.getModule().getFunction(m_function);
        if (m_function.equals(helper.getCurrentFunction()) && tailCall && helper.getCurrentFunctionGenerationStyle() instanceof StreamOptimizedFunctionGenerationStyle) {
            helper.append("// calling self via tail recursion\n");
            String[] paramsToUse = new String[m_parameters.length];
            for (int i = 0; i < m_parameters.length; i++) {
                String param = tracker.generateConventionally(m_parameters[i], helper);
                if (tracker.generateConventionally(function.m_parameters[i], helper, false) != param) {
                    // If a variable is being passed in here as the parameter passed in at some other position AND
                    // it is not the same position, we have to make a copy of it.
                    for (int j = 0; j < m_parameters.length; j++) {
                        if (param == tracker.generateConventionally(function.m_parameters[j], helper, false)) {
                            String oldParam = param;
                            param = helper.generateNewLocalVariableName();
                            helper.appendAssignment(param, tracker.resolveType(m_parameters[j]), oldParam, tracker);
                            break;
                        }
                    }
                }
                paramsToUse[i] = param;
            }
            for (int i = 0; i < m_parameters.length; i++) {
                String param = paramsToUse[i];
                String paramName = tracker.generateConventionally(function.m_parameters[i], helper, false);
                if (!paramName.equals(param))
                    helper.append(paramName + " = " + param + ";\n");
            }
            if (helper.isTargetJava()) {
                helper.append("if (true) continue __tailrecurse__;\n");
            } else {
                helper.append("goto __tailrecurse__;\n");
            }
            return;
        }
        // A memoized callee gets its cached value through the conventional path, then all of its
        // elements are appended to the stream.
        if (function.getMemoizeResult()) {
            String memoResult = generateCodeBasedOnDataFlow(helper, tracker, null, /*tail=*/false);
            StreamType.generateAddMultipleElementsToStream(helper, streamName, (StreamType)getType(typeEnv, tracker.m_bindingEnvironment), memoResult, -1);
            return;
        }
        StringBuffer params = new StringBuffer();
        generateStaticThisIfNeeded(helper, params, true);
        for (int i = 0; i < m_parameters.length; i++) {
            String param = tracker.generateConventionally(m_parameters[i], helper);
            tracker.resolveType(m_parameters[i]).generateParam(params, helper, param, tracker.getCurrentModule());
            params.append(", ");
        }
        // No stream type is passed here, unlike the ADT case which passes the binding's stream
        // type.
        params.append(StreamType.generateStreamCallList(streamName, null));
        helper.requestFunctionGeneration(new StreamOptimizedFunctionGenerationStyle(function));
        String resultVar = helper.generateNewLocalVariableName();
        helper.appendAssignment(resultVar, getType(typeEnv, tracker.m_bindingEnvironment),
                generateFunctionName(helper) + "$stream(" + params.toString() + ")", tracker);
        helper.append(streamName + "_stream = " + resultVar + ";\n");
        StreamType.generateStreamFunctionCallSuffix(helper, streamName, (StreamType)tracker.resolveType(this));
    }

	/**
	 * After the superclass comparison succeeds, two calls are equal only if they name the same
	 * function; the cast assumes the other object is a function call.
	 */
	public boolean equals(Object other)
	{
		if (this == other)
			return true;
		if (!super.equals(other))
			return false;
		return ((FunctionCallInstruction)other).m_function.equals(m_function);
	}

    /**
     * Used by the source generators; adds nothing unless all methods are generated static.
     */
    protected void generateStaticThisIfNeeded(DataFlowCodeGenerationHelper helper, StringBuffer params, boolean hasStreamParm) {
        if (!helper.getSettings().isMakeAllMethodsStatic())
            return;

        params.append("__this__");
        if (hasStreamParm || m_parameters.length > 0)
            params.append(", ");
    }

    /**
     * The bytecode form pushes this whether or not methods are static; callers add the matching
     * parameter type only in static mode.
     */
    protected void generateStaticThisIfNeeded(BCELCodeGenerationHelper helper, InstructionListBuilder builder) {
        builder.appendThis();
    }

    /*
     * Returns whether it is possible to generate this method with just
     * the given type of code generation optimization (streams, etc...).
     */
    protected boolean supportsCodeGenerationOptimizationInternal(CodeGenerationOptimizationStyle style, TypeEnvironment env, BindingEnvironment bindingEnv) {
        // Answers whether the callee's body can be generated in the given stream style, storing
        // the answer on the callee's Function.
        Function function = env.getModule().getFunction(m_function);
        if (style instanceof StreamOptimizationStyle) {
            // A callee marked as checked returns its stored answer without re-examining the body.
            if (function.m_checkedStreamOptimization)
                return function.m_supportsStreamOptimization;
            // A query that reaches a callee already being examined returns true to break the
            // cycle. If f calls g and g calls f, examining f reaches the inner call to f, which
            // answers true, so f's result rests on the rest of both bodies.
            if (function.m_inSupportsStreamCall)
                return true; // we're in recursive call to ourself and perhaps other functions; just look the other way and assume true so control returns to us.
            function.m_inSupportsStreamCall = true;
            function.m_supportsStreamOptimization = function.getBody().supportsCodeGenerationOptimization(style, function.getTypeEnvironment(), function.getBindingEnvironment());
            function.m_inSupportsStreamCall = false;
            return function.m_supportsStreamOptimization;
        } else if (style instanceof StreamInADTOptimizationStyle) {
            if (function.m_checkedStreamInADTOptimization)
                return function.m_supportsStreamInADTOptimization;
            if (function.m_inSupportsStreamInADTCall)
                return true; // we're in recursive call to ourself and perhaps other functions; just look the other way and assume true so control returns to us.
            function.m_inSupportsStreamInADTCall = true;
            // The assignment inside the condition stores the body's answer; only when it is true
            // is the body also asked whether an objectless version is possible, which requires the
            // body to implement IStreamInADTOptimizationInstruction.
            if (function.m_supportsStreamInADTOptimization = function.getBody().supportsCodeGenerationOptimization(style, function.getTypeEnvironment(), function.getBindingEnvironment())) {
                function.m_supportsStreamInObjectlessADT = ((IStreamInADTOptimizationInstruction)function.getBody()).canGenerateObjectless(env);
            }
            function.m_inSupportsStreamInADTCall = false;
            return function.m_supportsStreamInADTOptimization;
        }
        // Styles other than the two stream styles are decided by the superclass.
        return super.supportsCodeGenerationOptimizationInternal(style, env, bindingEnv);
    }

    /**
     * Reads the objectless flag that supportsCodeGenerationOptimizationInternal records on the
     * callee.
     */
    public boolean canGenerateObjectless(TypeEnvironment env) {
        return env.getModule().getFunction(m_function).m_supportsStreamInObjectlessADT;
    }

    /**
     * Prints the call as a form named after the callee with each argument one level deeper.
     */
    public void toString(PrettyPrinter printer, int width)
    {
        printer.printFormOpen(m_function, width);
        for (int i = 0; i < m_parameters.length; i++)
            m_parameters[i].toString(printer, width + 1);
        printer.printFormClose(width);
    }

	/**
	 * Unchecked exception used for control flow in the interpreter: a self call in tail position
	 * throws it, and the enclosing evaluation of that same function catches it and reruns the body
	 * with the new bindings.
	 */
	public class TailCallEvent extends RuntimeException
    {
        static final long serialVersionUID = 0;
        public TailCallEvent(Function f)
        {
            this.f = f;
        }

        public Function f;
    }

    private boolean tailCallNeeded(boolean isLastStatement, Function caller, Function callee)
    {
        return isLastStatement && caller.equals(callee);
    }

    /**
     * Interprets the call and returns its value, restoring the callee's parameter bindings
     * afterwards.
     */
    public Object evaluate(Environment environment, Function function, IDebuggerInterceptor debuggerInterceptor, boolean isLastStatement)
    {
        if (null != debuggerInterceptor)
        {
            debuggerInterceptor.enter(this, environment, function);
        }

        Function callee = function.getTypeEnvironment().getModule().getFunction(m_function);

        // A cached null counts as absent, so a memoized function whose result is null is evaluated
        // again.
        if (callee.getMemoizeResult()) {
            Object cachedResult = environment.lookupMemoizedFunction(callee);
            if (cachedResult != null) {
                return Debugger.leave(debuggerInterceptor, this, environment, function, cachedResult);
            }
        }

        // Parameter count is taken from the callee's bindings, and arguments are matched to them
        // by position.
        Binding[] parameters = callee.m_parameters;
        Object[] previousBindings = new Object[parameters.length];

        // Evaluate parameters BEFORE clearing out any previous binding values.
        Object[] params = new Object[parameters.length];
        for (int i = 0; i < parameters.length; i++)
        {
        	params[i] = m_parameters[i].evaluate(environment, function, debuggerInterceptor, /*lastStatement=*/false);
        }

        // bind returns the prior value of each binding, kept so it can be restored after the call
        // or before rethrowing.
        for (int i = 0; i < parameters.length; i++)
        {
            previousBindings[i] = environment.bind(parameters[i], params[i]);
        }

        // A self call in last position has already rebound the parameters to the new values, so it
        // unwinds to the running evaluation of this function instead of nesting. For f(n) ending
        // in f(n - 1), the inner call binds n to n - 1 and throws; the outer loop reruns the body
        // and the Java stack does not grow.
        if (isLastStatement && callee.equals(function))
        {
            throw new TailCallEvent(function);
        }

        Object result = null;
        Debugger.enterContext(debuggerInterceptor, callee);
        boolean tailCallLoop = false;
        do {
            tailCallLoop = false;
            try
            {
                // The body is evaluated as the last statement so that self calls at its end throw
                // TailCallEvent.
                result = callee.getBody().evaluate(environment, callee, debuggerInterceptor, true);
            }
            catch (TailCallEvent tail)
            {
                // An event for this callee restarts the body; an event for another function
                // restores this call's bindings and propagates to an outer evaluation of that
                // function.
                if (callee.equals(tail.f))
                {
                    tailCallLoop = true;
                }
                else
                {
                    // rebind all parameter values
                    for (int i = 0; i < parameters.length; i++)
                    {
                        environment.bind(parameters[i], previousBindings[i]);
                    }
                    throw tail;
                }
            }
        } while (tailCallLoop);
        // Reached only when the body finishes without an escaping tail-call event.
        Debugger.leaveContext(debuggerInterceptor, callee, result);

        if (callee.getMemoizeResult())
            environment.memoizeFunction(callee, result);

        for (int i = 0; i < parameters.length; i++)
        {
            environment.bind(parameters[i], previousBindings[i]);
        }
        return Debugger.leave(debuggerInterceptor, this, environment, function, result);
    }

    /**
     * Interprets the call directly into a stream; this form has no tail-call handling.
     */
    public void evaluate(IAppendableStream stream, Environment environment, Function function, IDebuggerInterceptor debuggerInterceptor)
    {
        Function callee = function.getTypeEnvironment().getModule().getFunction(m_function);
        if (callee.getMemoizeResult()) {
            // Memoized callees go through the superclass stream evaluation instead, so the memo
            // handling of the value form applies.
            super.evaluate(stream, environment, function, debuggerInterceptor);
            return;
        }
        if (null != debuggerInterceptor)
        {
            debuggerInterceptor.enter(this, environment, function);
        }

        Binding[] parameters = callee.m_parameters;
        Object[] previousBindings = new Object[parameters.length];

        // Evaluate parameters BEFORE clearing out any previous binding values.
        Object[] params = new Object[parameters.length];
        for (int i = 0; i < parameters.length; i++)
        {
        	params[i] = m_parameters[i].evaluate(environment, function, debuggerInterceptor, /*lastStatement=*/false);
        }

        for (int i = 0; i < parameters.length; i++)
        {
            previousBindings[i] = environment.bind(parameters[i], params[i]);
        }

        Debugger.enterContext(debuggerInterceptor, callee);

        callee.getBody().evaluate(stream, environment, callee, debuggerInterceptor);

        Debugger.leaveContext(debuggerInterceptor, callee, null);

        // restore binding to former state.
        for (int i = 0; i < parameters.length; i++)
        {
            environment.bind(parameters[i], previousBindings[i]);
        }
        Debugger.leave(debuggerInterceptor, this, environment, function, null);
    }

    /**
     * Also drops the instantiation, so getType falls back to m_type until the call is type checked
     * again.
     */
    public void clearTypeInformation() {
        super.clearTypeInformation();
        setInstantiation(null);
    }

    // If this function call invoked a polymorphic function at the time it was type checked,
    // and at that time was still unresolved (most likely because it was polymorphic itself),
    // it will be fixed up now.
    //
    // The 'function' parameter is the function being type checked at the time we make this call.
    public boolean fixupPartiallySpecializedFunctions(Function function) throws TypeCheckException {
        TypeEnvironment typeEnv = function.getTypeEnvironment();

        // Only calls bound to a polymorphic function are re-instantiated; others go straight to
        // unifying their return type.
        if (getInstantiation().m_function.isPolymorphic()) {
            // If any of the parameters are still unresolved, there's no point in doing this,
            // since any instantiation of the function would fail its type check.
            for (int i = 0; i < m_parameters.length; i++) {
                // Returns false when any argument type is still unresolved, leaving the call
                // unchanged.
                Type parmType = m_parameters[i].getCachedType().resolveType(typeEnv);
                if (parmType == null)
                    return false;
            }

            LinkedList path = new LinkedList();
            path.add(function);
            // Uses this call's own binding environment if set, otherwise the enclosing function's,
            // with a path holding just the enclosing function.
            setInstantiation(getInstantiation().m_function.instantiate(function.getTypeEnvironment(),
                    (m_bindingEnvironment == null ? function.getBindingEnvironment() : m_bindingEnvironment), m_parameters, this, path, false));
            m_function = getInstantiation().m_function.getName();
            // Re-instantiation with resolved argument types must yield a monomorphic function.
            if (getInstantiation().m_function.isPolymorphic())
                throw new RuntimeException();
        }
        Type returnType = getInstantiation().m_function.getReturnType();
        if (getInstantiation().m_function.getTypeEnvironment() == null)
            throw new RuntimeException();
        // An unresolved return type returns false and unifies nothing.
        returnType = returnType.resolveType(getInstantiation().m_function.getTypeEnvironment());
        if (returnType == null)
            return false;
        // Unifies the callee's resolved return type with the type cached on this call in the
        // enclosing function's type environment.
        function.getTypeEnvironment().unify(returnType, getCachedType(), this);
        return true;
    }

    /**
     * Includes the callee name, consistent with equals.
     */
    public int hashCode() {
        return super.hashCode() + m_function.hashCode();
    }

    public void setInstantiation(FunctionInstantiation instantiation) {
        m_instantiation = instantiation;
    }

    public FunctionInstantiation getInstantiation() {
        return m_instantiation;
    }

    /**
     * Reads the callee name after the superclass data, the same order write uses.
     */
    public void read(ReadObjectFileHelper helper, BindingEnvironment bindingEnv) throws Exception
    {
        super.read(helper, bindingEnv);
        m_function = helper.readString();
    }

    public void write(WriteObjectFileHelper helper) throws IOException
    {
        super.write(helper);
        helper.writeString(m_function);
    }
}
