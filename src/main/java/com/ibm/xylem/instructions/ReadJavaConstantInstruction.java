/*
 * Reads a public static Java field: the interpreter reads it through reflection, and the code
 * generators emit either the source text `Class.name` or a getstatic instruction. className()
 * takes the class name from the operand's literal form, and field() resolves it through
 * ReadJavaFieldInstruction.field. Type checking, evaluation and bytecode generation all go through
 * field(). The operand is never evaluated or type checked, because it only names the class. The
 * result type is the field's Java type mapped by JavaMethodInvocationInstruction.xylemType.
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
import java.lang.reflect.Field;
import java.util.LinkedList;

/**
 * A public static field of a Java class, (read-java-constant java.lang.Integer MAX_VALUE). The
 * class is named by the first operand: a name (not a variable), a Java string or a stream of
 * characters literal.
 */
public class ReadJavaConstantInstruction extends UnaryPrimopInstruction
{
    public ReadJavaConstantInstruction()
    {
    }

    public ReadJavaConstantInstruction(Instruction javaClass, String constantName)
    {
        super(javaClass);
        m_constantName = constantName;
    }

    /**
     * Accepts three operand forms: an identifier (its variable name), a literal (its value as a
     * string) or a stream held as a string. Any other operand, including a stream not stored as a
     * string, raises XylemError.
     */
    private String className()
    {
        if (m_operand instanceof IdentifierInstruction)
            return String.valueOf(((IdentifierInstruction) m_operand).getVariable());
        if (m_operand instanceof LiteralInstruction)
            return String.valueOf(((LiteralInstruction) m_operand).getValue());
        if (m_operand instanceof StreamInstruction && ((StreamInstruction) m_operand).isStoredAsString())
            return ((StreamInstruction) m_operand).getStringContent();
        throw new XylemError("ERR_SYSTEM", "no class name in " + this);
    }

    /**
     * Looks the class up with Class.forName on every call, with no caching. An unknown class
     * becomes XylemError here, and a missing public field becomes XylemError inside
     * ReadJavaFieldInstruction.field.
     */
    private Field field()
    {
        try {
            return ReadJavaFieldInstruction.field(Class.forName(className()), m_constantName);
        } catch (ClassNotFoundException e) {
            throw new XylemError("ERR_SYSTEM", "unknown Java class " + className());
        }
    }

    public int getChildInstructionCount()
    {
        // the class name is no expression to check or evaluate
        return 0;
    }

    /**
     * Only the default check runs. The type comes from the field itself, so a missing class or
     * field fails during type checking rather than at run time.
     */
    public Type typeCheck(TypeEnvironment env, BindingEnvironment bindings, LinkedList stack) throws TypeCheckException
    {
        doDefaultTypeCheck(env, bindings, stack);
        return setCachedType(JavaMethodInvocationInstruction.xylemType(field().getType()));
    }

    public Type getType(TypeEnvironment env, BindingEnvironment bindings)
    {
        return JavaMethodInvocationInstruction.xylemType(field().getType());
    }

    /**
     * Returns true whatever the operand is, since the value is read from a class rather than from
     * any bound variable.
     */
    public boolean isStatic(BindingEnvironment bindings)
    {
        return true;
    }

    public Instruction cloneWithoutTypeInformation()
    {
        return new ReadJavaConstantInstruction(m_operand.cloneWithoutTypeInformation(), m_constantName);
    }

    /**
     * A null receiver is what Field.get takes for a static field. A reflective access failure is
     * rethrown as XylemError with the exception's text.
     */
    public Object evaluate(Environment env, Function function, IDebuggerInterceptor debugger, boolean last)
    {
        if (debugger != null)
            debugger.enter(this, env, function);
        try {
            return Debugger.leave(debugger, this, env, function, field().get(null));
        } catch (IllegalAccessException e) {
            throw new XylemError("ERR_SYSTEM", e.toString());
        }
    }

    /**
     * For example, class java.lang.Integer and name MAX_VALUE give the source text
     * `java.lang.Integer.MAX_VALUE`.
     */
    public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper helper, CodeGenerationTracker tracker, String prefix, boolean dataflowRequired)
    {
        return className() + "." + m_constantName;
    }

    /**
     * The JVM type of the getstatic comes from the field's Java class; for Integer.MAX_VALUE, int
     * maps to BCEL's INT.
     */
    public void generateCode(BCELCodeGenerationHelper helper, CodeGenerationTracker tracker, String targetTupleRef,
                             InstructionHandle target, InstructionListBuilder builder)
    {
        builder.append(builder.getClassGenerationHelper().m_if.createGetStatic(className(), m_constantName,
                org.apache.bcel.generic.Type.getType(field().getType())));
    }

    public void toString(PrettyPrinter printer, int level)
    {
        printer.printFormOpen(innerToString(), level);
        m_operand.toString(printer, level + 1);
        printer.printIdentifier(m_constantName, level + 1);
        printer.printFormClose(level);
    }

    public String innerToString()
    {
        return "read-java-constant";
    }

    /**
     * Compares resolved class names and not operand instructions. An identifier java.lang.Integer
     * and the literal "java.lang.Integer" with the same field name are therefore equal.
     */
    public boolean equals(Object other)
    {
        return other instanceof ReadJavaConstantInstruction && className().equals(((ReadJavaConstantInstruction) other).className())
               && m_constantName.equals(((ReadJavaConstantInstruction) other).m_constantName);
    }

    /**
     * Uses only the field name, which keeps it consistent with equals, since equal instances share
     * that name.
     */
    public int hashCode()
    {
        return m_constantName.hashCode();
    }

    /**
     * Writes the name before the operand, and read takes them back in that order.
     */
    public void write(WriteObjectFileHelper helper) throws IOException
    {
        helper.writeString(m_constantName);
        helper.writeInstruction(m_operand);
    }

    public void read(ReadObjectFileHelper helper, BindingEnvironment bindings) throws Exception
    {
        m_constantName = helper.readString();
        m_operand = helper.readInstruction(bindings);
    }

    /**
     * Name of the static field to read.
     */
    protected String m_constantName;
}
