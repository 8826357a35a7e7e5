/*
 * Rounds a number to the nearest whole value as floor(x + 0.5), keeping the operand's type. The
 * same formula appears three times: round() for the interpreter, a Java source expression, and a
 * BCEL instruction sequence. Each handles decimal, double and float values and passes every other
 * type through unchanged.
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
import com.ibm.xylem.types.DoubleType;
import com.ibm.xylem.types.FloatType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.LinkedList;

/**
 * A number rounded to the nearest whole number, halves upwards (2.5 gives 3, -2.5 gives -2),
 * (round x), of the same type; whole-number types are left as they are.
 */
public class RoundInstruction extends UnaryPrimopInstruction
{
    public RoundInstruction()
    {
    }

    public RoundInstruction(Instruction operand)
    {
        super(operand);
    }

    /**
     * checkNumerical rejects non-numeric operands. The result type is exactly the operand's type.
     */
    public Type typeCheck(TypeEnvironment env, BindingEnvironment bindings, LinkedList stack) throws TypeCheckException
    {
        doDefaultTypeCheck(env, bindings, stack);
        Type type = m_operand.typeCheck(env, bindings, stack);
        PrimitiveArithmeticInstruction.checkNumerical(type, env, this, "round");
        return setCachedType(type);
    }

    public Type getType(TypeEnvironment env, BindingEnvironment bindings)
    {
        return m_operand.getType(env, bindings);
    }

    public Instruction cloneWithoutTypeInformation()
    {
        return new RoundInstruction(m_operand.cloneWithoutTypeInformation());
    }

    /**
     * Static exactly when the operand is.
     */
    public boolean isStatic(BindingEnvironment bindings)
    {
        return m_operand.isStatic(bindings);
    }

    /**
     * For example, 2.5 gives floor(3.0) = 3.0, -2.5 gives floor(-2.0) = -2.0, and -2.6 gives
     * floor(-2.1) = -3.0. NaN and infinities are returned as the same object. A float is widened,
     * rounded in double and narrowed back. For a BigDecimal, -2.5 + 0.5 = -2.0, and setScale(0,
     * FLOOR) then yields -2. Values of any other class, such as integers, are returned untouched.
     */
    static Object round(Object v)
    {
        if (v instanceof Double) {
            double d = ((Double) v).doubleValue();
            return Double.isNaN(d) || Double.isInfinite(d) ? v : Double.valueOf(Math.floor(d + 0.5d));
        }
        if (v instanceof Float) {
            float f = ((Float) v).floatValue();
            return Float.isNaN(f) || Float.isInfinite(f) ? v : Float.valueOf((float) Math.floor(f + 0.5d));
        }
        if (v instanceof BigDecimal)
            return ((BigDecimal) v).add(new BigDecimal("0.5")).setScale(0, RoundingMode.FLOOR);
        return v;
    }

    public Object evaluate(Environment env, Function function, IDebuggerInterceptor debugger, boolean last)
    {
        if (debugger != null)
            debugger.enter(this, env, function);
        return Debugger.leave(debugger, this, env, function, round(m_operand.evaluate(env, function, debugger, false)));
    }

    /**
     * The operand text is wrapped in parentheses so that its own operators cannot bind with the
     * appended `+ 0.5d` or `.add`. Whole-number types return the operand text unchanged.
     */
    public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper helper, CodeGenerationTracker tracker, String prefix, boolean dataflowRequired)
    {
        Type type = tracker.resolveType(m_operand);
        String value = tracker.generateConventionally(m_operand, helper);
        if (type instanceof DecimalType)
            return "(" + value + ").add(new java.math.BigDecimal(\"0.5\")).setScale(0, java.math.RoundingMode.FLOOR)";
        if (type instanceof DoubleType)
            return "java.lang.Math.floor((" + value + ") + 0.5d)";
        if (type instanceof FloatType)
            return "((float) java.lang.Math.floor((" + value + ") + 0.5d))";
        return value;
    }

    /**
     * The operand's value is on the stack first. For a decimal, the constructor call leaves the
     * half beside it, add leaves the sum, and pushing 0 and RoundingMode.FLOOR supplies setScale's
     * arguments. A float is widened with F2D, rounded as a double and narrowed with D2F. For any
     * other type nothing is appended, so the operand's value is the result.
     */
    public void generateCode(BCELCodeGenerationHelper helper, CodeGenerationTracker tracker, String targetTupleRef,
                             InstructionHandle target, InstructionListBuilder builder)
    {
        Type type = tracker.resolveType(m_operand);
        tracker.generateConventionally(m_operand, helper, null, builder);
        org.apache.bcel.generic.Type d = org.apache.bcel.generic.Type.DOUBLE;
        if (type instanceof DecimalType) {
            builder.appendNew("java.math.BigDecimal");
            builder.appendDUP();
            builder.appendConstant("0.5");
            builder.appendInvokeConstructor("java.math.BigDecimal", org.apache.bcel.generic.Type.STRING);
            builder.appendInvokeMethod("java.math.BigDecimal", "add", DecimalType.s_bcelType, DecimalType.s_bcelType);
            builder.appendConstant(0);
            builder.append(builder.getClassGenerationHelper().m_if.createGetStatic("java.math.RoundingMode", "FLOOR",
                    new org.apache.bcel.generic.ObjectType("java.math.RoundingMode")));
            builder.appendInvokeMethod("java.math.BigDecimal", "setScale", DecimalType.s_bcelType,
                    org.apache.bcel.generic.Type.INT, new org.apache.bcel.generic.ObjectType("java.math.RoundingMode"));
        } else if (type instanceof DoubleType || type instanceof FloatType) {
            if (type instanceof FloatType)
                builder.append(org.apache.bcel.generic.InstructionConstants.F2D);
            builder.appendConstant(0.5d);
            builder.append(org.apache.bcel.generic.InstructionConstants.DADD);
            builder.appendInvokeStatic("java.lang.Math", "floor", d, new org.apache.bcel.generic.Type[] {d});
            if (type instanceof FloatType)
                builder.append(org.apache.bcel.generic.InstructionConstants.D2F);
        }
    }

    public String innerToString()
    {
        return "round";
    }
}
