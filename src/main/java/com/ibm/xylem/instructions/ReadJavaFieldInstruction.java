/*
 * Reads a public field of an object value. The Java class is found differently at each stage: type
 * checking uses the operand's resolved type, the interpreter uses the runtime class of the
 * evaluated object, and bytecode generation uses JavaMethodInvocationInstruction.staticClass. The
 * static field(Class, String) helper does the reflective lookup for this class and for
 * ReadJavaConstantInstruction.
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
import com.ibm.xylem.types.TypeVariable;
import com.ibm.xylem.utils.XylemError;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.LinkedList;

/**
 * A public field of a Java object, (read-java-field object name). Its type is the field's
 * when the object's class is known while type checking, else it is inferred from the use.
 */
public class ReadJavaFieldInstruction extends UnaryPrimopInstruction
{
    public ReadJavaFieldInstruction()
    {
    }

    public ReadJavaFieldInstruction(Instruction object, String fieldName)
    {
        super(object);
        m_fieldName = fieldName;
    }

    /**
     * Class.getField finds only public fields, including inherited ones. NoSuchFieldException
     * becomes XylemError naming the field and the class.
     */
    static Field field(Class c, String name)
    {
        try {
            return c.getField(name);
        } catch (NoSuchFieldException e) {
            throw new XylemError("ERR_SYSTEM", "no public field " + name + " in " + c.getName());
        }
    }

    /**
     * When the class is known and is not Object, the field's Java type becomes the result, and a
     * missing field fails here. Otherwise a fresh type variable is returned, to be fixed later by
     * unification with the result's uses.
     */
    public Type typeCheck(TypeEnvironment env, BindingEnvironment bindings, LinkedList stack) throws TypeCheckException
    {
        doDefaultTypeCheck(env, bindings, stack);
        Type objectType = m_operand.typeCheck(env, bindings, stack);
        Class c = JavaMethodInvocationInstruction.javaClass(objectType.resolveTypeAsMuchAsPossible(env, new HashSet()));
        if (c != null && c != Object.class)
            return setCachedType(JavaMethodInvocationInstruction.xylemType(field(c, m_fieldName).getType()));
        return setCachedType(new TypeVariable());
    }

    /**
     * Returns only what typeCheck cached, so it needs typeCheck to have run first.
     */
    public Type getType(TypeEnvironment env, BindingEnvironment bindings)
    {
        return getCachedType();
    }

    public Instruction cloneWithoutTypeInformation()
    {
        return new ReadJavaFieldInstruction(m_operand.cloneWithoutTypeInformation(), m_fieldName);
    }

    /**
     * The object is evaluated before the lookup, and the field is found on its runtime class
     * rather than its static type, so a subclass's public field can be read.
     */
    public Object evaluate(Environment env, Function function, IDebuggerInterceptor debugger, boolean last)
    {
        if (debugger != null)
            debugger.enter(this, env, function);
        Object object = m_operand.evaluate(env, function, debugger, false);
        try {
            return Debugger.leave(debugger, this, env, function, field(object.getClass(), m_fieldName).get(object));
        } catch (IllegalAccessException e) {
            throw new XylemError("ERR_SYSTEM", e.toString());
        }
    }

    /**
     * For example, an operand generating `o` and field name x give `o.x`.
     */
    public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper helper, CodeGenerationTracker tracker, String prefix, boolean dataflowRequired)
    {
        return tracker.generateConventionally(m_operand, helper) + "." + m_fieldName;
    }

    /**
     * The field is resolved before any code is emitted, so a missing field fails before the
     * builder changes. The operand's code then pushes the object reference, which getfield
     * consumes, typed with the field's declared Java type.
     */
    public void generateCode(BCELCodeGenerationHelper helper, CodeGenerationTracker tracker, String targetTupleRef,
                             InstructionHandle target, InstructionListBuilder builder)
    {
        Class c = JavaMethodInvocationInstruction.staticClass(m_operand, tracker);
        Field f = field(c, m_fieldName);
        tracker.generateConventionally(m_operand, helper, null, builder);
        builder.appendGetField(c.getName(), m_fieldName, org.apache.bcel.generic.Type.getType(f.getType()));
    }

    public void toString(PrettyPrinter printer, int level)
    {
        printer.printFormOpen(innerToString(), level);
        m_operand.toString(printer, level + 1);
        printer.printIdentifier(m_fieldName, level + 1);
        printer.printFormClose(level);
    }

    public String innerToString()
    {
        return "read-java-field";
    }

    /**
     * Adds the field name comparison to the operand comparison done by the superclass.
     */
    public boolean equals(Object other)
    {
        return super.equals(other) && m_fieldName.equals(((ReadJavaFieldInstruction) other).m_fieldName);
    }

    /**
     * Writes the field name before the superclass's data, and read takes them back in that same
     * order.
     */
    public void write(WriteObjectFileHelper helper) throws IOException
    {
        helper.writeString(m_fieldName);
        super.write(helper);
    }

    public void read(ReadObjectFileHelper helper, BindingEnvironment bindings) throws Exception
    {
        m_fieldName = helper.readString();
        super.read(helper, bindings);
    }

    protected String m_fieldName;
}
