/*
 * Holds a constant value with its type and produces it in three ways: the interpreter returns the
 * stored object, the source generator prints it as a Java expression, and the bytecode generator
 * pushes it. The bytecode generator builds BigInteger and BigDecimal values from their text.
 * innerToString prints the Xylem text of the same value, and escape handles quoting for strings
 * and characters. A null value is a typed null whose source form comes from its type. The type is
 * the one type parameter, and type then value are what is persisted.
 */
package com.ibm.xylem.instructions;

import org.apache.bcel.generic.InstructionConstants;
import org.apache.bcel.generic.InstructionHandle;
import org.apache.bcel.generic.PUSH;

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
import com.ibm.xylem.types.BooleanType;
import com.ibm.xylem.types.CharType;
import com.ibm.xylem.types.IntType;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.LinkedList;

/**
 * A constant of a given type: a number, a character, a boolean, a Java string, a big number or
 * a typed null. In Xylem text: 42, 42L, 4.2, 4.2F, 42B, 42S, 'c', true, false,
 * "a Java string" (only where a Java string is expected), (big-integer 42),
 * (big-decimal 4.2) and (java-null type).
 */
public class LiteralInstruction extends Instruction
{
    /**
     * A value known while optimizing: a literal's value, or the values of a stream of literals.
     */
    public static class KnownValue
    {
        public KnownValue(Object value)
        {
            // Any object can be held, null included, in which case toString gives the text null.
            m_value = value;
        }

        public Object getValue()
        {
            return m_value;
        }

        public String toString()
        {
            return String.valueOf(m_value);
        }

        private final Object m_value;
    }

    public LiteralInstruction()
    {
    }

    public LiteralInstruction(Type type, Object value)
    {
        // A null value makes a typed null; nullLiteral builds one.
        m_type = type;
        m_value = value;
    }

    public static LiteralInstruction nullLiteral(Type type)
    {
        return new LiteralInstruction(type, null);
    }

    public static LiteralInstruction charLiteral(char c)
    {
        return new LiteralInstruction(CharType.s_charType, Character.valueOf(c));
    }

    public static LiteralInstruction integerLiteral(int i)
    {
        return new LiteralInstruction(IntType.s_intType, Integer.valueOf(i));
    }

    public static LiteralInstruction booleanTrueLiteral()
    {
        return new LiteralInstruction(BooleanType.s_booleanType, Boolean.TRUE);
    }

    public static LiteralInstruction booleanFalseLiteral()
    {
        return new LiteralInstruction(BooleanType.s_booleanType, Boolean.FALSE);
    }

    public Object getValue()
    {
        return m_value;
    }

    public Type getType()
    {
        return m_type;
    }

    public Type getType(TypeEnvironment typeEnvironment, BindingEnvironment bindingEnvironment)
    {
        return m_type;
    }

    public Type typeCheck(TypeEnvironment typeEnvironment, BindingEnvironment bindingEnvironment, LinkedList stack)
        throws TypeCheckException
    {
        doDefaultTypeCheck(typeEnvironment, bindingEnvironment, stack);
        return setCachedType(m_type);
    }

    public int getTypeParameterCount()
    {
        return 1;
    }

    public Type getTypeParameter(int index)
    {
        return m_type;
    }

    public void setTypeParameter(int index, Type type)
    {
        m_type = type;
    }

    public boolean isStatic(BindingEnvironment bindingEnvironment)
    {
        // A literal needs no environment for its value to be known.
        return true;
    }

    public Instruction cloneWithoutTypeInformation()
    {
        // The clone shares the value object rather than copying it.
        return new LiteralInstruction(m_type, m_value);
    }

    public Object evaluate(Environment environment, Function function, IDebuggerInterceptor debugger, boolean last)
    {
        if (debugger != null)
            debugger.enter(this, environment, function);
        return Debugger.leave(debugger, this, environment, function, m_value);
    }

    // ---- code generation

    /**
     * The value as an expression of the generated source.
     */
    public String generateValue(DataFlowCodeGenerationHelper helper)
    {
        Object v = m_value;
        if (v == null)
            return m_type.generateNullValue(helper);
        if (v instanceof Character)
            return "'" + escapeChar(((Character) v).charValue(), '\'') + "'";
        if (v instanceof String)
            return helper.generateStringConstant((String) v);
        if (v instanceof Long)
            return v + "L";
        if (v instanceof Float) {
            float f = ((Float) v).floatValue();
            // NaN and the infinities have no literal form in Java, so they become constant fields;
            // other floats get an F suffix, so 4.2 becomes 4.2F.
            if (Float.isNaN(f))
                return "Float.NaN";
            if (Float.isInfinite(f))
                return f > 0 ? "Float.POSITIVE_INFINITY" : "Float.NEGATIVE_INFINITY";
            return v + "F";
        }
        if (v instanceof Double) {
            double d = ((Double) v).doubleValue();
            if (Double.isNaN(d))
                return "Double.NaN";
            if (Double.isInfinite(d))
                return d > 0 ? "Double.POSITIVE_INFINITY" : "Double.NEGATIVE_INFINITY";
            return v + "D";
        }
        // Java has no suffix for byte or short literals, so the value is cast, for example ((byte)
        // 42).
        if (v instanceof Byte)
            return "((byte) " + v + ")";
        if (v instanceof Short)
            return "((short) " + v + ")";
        // Big numbers are built in the generated source by passing their toString text to the
        // constructor.
        if (v instanceof BigInteger)
            return "new java.math.BigInteger(\"" + v + "\")";
        if (v instanceof BigDecimal)
            return "new java.math.BigDecimal(\"" + v + "\")";
        // Integers and booleans print as Java literals unchanged, for example 42 and true.
        return String.valueOf(v);
    }

    public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper helper, CodeGenerationTracker tracker,
                                              String prefix, boolean dataflowRequired)
    {
        return generateValue(helper);
    }

    public void generateCode(BCELCodeGenerationHelper helper, CodeGenerationTracker tracker, String targetTupleRef,
                             InstructionHandle target, InstructionListBuilder builder)
    {
        Object v = m_value;
        if (v == null) {
            // A null pushes the same instruction whatever m_type is.
            builder.appendNull();
        } else if (v instanceof BigInteger || v instanceof BigDecimal) {
            String className = v.getClass().getName();
            builder.appendNew(className);
            // The DUP keeps a copy of the new reference, because the constructor call consumes
            // one. The string argument is then pushed and the String constructor runs, leaving the
            // built object as the value.
            builder.appendDUP();
            builder.appendConstant(v.toString());
            builder.appendInvokeConstructor(className, org.apache.bcel.generic.Type.STRING);
        } else if (v instanceof Number || v instanceof Character || v instanceof Boolean || v instanceof String) {
            PUSH push;
            // PUSH picks the shortest fitting instruction, or a constant pool entry in m_cpg, for
            // the value.
            if (v instanceof Number)
                push = new PUSH(builder.getClassGenerationHelper().m_cpg, (Number) v);
            else if (v instanceof Character)
                push = new PUSH(builder.getClassGenerationHelper().m_cpg, (Character) v);
            else if (v instanceof Boolean)
                push = new PUSH(builder.getClassGenerationHelper().m_cpg, (Boolean) v);
            else
                push = new PUSH(builder.getClassGenerationHelper().m_cpg, (String) v);
            builder.getInstructionList().append(push);
        } else {
            // A value of any other class has no bytecode form and stops generation.
            throw new com.ibm.xylem.utils.XylemError("ERR_SYSTEM", "no byte code for the literal " + this);
        }
    }

    // ---- text

    /**
     * The text with the characters that Xylem and Java strings escape (quote, backslash,
     * control and non-ASCII characters) escaped.
     */
    public static String escape(String s)
    {
        StringBuffer sb = new StringBuffer();
        // Each character is escaped with the double quote as the quote, so single quotes pass
        // through unchanged.
        for (int i = 0; i < s.length(); i++)
            sb.append(escapeChar(s.charAt(i), '"'));
        return sb.toString();
    }

    private static String escapeChar(char c, char quote)
    {
        switch (c) {
            case '\\': return "\\\\";
            case '\n': return "\\n";
            case '\r': return "\\r";
            case '\t': return "\\t";
            default:
                // Only the quote in use is escaped; the other quote character passes through.
                if (c == quote)
                    return "\\" + c;
                // Other control characters and everything above 0x7e, DEL included, become a
                // backslash-u escape of four hex digits padded with zeros: 0xe9 gives hex e9,
                // padded to 00e9.
                if (c < 0x20 || c > 0x7e) {
                    String hex = Integer.toHexString(c);
                    return "\\u" + "0000".substring(hex.length()) + hex;
                }
                return String.valueOf(c);
        }
    }

    public String innerToString()
    {
        Object v = m_value;
        if (v == null)
            return "(java-null " + (m_type == null ? "?" : m_type.prettyPrint()) + ")";
        if (v instanceof Character)
            return "'" + escapeChar(((Character) v).charValue(), '\'') + "'";
        if (v instanceof String)
            return "\"" + escape((String) v) + "\"";
        if (v instanceof Long)
            return v + "L";
        if (v instanceof Float)
            return v + "F";
        if (v instanceof Byte)
            return v + "B";
        if (v instanceof Short)
            return v + "S";
        if (v instanceof BigInteger)
            return "(big-integer " + v + ")";
        // toPlainString avoids exponent notation; for example, a value of 1E+3 prints as 1000.
        if (v instanceof BigDecimal)
            return "(big-decimal " + ((BigDecimal) v).toPlainString() + ")";
        // Integers, doubles and booleans print unchanged, for example 42, 4.2 and true, which are
        // the Xylem forms without a suffix.
        return String.valueOf(v);
    }

    public void toString(PrettyPrinter printer, int level)
    {
        printer.printToken(innerToString(), level);
    }

    public boolean equals(Object other)
    {
        if (!(other instanceof LiteralInstruction))
            return false;
        LiteralInstruction o = (LiteralInstruction) other;
        // Both value and type must match, so an int 1 and a long 1 differ through their value
        // classes.
        return (m_value == null ? o.m_value == null : m_value.equals(o.m_value))
               && (m_type == null ? o.m_type == null : m_type.equals(o.m_type));
    }

    public int hashCode()
    {
        // Only the value is hashed; equal literals have equal values, so this agrees with equals.
        return m_value == null ? 0 : m_value.hashCode();
    }

    // ---- persistence

    public void write(WriteObjectFileHelper helper) throws IOException
    {
        // Type then value; read restores them in the same order.
        helper.writeType(m_type);
        helper.writeObject(m_value);
    }

    public void read(ReadObjectFileHelper helper, BindingEnvironment bindingEnvironment) throws Exception
    {
        m_type = helper.readType();
        m_value = helper.readObject();
    }

    protected Type m_type;
    protected Object m_value;
}
