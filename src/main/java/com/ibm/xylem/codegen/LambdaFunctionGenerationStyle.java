package com.ibm.xylem.codegen;

import org.apache.bcel.Const;
import org.apache.bcel.generic.FieldGen;
import org.apache.bcel.generic.InstructionConstants;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.MethodGen;
import org.apache.bcel.generic.ObjectType;

import com.ibm.xylem.Binding;
import com.ibm.xylem.Function;
import com.ibm.xylem.IBinding;
import com.ibm.xylem.Type;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.ClassGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;
import com.ibm.xylem.instructions.LiteralInstruction;
import com.ibm.xylem.types.LambdaType;

import java.util.HashMap;
import java.util.List;

/**
 * The class of a lambda whose body is a call of a function: an implementation of the lambda
 * type whose invoke method calls the function. Each parameter of the function receives a
 * parameter of invoke (parameterMapping), a constant (constantParameters) or a captured value
 * (freeParameters, kept in fields m_0, m_1... set by the constructor). The instance the function
 * is called on is passed to the constructor first.
 */
public class LambdaFunctionGenerationStyle extends FunctionGenerationStyle
{
    public LambdaFunctionGenerationStyle(Function function, List freeParameters, LambdaType lambdaType,
                                         IBinding[] parameterMapping, LiteralInstruction[] constantParameters)
    {
        super(function);
        m_freeParameters = freeParameters;
        m_lambdaType = lambdaType;
        m_parameterMapping = parameterMapping;
        m_constantParameters = constantParameters;
    }

    /**
     * What each parameter of the function receives, as text: "pN" for parameter N of invoke,
     * "fN" for captured value N, or the constant.
     */
    private String describeParameters()
    {
        Binding[] parameters = m_function.m_parameters;
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < parameters.length; i++) {
            sb.append(i == 0 ? "" : ",").append(source(i));
        }
        return sb.toString();
    }

    private String source(int i)
    {
        Binding parameter = m_function.m_parameters[i];
        for (int j = 0; j < m_parameterMapping.length; j++)
            if (m_parameterMapping[j] == parameter)
                return "p" + j;
        int k = m_freeParameters.indexOf(parameter);
        if (k >= 0)
            return "f" + k;
        if (m_constantParameters != null && i < m_constantParameters.length && m_constantParameters[i] != null)
            return m_constantParameters[i].toString();
        return "?";
    }

    /**
     * The class is the style's own, so requests for the same closure are generated once.
     */
    public String getSignature()
    {
        return getClass().getName() + ":" + (m_className != null ? m_className : m_function.getName() + "(" + describeParameters() + ")");
    }

    /**
     * The simple name of the class, given at the first call: closure_&lt;function&gt;_&lt;n&gt;,
     * numbered per code generator. The call site asks for it before it fills the parameter
     * mapping, so the name cannot depend on the mapping.
     */
    public String generateClassName(CodeGeneration helper)
    {
        if (m_className == null) {
            int n = 0;
            if (helper instanceof CodeGenerationHelper) {
                CodeGenerationHelper h = (CodeGenerationHelper) helper;
                Integer count = (Integer) h.generationMemosGet(CLOSURE_COUNT);
                n = count == null ? 0 : count.intValue();
                h.generationMemosPut(CLOSURE_COUNT, Integer.valueOf(n + 1));
            }
            m_className = "closure_" + Function.generateFunctionName(helper, m_function.getName()) + "_" + n;
        }
        return m_className;
    }

    /** The key of the count of closure classes among the generation memos. */
    private static final String CLOSURE_COUNT = LambdaFunctionGenerationStyle.class.getName() + ".count";

    public String generateClassName(BCELCodeGenerationHelper helper)
    {
        return generateClassName((CodeGeneration) helper);
    }

    public String generateClassName(DataFlowCodeGenerationHelper helper)
    {
        return generateClassName((CodeGeneration) helper);
    }

    public String getMethodName(CodeGeneration helper)
    {
        return "invoke";
    }

    public void generateFunction(BCELCodeGenerationHelper helper, CodeGenerationTracker tracker, InstructionList unused)
    {
        tracker.setBCELHelper(helper);
        String mainClass = helper.getClassName();
        ObjectType mainType = new ObjectType(mainClass);
        String className = mainClass + "$" + generateClassName(helper);
        ClassGenerationHelper cgh = helper.makeClassGenerationHelper(className, m_lambdaType.getImplementationName(helper));
        boolean isStatic = helper.getSettings().isMakeAllMethodsStatic();

        // fields and constructor
        int extra = isStatic ? 1 : 0;
        org.apache.bcel.generic.Type[] ctorTypes = new org.apache.bcel.generic.Type[m_freeParameters.size() + extra];
        if (isStatic) {
            ctorTypes[0] = mainType;
            cgh.m_cg.addField(new FieldGen(Const.ACC_PUBLIC, mainType, "m_this", cgh.m_cpg).getField());
        }
        for (int k = 0; k < m_freeParameters.size(); k++) {
            ctorTypes[k + extra] = tracker.resolveParameterType((Binding) m_freeParameters.get(k)).getImplementationType(helper);
            cgh.m_cg.addField(new FieldGen(Const.ACC_PUBLIC, ctorTypes[k + extra], "m_" + k, cgh.m_cpg).getField());
        }
        InstructionList ctor = new InstructionList();
        InstructionListBuilder cb = new InstructionListBuilder(helper, ctor, cgh);
        cb.appendALoad(0);
        cb.appendInvokeConstructor(m_lambdaType.getImplementationName(helper));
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

        // invoke
        Type[] elementTypes = m_lambdaType.getElementTypes();
        org.apache.bcel.generic.Type[] invokeTypes = new org.apache.bcel.generic.Type[elementTypes.length];
        int[] slots = new int[elementTypes.length];
        slot = 1;
        for (int j = 0; j < elementTypes.length; j++) {
            invokeTypes[j] = elementTypes[j].getImplementationType(helper);
            slots[j] = slot;
            slot += invokeTypes[j].getSize();
        }
        Type returnType = m_function.getReturnType().resolveType(m_function.getTypeEnvironment());
        InstructionList il = new InstructionList();
        MethodGen mg = new MethodGen(Const.ACC_PUBLIC, m_lambdaType.getReturnType().getImplementationType(helper), invokeTypes, null,
                                     "invoke", className, il, cgh.m_cpg);
        InstructionListBuilder ib = new InstructionListBuilder(helper, il, cgh, mg);
        if (isStatic) {
            ib.appendALoad(0);
            ib.appendGetField(className, "m_this", mainType);
        } else {
            ib.useStaticThisField();
            ib.appendThis();
        }
        Binding[] parameters = m_function.m_parameters;
        org.apache.bcel.generic.Type[] callTypes = new org.apache.bcel.generic.Type[parameters.length + extra];
        if (isStatic)
            callTypes[0] = mainType;
        CodeGenerationTracker constantTracker = new CodeGenerationTracker(new HashMap(), m_function);
        constantTracker.setBCELHelper(helper);
        for (int i = 0; i < parameters.length; i++) {
            callTypes[i + extra] = tracker.resolveParameterType(parameters[i]).getImplementationType(helper);
            String source = source(i);
            if (source.startsWith("p") && !(m_constantParameters != null && i < m_constantParameters.length && m_constantParameters[i] != null)) {
                int j = Integer.parseInt(source.substring(1));
                ib.appendLoad(invokeTypes[j], slots[j]);
            } else if (source.startsWith("f") && m_freeParameters.contains(parameters[i])) {
                int k = m_freeParameters.indexOf(parameters[i]);
                ib.appendALoad(0);
                ib.appendGetField(className, "m_" + k, ctorTypes[k + extra]);
            } else {
                m_constantParameters[i].generateCode(helper, constantTracker, null, null, ib);
            }
        }
        ib.append(cgh.m_if.createInvoke(mainClass, Function.generateFunctionName(helper, m_function.getName()),
                                        returnType.getImplementationType(helper), callTypes,
                                        isStatic ? Const.INVOKESTATIC : Const.INVOKEVIRTUAL));
        ib.appendReturn(returnType);
        mg.setMaxStack();
        mg.setMaxLocals();
        helper.addMethodToClass(mg, cgh);
        helper.completeClassGeneration(cgh);
        helper.requestFunctionGeneration(new ConventionalFunctionGenerationStyle(m_function));
    }

    public void generateFunctionBasedOnDataFlow(DataFlowCodeGenerationHelper helper, CodeGenerationTracker tracker)
    {
        String mainClass = helper.getClassName();
        String className = generateClassName(helper);
        String lambdaName = m_lambdaType.getImplementationName(helper);
        boolean isStatic = helper.getSettings().isMakeAllMethodsStatic();
        StringBuffer sb = new StringBuffer();
        sb.append("public static class ").append(className).append(" extends ").append(lambdaName).append(" {\n");
        sb.append("final ").append(mainClass).append(" m_this;\n");
        StringBuffer ctorParams = new StringBuffer(mainClass + " __this__");
        StringBuffer ctorBody = new StringBuffer("m_this = __this__;\n");
        for (int k = 0; k < m_freeParameters.size(); k++) {
            String type = tracker.resolveParameterType((Binding) m_freeParameters.get(k)).getImplementationName(helper);
            sb.append("final ").append(type).append(" m_").append(k).append(";\n");
            ctorParams.append(", ").append(type).append(" p").append(k);
            ctorBody.append("m_").append(k).append(" = p").append(k).append(";\n");
        }
        sb.append(className).append("(").append(ctorParams).append(") {\n").append(ctorBody).append("}\n");
        Type[] elementTypes = m_lambdaType.getElementTypes();
        sb.append("public ").append(m_lambdaType.getReturnType().getImplementationName(helper)).append(" invoke(");
        for (int j = 0; j < elementTypes.length; j++)
            sb.append(j == 0 ? "" : ", ").append(elementTypes[j].getImplementationName(helper)).append(" a").append(j);
        sb.append(") {\nreturn ");
        String function = Function.generateFunctionName(helper, m_function.getName());
        sb.append(isStatic ? mainClass + "." + function + "(m_this" : "m_this." + function + "(");
        Binding[] parameters = m_function.m_parameters;
        for (int i = 0; i < parameters.length; i++) {
            sb.append(i == 0 && !isStatic ? "" : ", ");
            String source = source(i);
            if (m_constantParameters != null && i < m_constantParameters.length && m_constantParameters[i] != null)
                sb.append(m_constantParameters[i].generateValue(helper));
            else if (source.startsWith("p"))
                sb.append("a").append(source.substring(1));
            else
                sb.append("m_").append(source.substring(1));
        }
        sb.append(");\n}\n}\n\n");
        helper.append(sb.toString());
        helper.requestFunctionGeneration(new ConventionalFunctionGenerationStyle(m_function));
    }

    private String m_className;
    private final List m_freeParameters;
    private final LambdaType m_lambdaType;
    private final IBinding[] m_parameterMapping;
    private final LiteralInstruction[] m_constantParameters;
}
