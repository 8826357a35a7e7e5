package com.ibm.xylem.codegen;

import org.apache.bcel.Const;
import org.apache.bcel.generic.FieldGen;
import org.apache.bcel.generic.InstructionConstants;
import org.apache.bcel.generic.InstructionHandle;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.MethodGen;
import org.apache.bcel.generic.ObjectType;

import com.ibm.xylem.Binding;
import com.ibm.xylem.Function;
import com.ibm.xylem.Type;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.ClassGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;

import java.util.List;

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

    /**
     * Fields and constructor of a closure class calling this function: m_this (static methods
     * only), then m_0, m_1... for freeParameters. Returns the constructor's parameter types.
     */
    protected org.apache.bcel.generic.Type[] generateClosureConstructor(BCELCodeGenerationHelper helper, CodeGenerationTracker tracker,
                                                                        ClassGenerationHelper cgh, String className,
                                                                        String superClassName, List freeParameters)
    {
        ObjectType mainType = new ObjectType(helper.getClassName());
        boolean isStatic = helper.getSettings().isMakeAllMethodsStatic();
        int extra = isStatic ? 1 : 0;
        org.apache.bcel.generic.Type[] ctorTypes = new org.apache.bcel.generic.Type[freeParameters.size() + extra];
        if (isStatic) {
            ctorTypes[0] = mainType;
            cgh.m_cg.addField(new FieldGen(Const.ACC_PUBLIC, mainType, "m_this", cgh.m_cpg).getField());
        }
        for (int k = 0; k < freeParameters.size(); k++) {
            ctorTypes[k + extra] = tracker.resolveParameterType((Binding) freeParameters.get(k)).getImplementationType(helper);
            cgh.m_cg.addField(new FieldGen(Const.ACC_PUBLIC, ctorTypes[k + extra], "m_" + k, cgh.m_cpg).getField());
        }
        InstructionList ctor = new InstructionList();
        InstructionListBuilder cb = new InstructionListBuilder(helper, ctor, cgh);
        cb.appendALoad(0);
        cb.appendInvokeConstructor(superClassName);
        int slot = 1;
        for (int k = 0; k < ctorTypes.length; k++) {
            cb.appendALoad(0);
            cb.appendLoad(ctorTypes[k], slot);
            cb.appendPutField(ctorTypes[k], isStatic && k == 0 ? "m_this" : "m_" + (k - extra), className);
            slot += ctorTypes[k].getSize();
        }
        cb.append(InstructionConstants.RETURN);
        MethodGen ctorGen = new MethodGen(Const.ACC_PUBLIC, org.apache.bcel.generic.Type.VOID, ctorTypes, null, "<init>", className, ctor, cgh.m_cpg);
        ctorGen.setMaxStack();
        ctorGen.setMaxLocals();
        helper.addMethodToClass(ctorGen, cgh);
        return ctorTypes;
    }

    /**
     * Loads the instance this function is called on in a closure method; returns the call's
     * parameter types, m_this's filled in for static methods, the caller adds the arguments.
     */
    protected org.apache.bcel.generic.Type[] startClosureCall(BCELCodeGenerationHelper helper, InstructionListBuilder ib, String className)
    {
        ObjectType mainType = new ObjectType(helper.getClassName());
        boolean isStatic = helper.getSettings().isMakeAllMethodsStatic();
        if (isStatic) {
            ib.appendALoad(0);
            ib.appendGetField(className, "m_this", mainType);
        } else {
            ib.useStaticThisField();
            ib.appendThis();
        }
        org.apache.bcel.generic.Type[] callTypes = new org.apache.bcel.generic.Type[m_function.m_parameters.length + (isStatic ? 1 : 0)];
        if (isStatic)
            callTypes[0] = mainType;
        return callTypes;
    }

    /** Calls this function, returns its value, completes the closure class, asks for the function. */
    protected void finishClosureCall(BCELCodeGenerationHelper helper, ClassGenerationHelper cgh, InstructionListBuilder ib,
                                     MethodGen mg, org.apache.bcel.generic.Type[] callTypes)
    {
        Type returnType = m_function.getReturnType().resolveType(m_function.getTypeEnvironment());
        ib.append(cgh.m_if.createInvoke(helper.getClassName(), Function.generateFunctionName(helper, m_function.getName()),
                                        returnType.getImplementationType(helper), callTypes,
                                        helper.getSettings().isMakeAllMethodsStatic() ? Const.INVOKESTATIC : Const.INVOKEVIRTUAL));
        ib.appendReturn(returnType);
        mg.setMaxStack();
        mg.setMaxLocals();
        helper.addMethodToClass(mg, cgh);
        helper.completeClassGeneration(cgh);
        helper.requestFunctionGeneration(new ConventionalFunctionGenerationStyle(m_function));
    }

    /** The source of a closure class up to its method: header, fields and constructor as above. */
    protected StringBuffer startClosureSource(DataFlowCodeGenerationHelper helper, CodeGenerationTracker tracker, String className,
                                              String superClause, List freeParameters)
    {
        String mainClass = helper.getClassName();
        StringBuffer sb = new StringBuffer();
        sb.append("public static class ").append(className).append(" ").append(superClause).append(" {\n");
        sb.append("final ").append(mainClass).append(" m_this;\n");
        StringBuffer ctorParams = new StringBuffer(mainClass + " __this__");
        StringBuffer ctorBody = new StringBuffer("m_this = __this__;\n");
        for (int k = 0; k < freeParameters.size(); k++) {
            String type = tracker.resolveParameterType((Binding) freeParameters.get(k)).getImplementationName(helper);
            sb.append("final ").append(type).append(" m_").append(k).append(";\n");
            ctorParams.append(", ").append(type).append(" p").append(k);
            ctorBody.append("m_").append(k).append(" = p").append(k).append(";\n");
        }
        sb.append(className).append("(").append(ctorParams).append(") {\n").append(ctorBody).append("}\n");
        return sb;
    }

    /** Source of the call of this function up to the arguments (m_this first in static methods). */
    protected void startClosureCallSource(DataFlowCodeGenerationHelper helper, StringBuffer sb)
    {
        String function = Function.generateFunctionName(helper, m_function.getName());
        sb.append(helper.getSettings().isMakeAllMethodsStatic() ? helper.getClassName() + "." + function + "(m_this" : "m_this." + function + "(");
    }

    /** Ends the call, method and class, adds the source and asks for the function. */
    protected void finishClosureSource(DataFlowCodeGenerationHelper helper, StringBuffer sb)
    {
        sb.append(");\n}\n}\n\n");
        helper.append(sb.toString());
        helper.requestFunctionGeneration(new ConventionalFunctionGenerationStyle(m_function));
    }

    public String toString()
    {
        return getSignature();
    }

    protected final Function m_function;
}
