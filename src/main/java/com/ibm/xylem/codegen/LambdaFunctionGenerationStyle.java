/*
 * Builds, for a lambda whose body calls a function, a closure class that extends the lambda type
 * and whose invoke method calls that function, as bytecode (generateFunction) or as source
 * (generateFunctionBasedOnDataFlow). For each function parameter, source() picks one supplier: an
 * invoke argument, a captured value read from field m_k, or a literal constant. Both paths build
 * the class header and constructor through the base class's closure helpers, then append one
 * argument per function parameter, then finish the call. generateClassName must run before either
 * path so the class name, and with it the signature, is fixed.
 */
package com.ibm.xylem.codegen;

import org.apache.bcel.Const;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.MethodGen;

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
    /**
     * parameterMapping[j] is the function parameter that receives invoke argument j;
     * constantParameters is indexed by function parameter and may be null or shorter than the
     * parameter list.
     */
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

    /**
     * Tries the sources in a fixed order: invoke argument (matched by identity), then captured
     * value, then constant. For a function f(x, y) with x mapped to invoke argument 0 and y
     * captured first, describeParameters gives "p0,f0".
     */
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
        // The count lives in the helper's generation memos, so it is shared by every closure of
        // one generator; for the first two closures of one function n is 0, then 1. A helper that
        // is not a CodeGenerationHelper always gets 0.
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
        // The closure is a nested class of the main class, and its superclass is the lambda type's
        // implementation class.
        String className = helper.getClassName() + "$" + generateClassName(helper);
        ClassGenerationHelper cgh = helper.makeClassGenerationHelper(className, m_lambdaType.getImplementationName(helper));
        // In static mode ctorTypes[0] is the main class passed as m_this, so captured value k's
        // type sits at ctorTypes[k + 1].
        int extra = helper.getSettings().isMakeAllMethodsStatic() ? 1 : 0;
        org.apache.bcel.generic.Type[] ctorTypes = generateClosureConstructor(helper, tracker, cgh, className,
                                                                              m_lambdaType.getImplementationName(helper), m_freeParameters);

        // invoke
        Type[] elementTypes = m_lambdaType.getElementTypes();
        org.apache.bcel.generic.Type[] invokeTypes = new org.apache.bcel.generic.Type[elementTypes.length];
        int[] slots = new int[elementTypes.length];
        // Slot 0 holds the closure itself, and long or double arguments take two slots: for
        // element types (long, int), slots are 1 and 3.
        int slot = 1;
        for (int j = 0; j < elementTypes.length; j++) {
            invokeTypes[j] = elementTypes[j].getImplementationType(helper);
            slots[j] = slot;
            slot += invokeTypes[j].getSize();
        }
        // The passed instruction list is not used; invoke gets its own list and method, tied to
        // the closure class's constant pool.
        InstructionList il = new InstructionList();
        MethodGen mg = new MethodGen(Const.ACC_PUBLIC, m_lambdaType.getReturnType().getImplementationType(helper), invokeTypes, null,
                                     "invoke", className, il, cgh.m_cpg);
        InstructionListBuilder ib = new InstructionListBuilder(helper, il, cgh, mg);
        // Loads the instance to call the function on and returns callTypes with room for one type
        // per function parameter after it.
        org.apache.bcel.generic.Type[] callTypes = startClosureCall(helper, ib, className);
        Binding[] parameters = m_function.m_parameters;
        // Literal constants are generated with their own tracker over an empty map, not with the
        // tracker of the caller.
        CodeGenerationTracker constantTracker = new CodeGenerationTracker(new HashMap(), m_function);
        constantTracker.setBCELHelper(helper);
        for (int i = 0; i < parameters.length; i++) {
            callTypes[i + extra] = tracker.resolveParameterType(parameters[i]).getImplementationType(helper);
            String source = source(i);
            // A parameter that has a constant is never loaded from an invoke argument, even if
            // source() named one.
            if (source.startsWith("p") && !(m_constantParameters != null && i < m_constantParameters.length && m_constantParameters[i] != null)) {
                int j = Integer.parseInt(source.substring(1));
                ib.appendLoad(invokeTypes[j], slots[j]);
            } else if (source.startsWith("f") && m_freeParameters.contains(parameters[i])) {
                int k = m_freeParameters.indexOf(parameters[i]);
                ib.appendALoad(0);
                ib.appendGetField(className, "m_" + k, ctorTypes[k + extra]);
            } else {
                // Any parameter with neither an invoke argument nor a captured value is generated
                // from its constant.
                m_constantParameters[i].generateCode(helper, constantTracker, null, null, ib);
            }
        }
        // Emits the call and return, adds invoke, completes the class and requests the function's
        // conventional generation.
        finishClosureCall(helper, cgh, ib, mg, callTypes);
    }

    public void generateFunctionBasedOnDataFlow(DataFlowCodeGenerationHelper helper, CodeGenerationTracker tracker)
    {
        // The source path uses the bare class name, not the "$"-qualified name of the bytecode
        // path.
        StringBuffer sb = startClosureSource(helper, tracker, generateClassName(helper),
                                             "extends " + m_lambdaType.getImplementationName(helper), m_freeParameters);
        boolean isStatic = helper.getSettings().isMakeAllMethodsStatic();
        Type[] elementTypes = m_lambdaType.getElementTypes();
        sb.append("public ").append(m_lambdaType.getReturnType().getImplementationName(helper)).append(" invoke(");
        for (int j = 0; j < elementTypes.length; j++)
            sb.append(j == 0 ? "" : ", ").append(elementTypes[j].getImplementationName(helper)).append(" a").append(j);
        sb.append(") {\nreturn ");
        startClosureCallSource(helper, sb);
        Binding[] parameters = m_function.m_parameters;
        for (int i = 0; i < parameters.length; i++) {
            // In static mode m_this is already the first argument, so every parameter, the first
            // included, needs a comma.
            sb.append(i == 0 && !isStatic ? "" : ", ");
            String source = source(i);
            // Unlike the bytecode path, a constant takes precedence here before source() is
            // consulted at all.
            if (m_constantParameters != null && i < m_constantParameters.length && m_constantParameters[i] != null)
                sb.append(m_constantParameters[i].generateValue(helper));
            else if (source.startsWith("p"))
                sb.append("a").append(source.substring(1));
            else
                sb.append("m_").append(source.substring(1));
        }
        finishClosureSource(helper, sb);
    }

    /**
     * Null until generateClassName runs; once set, getSignature uses it in place of the parameter
     * description.
     */
    private String m_className;
    private final List m_freeParameters;
    private final LambdaType m_lambdaType;
    private final IBinding[] m_parameterMapping;
    private final LiteralInstruction[] m_constantParameters;
}
