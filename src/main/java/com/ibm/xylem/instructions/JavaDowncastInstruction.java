/*
 * Casts the value of one operand to a fixed target type, in three forms that must agree. The
 * interpreter converts boxed numbers and characters by Java's primitive conversion rules, or
 * checks a Java object against its class. The source generator wraps the operand in a Java cast
 * expression, and the bytecode generator appends a checkcast or a primitive conversion. The target
 * type is kept in m_type, exposed as the single type parameter, and written before the operand
 * data.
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
import com.ibm.xylem.types.ByteType;
import com.ibm.xylem.types.CharType;
import com.ibm.xylem.types.DoubleType;
import com.ibm.xylem.types.FloatType;
import com.ibm.xylem.types.IntType;
import com.ibm.xylem.types.JavaObjectType;
import com.ibm.xylem.types.LongType;
import com.ibm.xylem.types.ShortType;

import java.io.IOException;
import java.util.LinkedList;

/**
 * A cast, (java-downcast type e) or (primitive-cast type e): to a Java class, the value is
 * checked to be an instance of it; to a primitive numerical type, the number (or character) is
 * converted as Java's casts do.
 */
public class JavaDowncastInstruction extends UnaryPrimopInstruction
{
    public JavaDowncastInstruction()
    {
    }

    /**
     * The operand is kept by the superclass; type is the target and becomes the result type as
     * given.
     */
    public JavaDowncastInstruction(Instruction operand, Type type)
    {
        super(operand);
        m_type = type;
    }

    public Type typeCheck(TypeEnvironment env, BindingEnvironment bindings, LinkedList stack) throws TypeCheckException
    {
        doDefaultTypeCheck(env, bindings, stack);
        // The operand is checked for its own sake, but the result is m_type whatever the operand's
        // type is.
        m_operand.typeCheck(env, bindings, stack);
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

    /**
     * The index is ignored: the one type parameter is the target type.
     */
    public Type getTypeParameter(int index)
    {
        return m_type;
    }

    public void setTypeParameter(int index, Type type)
    {
        m_type = type;
    }

    public Instruction cloneWithoutTypeInformation()
    {
        return new JavaDowncastInstruction(m_operand.cloneWithoutTypeInformation(), m_type);
    }

    public boolean isStatic(BindingEnvironment bindings)
    {
        return m_operand.isStatic(bindings);
    }

    /**
     * The value cast to the type.
     */
    static Object cast(Object value, Type type)
    {
        // Numbers and characters are first turned into both a long and a double, so each branch
        // below can take the source that Java's own cast would use.
        if (value instanceof Number || value instanceof Character) {
            long l;
            double d;
            if (value instanceof Character) {
                // A character converts by its code value; for example, 'A' gives 65 for every
                // numeric target.
                l = ((Character) value).charValue();
                d = l;
            } else {
                l = ((Number) value).longValue();
                d = ((Number) value).doubleValue();
            }
            // Floating values convert from d so that they saturate as Java does: a Double of 3e10
            // gives Integer.MAX_VALUE (2147483647), where going through its long value would wrap.
            // Other numbers convert from l.
            if (type instanceof IntType) return Integer.valueOf(value instanceof Double || value instanceof Float ? (int) d : (int) l);
            if (type instanceof LongType) return Long.valueOf(value instanceof Double || value instanceof Float ? (long) d : l);
            if (type instanceof DoubleType) return Double.valueOf(value instanceof Double || value instanceof Float ? d : (double) l);
            if (type instanceof FloatType) return Float.valueOf((float) d);
            // Narrow targets cast the integer again and keep only the low bits: Long 300 as a byte
            // gives 44, and a Double of -1.5 as a char gives (int) -1, then the char 0xFFFF.
            if (type instanceof ShortType) return Short.valueOf((short) (value instanceof Double || value instanceof Float ? (int) d : l));
            if (type instanceof ByteType) return Byte.valueOf((byte) (value instanceof Double || value instanceof Float ? (int) d : l));
            if (type instanceof CharType) return Character.valueOf((char) (value instanceof Double || value instanceof Float ? (int) d : l));
        }
        // A Java class target checks the value with Class.cast, which throws ClassCastException
        // when the value is not an instance. Numbers with a class target also reach this point.
        if (type instanceof JavaObjectType && value != null) {
            Class c = JavaMethodInvocationInstruction.javaClass(type);
            if (c != null)
                return c.cast(value);
        }
        // A null, a target whose Java class is unknown, and any other case are returned unchanged.
        return value;
    }

    public Object evaluate(Environment env, Function function, IDebuggerInterceptor debugger, boolean last)
    {
        if (debugger != null)
            debugger.enter(this, env, function);
        return Debugger.leave(debugger, this, env, function, cast(m_operand.evaluate(env, function, debugger, false), m_type));
    }

    public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper helper, CodeGenerationTracker tracker, String prefix, boolean dataflowRequired)
    {
        // Both the cast and the operand are parenthesized so that the expression binds the same
        // wherever it is placed, and Java's cast then does the conversion or the check.
        return "((" + m_type.getImplementationName(helper) + ") (" + tracker.generateConventionally(m_operand, helper) + "))";
    }

    public void generateCode(BCELCodeGenerationHelper helper, CodeGenerationTracker tracker, String targetTupleRef,
                             InstructionHandle target, InstructionListBuilder builder)
    {
        // Both sides are compared as JVM types; when they are equal, for example int to int, only
        // the operand's code is emitted.
        org.apache.bcel.generic.Type from = tracker.resolveType(m_operand).getImplementationType(helper);
        org.apache.bcel.generic.Type to = m_type.getImplementationType(helper);
        tracker.generateConventionally(m_operand, helper, null, builder);
        if (from.equals(to))
            return;
        // A reference target gets a checkcast. A primitive target gets the conversion that BCEL
        // picks for the pair, for example D2I for double to int.
        if (to instanceof org.apache.bcel.generic.ReferenceType)
            builder.append(builder.getClassGenerationHelper().m_if.createCheckCast((org.apache.bcel.generic.ReferenceType) to));
        else
            builder.append(builder.getClassGenerationHelper().m_if.createCast(from, to));
    }

    public void toString(PrettyPrinter printer, int level)
    {
        printer.printFormOpen(innerToString(), level);
        printer.printToken(m_type.prettyPrint(), level + 1);
        m_operand.toString(printer, level + 1);
        printer.printFormClose(level);
    }

    public String innerToString()
    {
        return "java-downcast";
    }

    public boolean equals(Object other)
    {
        // The cast of other runs only when super.equals is true, because && short-circuits. The
        // target types must be equal as well.
        return super.equals(other) && m_type.equals(((JavaDowncastInstruction) other).m_type);
    }

    public void write(WriteObjectFileHelper helper) throws IOException
    {
        // The type is written before the operand data, and read must take them back in that order.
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
