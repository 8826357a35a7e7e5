package com.ibm.xylem.codegen;

import org.apache.bcel.generic.InstructionHandle;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.MethodGen;
import org.apache.bcel.generic.ObjectType;

import com.ibm.xylem.Binding;
import com.ibm.xylem.Function;
import com.ibm.xylem.Type;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;

/**
 * One way of turning a function into a method (BCEL) or into source (data flow). The code
 * generators queue styles (CodeGeneration.requestFunctionGeneration); requests with the same
 * signature are generated once.
 */
public abstract class FunctionGenerationStyle
{
    protected FunctionGenerationStyle(Function function)
    {
        m_function = function;
    }

    public Function getFunction()
    {
        return m_function;
    }

    /**
     * The key under which requests are told apart: the style, the function name and what
     * else changes the generated code.
     */
    public String getSignature()
    {
        return getClass().getName() + ":" + m_function.getName();
    }

    /**
     * The name of the generated method.
     */
    public abstract String getMethodName(CodeGeneration helper);

    /**
     * Generates the function into the class being built by helper; the instructions go to il,
     * which the caller disposes of afterwards.
     *
     * @throws BCELCodeGenerationHelper.BCELFunctionSizeException when the method is too large
     */
    public abstract void generateFunction(BCELCodeGenerationHelper helper, CodeGenerationTracker tracker, InstructionList il);

    /**
     * Generates the function's source into the function section of helper.
     */
    public abstract void generateFunctionBasedOnDataFlow(DataFlowCodeGenerationHelper helper, CodeGenerationTracker tracker);

    /**
     * Emits what must run when the generated function is left by a self tail call or a return;
     * the generated functions keep no profile, so it emits nothing.
     */
    public void generateProfileExitCode(DataFlowCodeGenerationHelper helper, CodeGenerationTracker tracker,
                                        String prefix, boolean isReturn, String result, String resultType)
    {
    }

    /**
     * Starts a BCEL method: registers this (or the instance parameter of a static method) and
     * the parameters, and returns the builder for its body.
     */
    protected MethodGen startMethod(BCELCodeGenerationHelper helper, CodeGenerationTracker tracker, InstructionList il,
                                    org.apache.bcel.generic.Type[] extraParameters,
                                    org.apache.bcel.generic.Type returnType)
    {
        tracker.setBCELHelper(helper);
        boolean isStatic = helper.getSettings().isMakeAllMethodsStatic();
        Binding[] parameters = m_function.m_parameters;
        int extra = isStatic ? 1 : 0;
        org.apache.bcel.generic.Type[] types = new org.apache.bcel.generic.Type[parameters.length + extra + extraParameters.length];
        String[] names = new String[types.length];
        if (isStatic) {
            types[0] = new ObjectType(helper.getClassName());
            names[0] = "__this__";
        }
        // slot 0 holds this, or the instance passed to a static method
        tracker.allocateRegister(new ObjectType(helper.getClassName()));
        for (int i = 0; i < parameters.length; i++) {
            org.apache.bcel.generic.Type t = tracker.resolveParameterType(parameters[i]).getImplementationType(helper);
            types[i + extra] = t;
            names[i + extra] = helper.getSafeName(String.valueOf(parameters[i].getName()));
            int register = tracker.allocateRegister(t);
            tracker.registerExtantBinding(parameters[i], register, t);
        }
        for (int i = 0; i < extraParameters.length; i++) {
            types[parameters.length + extra + i] = extraParameters[i];
            names[parameters.length + extra + i] = "__extra" + i;
        }
        int access = org.apache.bcel.Const.ACC_PUBLIC | (isStatic ? org.apache.bcel.Const.ACC_STATIC : 0);
        return new MethodGen(access, returnType, types, names, getMethodName(helper), helper.getClassName(), il,
                             helper.getMainClassGenerationHelper().m_cpg);
    }

    /**
     * Finishes a BCEL method: sizes it and adds it to the class.
     */
    protected void finishMethod(BCELCodeGenerationHelper helper, MethodGen mg, InstructionList il)
    {
        il.setPositions();
        InstructionHandle end = il.getEnd();
        int size = end == null ? 0 : end.getPosition() + end.getInstruction().getLength();
        if (size > BCELCodeGenerationHelper.MAX_METHOD_SIZE) {
            throw new BCELCodeGenerationHelper.BCELFunctionSizeException(size);
        }
        mg.setMaxStack();
        mg.setMaxLocals();
        helper.addMethodToClass(mg, helper.getMainClassGenerationHelper());
    }

    /**
     * Starts a data-flow function: its header, the parameters registered under their names, and
     * the label that self tail calls continue at.
     */
    protected void startFunctionSource(DataFlowCodeGenerationHelper helper, CodeGenerationTracker tracker,
                                       String returnTypeName, String extraParameters)
    {
        Binding[] parameters = m_function.m_parameters;
        StringBuffer params = new StringBuffer();
        if (helper.getSettings().isMakeAllMethodsStatic()) {
            params.append(helper.getClassName()).append(" __this__");
            if (parameters.length > 0 || extraParameters != null)
                params.append(", ");
        }
        // not final: a self tail call assigns the parameters
        for (int i = 0; i < parameters.length; i++) {
            String name = Binding.generateVariableName(parameters[i], helper);
            params.append(i == 0 ? "" : ", ").append(tracker.resolveParameterType(parameters[i]).getImplementationName(helper))
                  .append(' ').append(name);
            tracker.registerExtantBinding(parameters[i], name);
        }
        if (extraParameters != null) {
            if (parameters.length > 0)
                params.append(", ");
            params.append(extraParameters);
        }
        boolean isStatic = helper.getSettings().isMakeAllMethodsStatic();
        helper.append((helper.isTargetJava() ? "public " + (isStatic ? "static " : "") : "")
                      + returnTypeName + " " + getMethodName(helper) + "(" + params + ") {\n");
        if (helper.isTargetJava()) {
            helper.append("__tailrecurse__:\nwhile (true) {\n");
        } else {
            helper.append("__tailrecurse__:\n");
        }
    }

    /**
     * Ends a data-flow function started with startFunctionSource, returning result.
     */
    protected void endFunctionSource(DataFlowCodeGenerationHelper helper, CodeGenerationTracker tracker, String result)
    {
        generateProfileExitCode(helper, tracker, null, true, result, null);
        if (result != null)
            helper.append("return " + result + ";\n");
        else
            helper.append("return;\n");
        if (helper.isTargetJava())
            helper.append("}\n");
        helper.append("}\n\n");
    }

    public String toString()
    {
        return getSignature();
    }

    protected final Function m_function;
}
