package com.ibm.xtq.xslt.xylem.codegen;

import com.ibm.xtq.xml.xdm.XDMCursor;
import com.ibm.xtq.xml.xdm.ref.XDMCurrentNodeListFilter;
import com.ibm.xylem.Binding;
import com.ibm.xylem.Function;
import com.ibm.xylem.Type;
import com.ibm.xylem.codegen.CodeGeneration;
import com.ibm.xylem.codegen.CodeGenerationTracker;
import com.ibm.xylem.codegen.ConventionalFunctionGenerationStyle;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.FunctionGenerationStyle;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.ClassGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;

import java.util.List;

import org.apache.bcel.Const;
import org.apache.bcel.generic.FieldGen;
import org.apache.bcel.generic.InstructionConstants;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.MethodGen;
import org.apache.bcel.generic.ObjectType;

/**
 * The class of a current-node-list filter whose body calls a function: a nested class
 * &lt;function&gt;$CurrentNodeListFilter implementing XDMCurrentNodeListFilter, whose test method
 * calls the function. The parameters named by m_contextVar, m_contextPositionVar, m_contextLastVar
 * and m_currentVar receive test's context, position, last and current; each parameter in
 * freeParameters receives the value captured by the constructor (fields m_0, m_1...), which is
 * given the instance the function is called on first.
 */
public class CurrentNodeListFilterFunctionGenerationStyle extends FunctionGenerationStyle {

    public Binding m_contextVar;
    public Binding m_contextPositionVar;
    public Binding m_contextLastVar;
    public Binding m_currentVar;

    private final List m_freeParameters;

    public CurrentNodeListFilterFunctionGenerationStyle(Function function, List freeParameters) {
        super(function);
        m_freeParameters = freeParameters;
    }

    public String getMethodName(CodeGeneration helper) {
        return "test";
    }

    private String simpleClassName(CodeGeneration helper) {
        return Function.generateFunctionName(helper, m_function.getName()) + "$CurrentNodeListFilter";
    }

    public void generateFunction(BCELCodeGenerationHelper helper, CodeGenerationTracker tracker, InstructionList unused) {
        String mainClass = helper.getClassName();
        ObjectType mainType = new ObjectType(mainClass);
        String className = mainClass + "$" + simpleClassName(helper);
        ClassGenerationHelper cgh = helper.makeClassGenerationHelper(className, "java.lang.Object");
        cgh.m_cg.addInterface(XDMCurrentNodeListFilter.class.getName());
        boolean isStatic = helper.getSettings().isMakeAllMethodsStatic();

        // fields and constructor: the main instance (static methods only), then the captured values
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
        cb.appendInvokeConstructor("java.lang.Object");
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

        // boolean test(XDMCursor context, int position, int last, XDMCursor current, XDMCursor collection)
        ObjectType cursor = new ObjectType(XDMCursor.class.getName());
        org.apache.bcel.generic.Type[] testTypes = {cursor, org.apache.bcel.generic.Type.INT, org.apache.bcel.generic.Type.INT, cursor, cursor};
        InstructionList il = new InstructionList();
        MethodGen mg = new MethodGen(Const.ACC_PUBLIC, org.apache.bcel.generic.Type.BOOLEAN, testTypes, null, "test", className, il, cgh.m_cpg);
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
        for (int i = 0; i < parameters.length; i++) {
            callTypes[i + extra] = tracker.resolveParameterType(parameters[i]).getImplementationType(helper);
            if (parameters[i] == m_contextVar)
                ib.appendALoad(1);
            else if (parameters[i] == m_contextPositionVar)
                ib.appendILoad(2);
            else if (parameters[i] == m_contextLastVar)
                ib.appendILoad(3);
            else if (parameters[i] == m_currentVar)
                ib.appendALoad(4);
            else {
                int k = m_freeParameters.indexOf(parameters[i]);
                ib.appendALoad(0);
                ib.appendGetField(className, "m_" + k, ctorTypes[k + extra]);
            }
        }
        Type returnType = m_function.getReturnType().resolveType(m_function.getTypeEnvironment());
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

    public void generateFunctionBasedOnDataFlow(DataFlowCodeGenerationHelper helper, CodeGenerationTracker tracker) {
        String mainClass = helper.getClassName();
        String className = simpleClassName(helper);
        boolean isStatic = helper.getSettings().isMakeAllMethodsStatic();
        String cursor = XDMCursor.class.getName();
        StringBuffer sb = new StringBuffer();
        sb.append("public static class ").append(className).append(" implements ").append(XDMCurrentNodeListFilter.class.getName()).append(" {\n");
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
        sb.append("public boolean test(").append(cursor).append(" context, int position, int last, ")
          .append(cursor).append(" current, ").append(cursor).append(" collection) {\nreturn ");
        String function = Function.generateFunctionName(helper, m_function.getName());
        sb.append(isStatic ? mainClass + "." + function + "(m_this" : "m_this." + function + "(");
        Binding[] parameters = m_function.m_parameters;
        for (int i = 0; i < parameters.length; i++) {
            sb.append(i == 0 && !isStatic ? "" : ", ");
            if (parameters[i] == m_contextVar)
                sb.append("context");
            else if (parameters[i] == m_contextPositionVar)
                sb.append("position");
            else if (parameters[i] == m_contextLastVar)
                sb.append("last");
            else if (parameters[i] == m_currentVar)
                sb.append("current");
            else
                sb.append("m_").append(m_freeParameters.indexOf(parameters[i]));
        }
        sb.append(");\n}\n}\n\n");
        helper.append(sb.toString());
        helper.requestFunctionGeneration(new ConventionalFunctionGenerationStyle(m_function));
    }
}
