/*
 * Calls a public Java method on an object: by reflection in the interpreter, and by a direct call
 * in generated Java source or bytecode. Its static helpers are shared with the other Java forms;
 * for example, the downcast uses the class lookup. The object is m_parameters[0] and the arguments
 * follow it. The interpreter chooses the method from the object's runtime class and the argument
 * values, each converted by convertArgument. Code generation chooses by name and count from the
 * resolved static type, emits the object and then the arguments, and adapts the result to the
 * instruction's type.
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
import com.ibm.xylem.interpreter.IStream;
import com.ibm.xylem.types.BooleanType;
import com.ibm.xylem.types.ByteType;
import com.ibm.xylem.types.CharType;
import com.ibm.xylem.types.DoubleType;
import com.ibm.xylem.types.FloatType;
import com.ibm.xylem.types.IntType;
import com.ibm.xylem.types.JavaObjectType;
import com.ibm.xylem.types.LongType;
import com.ibm.xylem.types.ShortType;
import com.ibm.xylem.types.TypeVariable;
import com.ibm.xylem.utils.XylemError;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.LinkedList;

/**
 * Calls a public method of a Java object, (java-method-invoke@T object name args...). The
 * optional @T gives the result type; without it the type is inferred from where the result is
 * used. The method is the public one of the object's class with that name and number of
 * parameters that accepts the arguments; a stream of characters is passed to a String or char[]
 * parameter as such.
 */
public class JavaMethodInvocationInstruction extends NaryPrimopInstruction
{
    public JavaMethodInvocationInstruction()
    {
    }

    public JavaMethodInvocationInstruction(String methodName, Instruction object, Instruction[] arguments, Type returnType)
    {
        // prepend puts the object first, so m_parameters[0] is always the object and argument i is
        // m_parameters[i + 1].
        super(prepend(object, arguments));
        m_methodName = methodName;
        m_returnType = returnType;
    }

    static Instruction[] prepend(Instruction first, Instruction[] rest)
    {
        // The rest array is copied, not kept; an empty rest gives a one-element array holding only
        // first.
        Instruction[] all = new Instruction[rest.length + 1];
        all[0] = first;
        System.arraycopy(rest, 0, all, 1, rest.length);
        return all;
    }

    // ---- Java interoperation, shared by the Java forms

    /**
     * The Xylem type of values of a Java class.
     */
    static Type xylemType(Class c)
    {
        // Each primitive class maps to its shared primitive type. Every other class, boxed ones
        // such as Integer included, becomes a JavaObjectType named by getName.
        if (c == int.class) return IntType.s_intType;
        if (c == boolean.class) return BooleanType.s_booleanType;
        if (c == char.class) return CharType.s_charType;
        if (c == long.class) return LongType.s_longType;
        if (c == double.class) return DoubleType.s_doubleType;
        if (c == float.class) return FloatType.s_floatType;
        if (c == short.class) return ShortType.s_shortType;
        if (c == byte.class) return ByteType.s_byteType;
        return new JavaObjectType(c.getName());
    }

    /**
     * The Java class of a resolved Xylem type, or null when it has none.
     */
    static Class javaClass(Type type)
    {
        // A type variable has no class yet, and a runtime exception from getJavaType or
        // getJavaClass also counts as no class, so callers only test for null.
        if (type == null || type instanceof TypeVariable)
            return null;
        try {
            return type.getJavaType().getJavaClass();
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static Class box(Class c)
    {
        // Class.isInstance is always false for a primitive class, so primitive parameters are
        // tested against their wrapper. void, the one primitive left after the eight checks, maps
        // to Void.
        if (!c.isPrimitive()) return c;
        if (c == int.class) return Integer.class;
        if (c == boolean.class) return Boolean.class;
        if (c == char.class) return Character.class;
        if (c == long.class) return Long.class;
        if (c == double.class) return Double.class;
        if (c == float.class) return Float.class;
        if (c == short.class) return Short.class;
        if (c == byte.class) return Byte.class;
        return Void.class;
    }

    /**
     * An interpreter value as an argument of the given parameter class, or null when it does
     * not fit.
     */
    static Object[] convertArgument(Object value, Class parameter)
    {
        // The result is wrapped in a one-element array so that a null that fits, {null}, differs
        // from a misfit, null. A null never fits a primitive parameter.
        if (value == null)
            return parameter.isPrimitive() ? null : new Object[] {null};
        // The instance test comes first, so an Object parameter takes a stream as it is, and only
        // narrower parameters get the conversions below.
        if (box(parameter).isInstance(value))
            return new Object[] {value};
        if (value instanceof IStream) {
            char[] chars = ((IStream) value).toCharArray();
            // A parameter that a String can be assigned to, such as String or CharSequence, gets
            // the stream's characters as a new String; a char[] parameter must match exactly.
            if (parameter.isAssignableFrom(String.class))
                return new Object[] {new String(chars)};
            if (parameter == char[].class)
                return new Object[] {chars};
        }
        return null;
    }

    /**
     * The arguments converted for the parameters, or null when they do not fit.
     */
    static Object[] convertArguments(Object[] values, Class[] parameters)
    {
        // Arity must match exactly. With no values and no parameters the result is an empty array,
        // which counts as a fit.
        if (values.length != parameters.length)
            return null;
        Object[] converted = new Object[values.length];
        for (int i = 0; i < values.length; i++) {
            Object[] c = convertArgument(values[i], parameters[i]);
            if (c == null)
                return null;
            // c[0] unwraps the single element, which may be a null that fits.
            converted[i] = c[0];
        }
        return converted;
    }

    /**
     * The public method of the class named name that accepts the values (null: any), static or
     * not.
     */
    static Method findMethod(Class c, String name, Object[] values, int count, boolean isStatic)
    {
        // getMethods lists public methods only, inherited ones included, in no order that Java
        // specifies; when several overloads accept the values, the first one listed wins.
        Method[] methods = c.getMethods();
        for (int i = 0; i < methods.length; i++) {
            Method m = methods[i];
            if (!m.getName().equals(name) || m.getParameterTypes().length != count || Modifier.isStatic(m.getModifiers()) != isStatic)
                continue;
            // With values null, as the code generators pass them, the first method matching name,
            // count and staticness is taken without any check of argument types.
            if (values == null || convertArguments(values, m.getParameterTypes()) != null)
                return m;
        }
        // Reached only when nothing matched, so this method never returns null.
        throw new XylemError("ERR_SYSTEM", "no public " + (isStatic ? "static " : "") + "method " + name + " of " + count
                                           + " parameters in " + c.getName());
    }

    static Object invoke(Method m, Object target, Object[] values)
    {
        try {
            // The values are converted again for the chosen method's parameters; findMethod has
            // already checked that they fit.
            return m.invoke(target, convertArguments(values, m.getParameterTypes()));
        } catch (InvocationTargetException e) {
            // A runtime exception thrown by the called method passes through unchanged; a checked
            // exception or an error is reported as a XylemError carrying its text.
            Throwable t = e.getTargetException();
            if (t instanceof RuntimeException)
                throw (RuntimeException) t;
            throw new XylemError("ERR_SYSTEM", t.toString());
        } catch (IllegalAccessException e) {
            throw new XylemError("ERR_SYSTEM", e.toString());
        }
    }

    /**
     * The JVM method type of a reflected method or constructor's parameters.
     */
    static org.apache.bcel.generic.Type[] jvmTypes(Class[] classes)
    {
        // One JVM type per parameter class, in parameter order, as BCEL maps it.
        org.apache.bcel.generic.Type[] types = new org.apache.bcel.generic.Type[classes.length];
        for (int i = 0; i < classes.length; i++)
            types[i] = org.apache.bcel.generic.Type.getType(classes[i]);
        return types;
    }

    /**
     * The class of the object operand, known from its resolved type.
     */
    static Class staticClass(Instruction operand, CodeGenerationTracker tracker)
    {
        // Code generation needs the class when the code is generated, so an operand whose resolved
        // type has no Java class, such as an unresolved type variable, stops generation with an
        // error.
        Class c = javaClass(tracker.resolveType(operand));
        if (c == null)
            throw new XylemError("ERR_SYSTEM", "the Java class of " + operand + " is not known");
        return c;
    }

    /**
     * The arguments of a call in generated source, with character streams made Strings where
     * the parameter takes a String.
     */
    static String sourceArguments(Class[] parameters, Instruction[] operands, int from, DataFlowCodeGenerationHelper helper,
                                  CodeGenerationTracker tracker)
    {
        StringBuffer sb = new StringBuffer();
        // from skips the leading operands that are not arguments (1 skips the object), so
        // parameter i - from pairs with operand i.
        for (int i = from; i < operands.length; i++) {
            String value = tracker.generateConventionally(operands[i], helper);
            // Only a parameter of exactly String is converted, and only when the operand is
            // implemented as char[]; for example, operand s becomes new java.lang.String(s).
            if (parameters[i - from] == String.class && tracker.resolveType(operands[i]).getImplementationName(helper).equals("char[]"))
                value = "new java.lang.String(" + value + ")";
            sb.append(i == from ? "" : ", ").append(value);
        }
        return sb.toString();
    }

    /**
     * Pushes the arguments of a call, with character streams made Strings where the parameter
     * takes a String.
     */
    static void pushArguments(Class[] parameters, Instruction[] operands, int from, BCELCodeGenerationHelper helper,
                              CodeGenerationTracker tracker, InstructionListBuilder builder)
    {
        for (int i = from; i < operands.length; i++) {
            // Each argument is pushed and, if needed, converted at once with
            // String.valueOf(char[]) while it is on top of the stack, before the next argument is
            // pushed.
            tracker.generateConventionally(operands[i], helper, null, builder);
            if (parameters[i - from] == String.class
                && tracker.resolveType(operands[i]).getImplementationType(helper).equals(BCELCodeGenerationHelper.s_charArrayType))
                builder.appendInvokeStatic("java.lang.String", "valueOf", org.apache.bcel.generic.Type.STRING,
                                           new org.apache.bcel.generic.Type[] {BCELCodeGenerationHelper.s_charArrayType});
        }
    }

    /**
     * Converts the result of a call of method on the stack to the JVM type of the instruction;
     * a void method gives null.
     */
    static void convertResult(Method method, Type type, BCELCodeGenerationHelper helper, InstructionListBuilder builder)
    {
        // A void call leaves nothing on the stack, so null is pushed to give the instruction its
        // one value.
        if (method.getReturnType() == void.class) {
            builder.appendNull();
            return;
        }
        org.apache.bcel.generic.Type wanted = type.getImplementationType(helper);
        org.apache.bcel.generic.Type actual = org.apache.bcel.generic.Type.getType(method.getReturnType());
        // Two different reference types need a checkcast; for example, a method declared to return
        // Object where the instruction's type is implemented as String.
        if (!wanted.equals(actual) && wanted instanceof org.apache.bcel.generic.ReferenceType && actual instanceof org.apache.bcel.generic.ReferenceType)
            builder.append(builder.getClassGenerationHelper().m_if.createCheckCast((org.apache.bcel.generic.ReferenceType) wanted));
        // A primitive wanted from a reference result is unboxed; for example, an Integer result
        // where int is wanted.
        if (wanted instanceof org.apache.bcel.generic.BasicType && actual instanceof org.apache.bcel.generic.ReferenceType)
            builder.appendUnbox(wanted);
    }

    /**
     * The source of the result of call (of method): null for a void method, else a new local.
     */
    static String sourceResult(Instruction instruction, Method method, String call, DataFlowCodeGenerationHelper helper,
                               CodeGenerationTracker tracker, String prefix)
    {
        // A void call becomes a statement of its own, and the expression null stands for its
        // value.
        if (method.getReturnType() == void.class) {
            helper.append(call + ";\n");
            return "null";
        }
        String result = helper.generateNewLocalVariableName(prefix);
        Type type = tracker.resolveType(instruction);
        // The call is cast to the instruction's implementation type before it is assigned to the
        // new local, for example (java.lang.String) o.toString(), and the local's name is the
        // result.
        helper.appendAssignment(result, type, "(" + type.getImplementationName(helper) + ") " + call, tracker);
        return result;
    }

    // ---- the instruction

    public Type typeCheck(TypeEnvironment env, BindingEnvironment bindings, LinkedList stack) throws TypeCheckException
    {
        doDefaultTypeCheck(env, bindings, stack);
        typeCheckChildren(env, bindings, stack);
        // Without @T the result type starts as a fresh type variable, which unification where the
        // result is used then resolves; it stays in m_returnType afterwards.
        if (m_returnType == null)
            m_returnType = new TypeVariable();
        return setCachedType(m_returnType);
    }

    public Type getType(TypeEnvironment env, BindingEnvironment bindings)
    {
        // Before type checking, m_returnType is null when no @T was given, and the cached type is
        // used instead.
        return m_returnType != null ? m_returnType : getCachedType();
    }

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

    public Instruction cloneWithoutTypeInformation()
    {
        // The arguments are the operands after the object.
        Instruction[] arguments = new Instruction[m_parameters.length - 1];
        for (int i = 0; i < arguments.length; i++)
            arguments[i] = m_parameters[i + 1].cloneWithoutTypeInformation();
        // A type variable from an earlier check is dropped so that the clone gets a fresh one,
        // while an explicit @T is kept.
        return new JavaMethodInvocationInstruction(m_methodName, m_parameters[0].cloneWithoutTypeInformation(), arguments,
                                                   m_returnType instanceof TypeVariable ? null : m_returnType);
    }

    public Object evaluate(Environment env, Function function, IDebuggerInterceptor debugger, boolean last)
    {
        if (debugger != null)
            debugger.enter(this, env, function);
        // The object and then each argument are evaluated in order before the null test, so their
        // side effects happen even when the object is null.
        Object target = m_parameters[0].evaluate(env, function, debugger, false);
        Object[] values = new Object[m_parameters.length - 1];
        for (int i = 0; i < values.length; i++)
            values[i] = m_parameters[i + 1].evaluate(env, function, debugger, false);
        if (target == null)
            throw Debugger.terminate(debugger, this, env, function, "method " + m_methodName + " called on null");
        // The method is looked up on the runtime class, which may be narrower than the static
        // class that code generation uses.
        Method m = findMethod(target.getClass(), m_methodName, values, values.length, false);
        // A public method declared in a non-public class may not be callable by reflection. The
        // same signature found on a public class or interface is used when there is one, and m
        // otherwise.
        Method p = publicMethod(target.getClass(), m);
        return Debugger.leave(debugger, this, env, function, invoke(p != null ? p : m, target, values));
    }

    /**
     * The same method as declared by a public class or interface of c, or null when there is none.
     */
    private static Method publicMethod(Class c, Method m)
    {
        // Searches c itself, then its interfaces depth first, then its superclass chain; the chain
        // ends at null past Object or past an interface.
        if (c == null)
            return null;
        if (Modifier.isPublic(c.getModifiers())) {
            try {
                // getMethod may return a version declared in a non-public superclass, so its
                // declaring class is checked as well.
                Method p = c.getMethod(m.getName(), m.getParameterTypes());
                if (Modifier.isPublic(p.getDeclaringClass().getModifiers()))
                    return p;
            } catch (NoSuchMethodException e) {
            }
        }
        Class[] interfaces = c.getInterfaces();
        for (int i = 0; i < interfaces.length; i++) {
            Method p = publicMethod(interfaces[i], m);
            if (p != null)
                return p;
        }
        return publicMethod(c.getSuperclass(), m);
    }

    public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper helper, CodeGenerationTracker tracker, String prefix, boolean dataflowRequired)
    {
        // Only the name and the argument count select the method here, on the class of the
        // operand's resolved static type.
        Method m = findMethod(staticClass(m_parameters[0], tracker), m_methodName, null, m_parameters.length - 1, false);
        // Gives source such as o.name(a, b), with the object expression before the dot.
        String call = tracker.generateConventionally(m_parameters[0], helper) + "." + m_methodName + "("
                      + sourceArguments(m.getParameterTypes(), m_parameters, 1, helper, tracker) + ")";
        return sourceResult(this, m, call, helper, tracker, prefix);
    }

    public void generateCode(BCELCodeGenerationHelper helper, CodeGenerationTracker tracker, String targetTupleRef,
                             InstructionHandle target, InstructionListBuilder builder)
    {
        Class c = staticClass(m_parameters[0], tracker);
        Method m = findMethod(c, m_methodName, null, m_parameters.length - 1, false);
        tracker.generateConventionally(m_parameters[0], helper, null, builder);
        pushArguments(m.getParameterTypes(), m_parameters, 1, helper, tracker, builder);
        // An interface needs invokeinterface and a class needs invokevirtual; the descriptor comes
        // from the reflected method's declared return and parameter types.
        builder.append(builder.getClassGenerationHelper().m_if.createInvoke(c.getName(), m_methodName,
                org.apache.bcel.generic.Type.getType(m.getReturnType()), jvmTypes(m.getParameterTypes()),
                c.isInterface() ? Const.INVOKEINTERFACE : Const.INVOKEVIRTUAL));
        // The result is converted to the type resolved for this instruction, which may differ from
        // the method's declared return type.
        convertResult(m, tracker.resolveType(this), helper, builder);
    }

    public void toString(PrettyPrinter printer, int level)
    {
        // @T is printed only for an explicit type; a type variable is left out of the printed
        // form.
        printer.printFormOpen(innerToString() + (m_returnType == null || m_returnType instanceof TypeVariable ? "" : "@" + m_returnType.prettyPrint()), level);
        m_parameters[0].toString(printer, level + 1);
        // The method name is printed after the object and before the arguments.
        printer.printIdentifier(m_methodName, level + 1);
        for (int i = 1; i < m_parameters.length; i++)
            m_parameters[i].toString(printer, level + 1);
        printer.printFormClose(level);
    }

    public String innerToString()
    {
        return "java-method-invoke";
    }

    public boolean equals(Object other)
    {
        // Of this class's own fields, only the method name is compared, not the return type; the
        // operands are left to super.equals.
        return super.equals(other) && m_methodName.equals(((JavaMethodInvocationInstruction) other).m_methodName);
    }

    public void write(WriteObjectFileHelper helper) throws IOException
    {
        // Name, then return type, then the operands; read takes them back in the same order.
        helper.writeString(m_methodName);
        helper.writeType(m_returnType);
        super.write(helper);
    }

    public void read(ReadObjectFileHelper helper, BindingEnvironment bindings) throws Exception
    {
        m_methodName = helper.readString();
        m_returnType = helper.readType();
        super.read(helper, bindings);
    }

    protected String m_methodName;
    protected Type m_returnType;
}
