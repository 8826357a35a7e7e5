/*
 * Creates a Java object through a public constructor of the class that the instruction's type maps
 * to. The interpreter evaluates the operands, picks a constructor that accepts the values,
 * converts them and calls it reflectively. Both code generators pick the constructor by operand
 * count alone and emit a direct construction with the arguments converted to its parameter types.
 * The instruction's type serves as its result type and its one type parameter, and it is persisted
 * before the operands.
 */
package com.ibm.xylem.instructions;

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
import com.ibm.xylem.utils.XylemError;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.LinkedList;

/**
 * A new object of a Java class, (new-java-object type args...): the type names the class
 * (java.lang.StringBuffer ...); the public constructor that accepts the arguments is called.
 */
public class NewJavaObjectInstruction extends NaryPrimopInstruction
{
    public NewJavaObjectInstruction()
    {
    }

    public NewJavaObjectInstruction(Instruction[] arguments, Type type)
    {
        super(arguments);
        m_type = type;
    }

    private Class javaClass()
    {
        // A type with no Java class fails with XylemError here, during evaluation or code
        // generation, not during typeCheck.
        Class c = JavaMethodInvocationInstruction.javaClass(m_type);
        if (c == null)
            throw new XylemError("ERR_SYSTEM", "no Java class for " + m_type);
        return c;
    }

    private Constructor findConstructor(Object[] values)
    {
        // getConstructors returns only public constructors, in no particular order, so when
        // several fit, which one is chosen is not fixed.
        Constructor[] constructors = javaClass().getConstructors();
        for (int i = 0; i < constructors.length; i++) {
            Class[] parameters = constructors[i].getParameterTypes();
            if (parameters.length != m_parameters.length)
                continue;
            // When values are given, a constructor also needs convertArguments to succeed on them.
            // With null, as both code generators pass, the first constructor with the right
            // parameter count is taken.
            if (values == null || JavaMethodInvocationInstruction.convertArguments(values, parameters) != null)
                return constructors[i];
        }
        throw new XylemError("ERR_SYSTEM", "no public constructor of " + m_parameters.length + " parameters in " + javaClass().getName());
    }

    public Type typeCheck(TypeEnvironment env, BindingEnvironment bindings, LinkedList stack) throws TypeCheckException
    {
        doDefaultTypeCheck(env, bindings, stack);
        // Operands are type-checked on their own; whether any constructor accepts them is found
        // out only when one is looked up.
        typeCheckChildren(env, bindings, stack);
        return setCachedType(m_type);
    }

    public Type getType(TypeEnvironment env, BindingEnvironment bindings)
    {
        return m_type;
    }

    public int getTypeParameterCount()
    {
        return 1;
    }

    public Type getTypeParameter(int index)
    {
        // The index is not consulted, since m_type is the single type parameter that
        // getTypeParameterCount reports.
        return m_type;
    }

    public void setTypeParameter(int index, Type type)
    {
        m_type = type;
    }

    public Instruction cloneWithoutTypeInformation()
    {
        Instruction[] arguments = new Instruction[m_parameters.length];
        for (int i = 0; i < arguments.length; i++)
            arguments[i] = m_parameters[i].cloneWithoutTypeInformation();
        return new NewJavaObjectInstruction(arguments, m_type);
    }

    public Object evaluate(Environment env, Function function, IDebuggerInterceptor debugger, boolean last)
    {
        if (debugger != null)
            debugger.enter(this, env, function);
        Object[] values = new Object[m_parameters.length];
        for (int i = 0; i < values.length; i++)
            values[i] = m_parameters[i].evaluate(env, function, debugger, false);
        // The values are converted twice: once inside findConstructor to test the fit, and again
        // here for the call itself.
        Constructor c = findConstructor(values);
        try {
            return Debugger.leave(debugger, this, env, function,
                                  c.newInstance(JavaMethodInvocationInstruction.convertArguments(values, c.getParameterTypes())));
        } catch (InvocationTargetException e) {
            // An exception thrown by the constructor arrives wrapped in InvocationTargetException,
            // and that inner exception is the one reported. Other reflective failures, such as an
            // abstract class or an argument of the wrong type, are reported as they are.
            throw new XylemError("ERR_SYSTEM", e.getTargetException().toString());
        } catch (Exception e) {
            throw new XylemError("ERR_SYSTEM", e.toString());
        }
    }

    public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper helper, CodeGenerationTracker tracker, String prefix, boolean dataflowRequired)
    {
        Constructor c = findConstructor(null);
        String result = helper.generateNewLocalVariableName(prefix);
        // The construction is assigned to a new local variable of the instruction's type, and that
        // variable's name is returned.
        helper.appendAssignment(result, m_type, "new " + javaClass().getName() + "("
                + JavaMethodInvocationInstruction.sourceArguments(c.getParameterTypes(), m_parameters, 0, helper, tracker) + ")", tracker);
        return result;
    }

    public void generateCode(BCELCodeGenerationHelper helper, CodeGenerationTracker tracker, String targetTupleRef,
                             InstructionHandle target, InstructionListBuilder builder)
    {
        Constructor c = findConstructor(null);
        String className = javaClass().getName();
        builder.appendNew(className);
        // The new reference is duplicated because the constructor call consumes one copy; the
        // other copy remains as the result.
        builder.appendDUP();
        // Arguments are pushed starting at operand 0 and converted to the chosen constructor's
        // parameter types. jvmTypes builds the descriptor from the same parameter types.
        JavaMethodInvocationInstruction.pushArguments(c.getParameterTypes(), m_parameters, 0, helper, tracker, builder);
        builder.appendInvokeConstructor(className, JavaMethodInvocationInstruction.jvmTypes(c.getParameterTypes()));
    }

    public void toString(PrettyPrinter printer, int level)
    {
        printer.printFormOpen(innerToString(), level);
        printer.printToken(m_type.prettyPrint(), level + 1);
        for (int i = 0; i < m_parameters.length; i++)
            m_parameters[i].toString(printer, level + 1);
        printer.printFormClose(level);
    }

    public String innerToString()
    {
        return "new-java-object";
    }

    public boolean equals(Object other)
    {
        return super.equals(other) && m_type.equals(((NewJavaObjectInstruction) other).m_type);
    }

    public void write(WriteObjectFileHelper helper) throws IOException
    {
        // The type is written before the operands, and read restores them in the same order.
        helper.writeType(m_type);
        super.write(helper);
    }

    public void read(ReadObjectFileHelper helper, BindingEnvironment bindings) throws Exception
    {
        m_type = helper.readType();
        super.read(helper, bindings);
    }

    protected Type m_type;
}
