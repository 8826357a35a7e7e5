/*
 * Calls a public static Java method whose class and method names come from splitting the qualified
 * name at its last dot. The result type is either the explicit @T or a type variable created at
 * type checking and stored in m_returnType. That type is also exposed as the single type
 * parameter. All three execution paths pick the method through
 * JavaMethodInvocationInstruction.findMethod: the interpreter passes the evaluated arguments,
 * while both code generators pass null and only the argument count. Argument and result
 * conversions are delegated to the same class.
 */
package com.ibm.xylem.instructions;

import org.apache.bcel.Const;
import org.apache.bcel.generic.InstructionHandle;

import com.ibm.xylem.BindingEnvironment;
import com.ibm.xylem.Function;
import com.ibm.xylem.IDebuggerInterceptor;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.PrettyPrinter;
import com.ibm.xylem.ReadObjectFileHelper;
import com.ibm.xylem.Type;
import com.ibm.xylem.TypeCheckException;
import com.ibm.xylem.TypeEnvironment;
import com.ibm.xylem.WriteObjectFileHelper;
import com.ibm.xylem.codegen.CodeGenerationTracker;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;
import com.ibm.xylem.interpreter.Debugger;
import com.ibm.xylem.interpreter.Environment;
import com.ibm.xylem.types.TypeVariable;
import com.ibm.xylem.utils.XylemError;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.LinkedList;

/**
 * Calls a public static Java method named with its class, (static-method-invoke@T
 * java.lang.Math.max a b); the optional @T gives the result type. The method is chosen as in
 * java-method-invoke.
 */
public class StaticMethodInvocationInstruction extends NaryPrimopInstruction
{
    public StaticMethodInvocationInstruction()
    {
    }

    public StaticMethodInvocationInstruction(String qualifiedName, Instruction[] arguments, Type returnType)
    {
        super(arguments);
        m_qualifiedName = qualifiedName;
        m_returnType = returnType;
    }

    /**
     * For example, "java.lang.Math.max" gives the class java.lang.Math. m_qualifiedName must
     * contain a dot, and an unknown class raises XylemError.
     */
    private Class declaringClass()
    {
        String className = m_qualifiedName.substring(0, m_qualifiedName.lastIndexOf('.'));
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new XylemError("ERR_SYSTEM", "unknown Java class " + className);
        }
    }

    /**
     * For example, "java.lang.Math.max" gives "max".
     */
    private String methodName()
    {
        return m_qualifiedName.substring(m_qualifiedName.lastIndexOf('.') + 1);
    }

    /**
     * Only the arguments are type checked, and the method is not looked up here. The type variable
     * is stored back into m_returnType, so later calls to getType and getTypeParameter return that
     * same variable.
     */
    public Type typeCheck(TypeEnvironment env, BindingEnvironment bindings, LinkedList stack) throws TypeCheckException
    {
        doDefaultTypeCheck(env, bindings, stack);
        typeCheckChildren(env, bindings, stack);
        if (m_returnType == null)
            m_returnType = new TypeVariable();
        return setCachedType(m_returnType);
    }

    public Type getType(TypeEnvironment env, BindingEnvironment bindings)
    {
        return m_returnType != null ? m_returnType : getCachedType();
    }

    /**
     * The return type is the only type parameter, so the index is not examined.
     */
    public int getTypeParameterCount()
    {
        return 1;
    }

    public Type getTypeParameter(int index)
    {
        return m_returnType;
    }

    public void setTypeParameter(int index, Type type)
    {
        m_returnType = type;
    }

    /**
     * An inferred type variable is dropped, so the clone's type check creates a fresh one, while
     * an explicit result type is kept.
     */
    public Instruction cloneWithoutTypeInformation()
    {
        Instruction[] arguments = new Instruction[m_parameters.length];
        for (int i = 0; i < arguments.length; i++)
            arguments[i] = m_parameters[i].cloneWithoutTypeInformation();
        return new StaticMethodInvocationInstruction(m_qualifiedName, arguments, m_returnType instanceof TypeVariable ? null : m_returnType);
    }

    /**
     * Every argument is evaluated left to right before the method is chosen. findMethod receives
     * those values and their count, and the call is made with a null receiver as for any static
     * method.
     */
    public Object evaluate(Environment env, Function function, IDebuggerInterceptor debugger, boolean last)
    {
        if (debugger != null)
            debugger.enter(this, env, function);
        Object[] values = new Object[m_parameters.length];
        for (int i = 0; i < values.length; i++)
            values[i] = m_parameters[i].evaluate(env, function, debugger, false);
        Method m = JavaMethodInvocationInstruction.findMethod(declaringClass(), methodName(), values, values.length, true);
        return Debugger.leave(debugger, this, env, function, JavaMethodInvocationInstruction.invoke(m, null, values));
    }

    /**
     * For example, java.lang.Math.max with arguments a and b gives `java.lang.Math.max(` plus the
     * converted argument texts and `)`. That text is then passed to sourceResult with the prefix.
     */
    public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper helper, CodeGenerationTracker tracker, String prefix, boolean dataflowRequired)
    {
        Method m = JavaMethodInvocationInstruction.findMethod(declaringClass(), methodName(), null, m_parameters.length, true);
        String call = m_qualifiedName + "(" + JavaMethodInvocationInstruction.sourceArguments(m.getParameterTypes(), m_parameters, 0, helper, tracker) + ")";
        return JavaMethodInvocationInstruction.sourceResult(this, m, call, helper, tracker, prefix);
    }

    /**
     * Arguments are pushed from index 0, converted to the chosen method's parameter types.
     * invokestatic uses the method's JVM signature, and convertResult then adapts the Java return
     * value to the instruction's resolved type.
     */
    public void generateCode(BCELCodeGenerationHelper helper, CodeGenerationTracker tracker, String targetTupleRef,
                             InstructionHandle target, InstructionListBuilder builder)
    {
        Class c = declaringClass();
        Method m = JavaMethodInvocationInstruction.findMethod(c, methodName(), null, m_parameters.length, true);
        JavaMethodInvocationInstruction.pushArguments(m.getParameterTypes(), m_parameters, 0, helper, tracker, builder);
        builder.append(builder.getClassGenerationHelper().m_if.createInvoke(c.getName(), methodName(),
                org.apache.bcel.generic.Type.getType(m.getReturnType()), JavaMethodInvocationInstruction.jvmTypes(m.getParameterTypes()),
                Const.INVOKESTATIC));
        JavaMethodInvocationInstruction.convertResult(m, tracker.resolveType(this), helper, builder);
    }

    public void toString(PrettyPrinter printer, int level)
    {
        printer.printFormOpen(innerToString() + (m_returnType == null || m_returnType instanceof TypeVariable ? "" : "@" + m_returnType.prettyPrint()), level);
        printer.printIdentifier(m_qualifiedName, level + 1);
        for (int i = 0; i < m_parameters.length; i++)
            m_parameters[i].toString(printer, level + 1);
        printer.printFormClose(level);
    }

    public String innerToString()
    {
        return "static-method-invoke";
    }

    /**
     * The qualified name is compared in addition to the superclass's check, but m_returnType is
     * not compared.
     */
    public boolean equals(Object other)
    {
        return super.equals(other) && m_qualifiedName.equals(((StaticMethodInvocationInstruction) other).m_qualifiedName);
    }

    /**
     * Writes the qualified name, then the return type, then the superclass's data, and read takes
     * them back in that same order.
     */
    public void write(WriteObjectFileHelper helper) throws IOException
    {
        helper.writeString(m_qualifiedName);
        helper.writeType(m_returnType);
        super.write(helper);
    }

    public void read(ReadObjectFileHelper helper, BindingEnvironment bindings) throws Exception
    {
        m_qualifiedName = helper.readString();
        m_returnType = helper.readType();
        super.read(helper, bindings);
    }

    protected String m_qualifiedName;
    /**
     * The explicit result type, or null until typeCheck stores a type variable.
     */
    protected Type m_returnType;
}
