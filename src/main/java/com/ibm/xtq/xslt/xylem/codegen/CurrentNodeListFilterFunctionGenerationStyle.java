/*
 * Emits the filter class in one of two ways: as bytecode through BCEL in generateFunction, or as
 * Java source text in generateFunctionBasedOnDataFlow. Both walk the function's parameters in
 * order and choose, for each one, either an argument of test or a field captured by the
 * constructor. A parameter that is identical to none of the four m_*Var bindings is treated as
 * free and read from a field. The closure helpers of the base class build the constructor, begin
 * the call and finish it.
 */
package com.ibm.xtq.xslt.xylem.codegen;

import com.ibm.xtq.xml.xdm.XDMCursor;
import com.ibm.xtq.xml.xdm.ref.XDMCurrentNodeListFilter;
import com.ibm.xylem.Binding;
import com.ibm.xylem.Function;
import com.ibm.xylem.codegen.CodeGeneration;
import com.ibm.xylem.codegen.CodeGenerationTracker;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.FunctionGenerationStyle;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.ClassGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;

import java.util.List;

import org.apache.bcel.Const;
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

    /**
     * These are compared by identity, not by equals: a parameter is mapped to a test argument only
     * when it is this very Binding object.
     */
    public Binding m_contextVar;
    public Binding m_contextPositionVar;
    public Binding m_contextLastVar;
    public Binding m_currentVar;

    private final List m_freeParameters;

    public CurrentNodeListFilterFunctionGenerationStyle(Function function, List freeParameters) {
        super(function);
        m_freeParameters = freeParameters;
    }

    /**
     * The generated method implements XDMCurrentNodeListFilter.test, so its name is fixed.
     */
    public String getMethodName(CodeGeneration helper) {
        return "test";
    }

    private String simpleClassName(CodeGeneration helper) {
        // E.g. for a function whose generated name is f, inside generated class C, the bytecode
        // path creates the nested class C$f$CurrentNodeListFilter.
        return Function.generateFunctionName(helper, m_function.getName()) + "$CurrentNodeListFilter";
    }

    public void generateFunction(BCELCodeGenerationHelper helper, CodeGenerationTracker tracker, InstructionList unused) {
        String className = helper.getClassName() + "$" + simpleClassName(helper);
        ClassGenerationHelper cgh = helper.makeClassGenerationHelper(className, "java.lang.Object");
        cgh.m_cg.addInterface(XDMCurrentNodeListFilter.class.getName());
        // When all methods are made static, extra shifts every index into callTypes and ctorTypes
        // by one, leaving slot 0 for a leading entry; e.g. the second function parameter then
        // fills callTypes[2], and free parameter 0 reads its type from ctorTypes[1].
        int extra = helper.getSettings().isMakeAllMethodsStatic() ? 1 : 0;
        org.apache.bcel.generic.Type[] ctorTypes = generateClosureConstructor(helper, tracker, cgh, className, "java.lang.Object", m_freeParameters);

        // boolean test(XDMCursor context, int position, int last, XDMCursor current, XDMCursor collection)
        ObjectType cursor = new ObjectType(XDMCursor.class.getName());
        // The local slots of test follow this order: 0 is this, 1 context, 2 position, 3 last, 4
        // current and 5 collection; collection is never passed on to the function.
        org.apache.bcel.generic.Type[] testTypes = {cursor, org.apache.bcel.generic.Type.INT, org.apache.bcel.generic.Type.INT, cursor, cursor};
        InstructionList il = new InstructionList();
        MethodGen mg = new MethodGen(Const.ACC_PUBLIC, org.apache.bcel.generic.Type.BOOLEAN, testTypes, null, "test", className, il, cgh.m_cpg);
        InstructionListBuilder ib = new InstructionListBuilder(helper, il, cgh, mg);
        // startClosureCall returns the argument type array of the call; the loop below fills it in
        // for each parameter before finishClosureCall emits the call.
        org.apache.bcel.generic.Type[] callTypes = startClosureCall(helper, ib, className);
        Binding[] parameters = m_function.m_parameters;
        for (int i = 0; i < parameters.length; i++) {
            // The type of each argument is the implementation type of the parameter's resolved
            // type.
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
                // A free parameter is read from field m_k of this filter, where k is its index in
                // the free-parameter list, and the field's type is taken from the matching
                // constructor slot.
                int k = m_freeParameters.indexOf(parameters[i]);
                ib.appendALoad(0);
                ib.appendGetField(className, "m_" + k, ctorTypes[k + extra]);
            }
        }
        finishClosureCall(helper, cgh, ib, mg, callTypes);
    }

    public void generateFunctionBasedOnDataFlow(DataFlowCodeGenerationHelper helper, CodeGenerationTracker tracker) {
        boolean isStatic = helper.getSettings().isMakeAllMethodsStatic();
        String cursor = XDMCursor.class.getName();
        // The source variant writes the nested class as text and maps the parameters the same way
        // the bytecode path does.
        StringBuffer sb = startClosureSource(helper, tracker, simpleClassName(helper),
                                             "implements " + XDMCurrentNodeListFilter.class.getName(), m_freeParameters);
        sb.append("public boolean test(").append(cursor).append(" context, int position, int last, ")
          .append(cursor).append(" current, ").append(cursor).append(" collection) {\nreturn ");
        startClosureCallSource(helper, sb);
        Binding[] parameters = m_function.m_parameters;
        for (int i = 0; i < parameters.length; i++) {
            // In static mode a comma goes before even the first parameter, following whatever
            // startClosureCallSource wrote; e.g. with parameters context and last, non-static mode
            // appends context, last while static mode appends , context, last.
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
        finishClosureSource(helper, sb);
    }
}
