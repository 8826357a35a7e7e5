/*
 * Computes the absolute value of its single operand in three ways: at interpretation time through
 * abs on the boxed value, as Java source text, and as JVM bytecode. Both generators resolve the
 * operand's type from the tracker. They use BigDecimal.abs for decimal types and Math.abs
 * otherwise, narrowing short and byte results back to their type. Type checking accepts only
 * numerical operands and gives the operand's own type as the result, which getType repeats without
 * checking.
 */
package com.ibm.xylem.instructions;

import org.apache.bcel.generic.InstructionHandle;

import com.ibm.xylem.BindingEnvironment;
import com.ibm.xylem.Function;
import com.ibm.xylem.IDebuggerInterceptor;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.Type;
import com.ibm.xylem.TypeCheckException;
import com.ibm.xylem.TypeEnvironment;
import com.ibm.xylem.codegen.CodeGenerationTracker;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;
import com.ibm.xylem.interpreter.Debugger;
import com.ibm.xylem.interpreter.Environment;
import com.ibm.xylem.types.DecimalType;

import java.math.BigDecimal;
import java.util.LinkedList;

/**
 * The absolute value of a number, (abs x), of the same type.
 */
public class AbsoluteValueInstruction extends UnaryPrimopInstruction
{
    public AbsoluteValueInstruction()
    {
    }

    public AbsoluteValueInstruction(Instruction operand)
    {
        super(operand);
    }

    public Type typeCheck(TypeEnvironment env, BindingEnvironment bindings, LinkedList stack) throws TypeCheckException
    {
        doDefaultTypeCheck(env, bindings, stack);
        Type type = m_operand.typeCheck(env, bindings, stack);
        // Rejects non-numeric operand types; "abs" is the operation name passed along with the
        // check.
        PrimitiveArithmeticInstruction.checkNumerical(type, env, this, "abs");
        return setCachedType(type);
    }

    public Type getType(TypeEnvironment env, BindingEnvironment bindings)
    {
        return m_operand.getType(env, bindings);
    }

    public Instruction cloneWithoutTypeInformation()
    {
        return new AbsoluteValueInstruction(m_operand.cloneWithoutTypeInformation());
    }

    /**
     * Only as static as the operand, since abs adds no dependency of its own.
     */
    public boolean isStatic(BindingEnvironment bindings)
    {
        return m_operand.isStatic(bindings);
    }

    /**
     * Dispatches on the runtime class of the boxed value. Short and byte go through the int
     * overload of Math.abs and are cast back, so the boxed class is kept: Short -5 gives Short 5.
     * A value of any other class is returned as is.
     */
    static Object abs(Object v)
    {
        if (v instanceof Integer) return Integer.valueOf(Math.abs(((Integer) v).intValue()));
        if (v instanceof Long) return Long.valueOf(Math.abs(((Long) v).longValue()));
        if (v instanceof Double) return Double.valueOf(Math.abs(((Double) v).doubleValue()));
        if (v instanceof Float) return Float.valueOf(Math.abs(((Float) v).floatValue()));
        if (v instanceof Short) return Short.valueOf((short) Math.abs(((Short) v).shortValue()));
        if (v instanceof Byte) return Byte.valueOf((byte) Math.abs(((Byte) v).byteValue()));
        if (v instanceof BigDecimal) return ((BigDecimal) v).abs();
        return v;
    }

    public Object evaluate(Environment env, Function function, IDebuggerInterceptor debugger, boolean last)
    {
        if (debugger != null)
            debugger.enter(this, env, function);
        // The operand is evaluated with last set to false; the result of abs is handed to
        // Debugger.leave, which returns the value given back to the caller.
        return Debugger.leave(debugger, this, env, function, abs(m_operand.evaluate(env, function, debugger, false)));
    }

    public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper helper, CodeGenerationTracker tracker, String prefix, boolean dataflowRequired)
    {
        Type type = tracker.resolveType(m_operand);
        String value = tracker.generateConventionally(m_operand, helper);
        if (type instanceof DecimalType)
            return "(" + value + ").abs()";
        // The cast restores the operand's implementation type, since Math.abs on a short or byte
        // value returns int.
        return "((" + type.getImplementationName(helper) + ") java.lang.Math.abs(" + value + "))";
    }

    public void generateCode(BCELCodeGenerationHelper helper, CodeGenerationTracker tracker, String targetTupleRef,
                             InstructionHandle target, InstructionListBuilder builder)
    {
        Type type = tracker.resolveType(m_operand);
        // Leaves the operand's value on the stack, where the call below takes it.
        tracker.generateConventionally(m_operand, helper, null, builder);
        org.apache.bcel.generic.Type implType = type.getImplementationType(helper);
        if (type instanceof DecimalType) {
            // BigDecimal.abs is invoked virtually on the operand, returning a value of the same
            // implementation type.
            builder.appendInvokeMethod("java.math.BigDecimal", "abs", implType);
            return;
        }
        // Math.abs has int, long, float and double overloads. Long and double take two slots and
        // float is kept, while everything narrower goes through int. A short, for example, is
        // passed to abs(int).
        org.apache.bcel.generic.Type mathType = implType.getSize() == 2 || implType == org.apache.bcel.generic.Type.FLOAT
                ? implType : org.apache.bcel.generic.Type.INT;
        builder.appendInvokeStatic("java.lang.Math", "abs", mathType, new org.apache.bcel.generic.Type[] {mathType});
        // Narrows the int result of abs(int) back to the operand's type, as the source generator's
        // cast does.
        if (implType == org.apache.bcel.generic.Type.SHORT)
            builder.append(org.apache.bcel.generic.InstructionConstants.I2S);
        else if (implType == org.apache.bcel.generic.Type.BYTE)
            builder.append(org.apache.bcel.generic.InstructionConstants.I2B);
    }

    public String innerToString()
    {
        return "abs";
    }
}
