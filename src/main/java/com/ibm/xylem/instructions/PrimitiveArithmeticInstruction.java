/*
 * Applies one binary numeric or bitwise operator, identified by the int code m_operation, to two
 * operands whose types typeCheck unifies into one numerical type. The meaning of each operator
 * lives in the operand type's INumericalType. The interpreter picks that type from the runtime
 * class of the left value, and both code generators pick it from the resolved type of the left
 * operand; each then hands over the operation code. m_operation takes part in equals and hashCode
 * and in the serialized form, where it comes before the operands.
 */
package com.ibm.xylem.instructions;

import org.apache.bcel.generic.InstructionHandle;

import com.ibm.xylem.BindingEnvironment;
import com.ibm.xylem.Function;
import com.ibm.xylem.IDebuggerInterceptor;
import com.ibm.xylem.Instruction;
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
import com.ibm.xylem.res.XylemMsg;
import com.ibm.xylem.types.ByteType;
import com.ibm.xylem.types.CharType;
import com.ibm.xylem.types.DecimalType;
import com.ibm.xylem.types.DoubleType;
import com.ibm.xylem.types.FloatType;
import com.ibm.xylem.types.INumericalType;
import com.ibm.xylem.types.IntType;
import com.ibm.xylem.types.LongType;
import com.ibm.xylem.types.PrimitiveNumericalType;
import com.ibm.xylem.types.ShortType;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.LinkedList;

/**
 * An arithmetic or bitwise operator of PrimitiveNumericalType (+ - * / % &amp; | ^ &lt;&lt; &gt;&gt;
 * &gt;&gt;&gt;) on two operands of the same numerical type, e.g. (+ x 1).
 */
public class PrimitiveArithmeticInstruction extends BinaryPrimopInstruction
{
    public PrimitiveArithmeticInstruction()
    {
    }

    /**
     * operation must be a code that PrimitiveNumericalType.getOperator and INumericalType
     * understand; it is not checked here.
     */
    public PrimitiveArithmeticInstruction(Instruction left, Instruction right, int operation)
    {
        super(left, right);
        m_operation = operation;
    }

    public int getOperation()
    {
        return m_operation;
    }

    /**
     * The numerical type of an interpreter value.
     */
    static INumericalType numericalTypeOf(Object value)
    {
        // The classes are tested in a fixed order. A value of any other class, including null,
        // ends in the XylemError rather than a ClassCastException.
        if (value instanceof Integer) return IntType.s_intType;
        if (value instanceof Long) return LongType.s_longType;
        if (value instanceof Double) return DoubleType.s_doubleType;
        if (value instanceof Float) return FloatType.s_floatType;
        if (value instanceof Character) return CharType.s_charType;
        if (value instanceof Short) return ShortType.s_shortType;
        if (value instanceof Byte) return ByteType.s_byteType;
        if (value instanceof BigDecimal) return DecimalType.s_decimalType;
        throw new com.ibm.xylem.utils.XylemError("ERR_SYSTEM", "not a number: " + value);
    }

    /**
     * Checks that a resolved operand type has the operators; an unresolved one is left to be
     * fixed by later unifications.
     */
    static void checkNumerical(Type type, TypeEnvironment env, Instruction instruction, String operator) throws TypeCheckException
    {
        Type resolved = type.resolveType(env);
        // Only a resolved non-numerical type, such as boolean, is rejected; the message names the
        // operator symbol taken from innerToString.
        if (resolved != null && !(resolved instanceof INumericalType))
            throw new TypeCheckException(XylemMsg.createXylemMessage("ERR_SYSTEM",
                    "operator " + operator + " needs numbers, not " + resolved.prettyPrint()), instruction);
    }

    public Type typeCheck(TypeEnvironment env, BindingEnvironment bindings, LinkedList stack) throws TypeCheckException
    {
        doDefaultTypeCheck(env, bindings, stack);
        Type left = m_operand1.typeCheck(env, bindings, stack);
        Type right = m_operand2.typeCheck(env, bindings, stack);
        // Unification runs before the check, so an untyped operand takes the other operand's type.
        // For example, with x untyped and the other side int, x becomes int and is then checked as
        // int.
        env.unify(left, right, this);
        checkNumerical(left, env, this, innerToString());
        // The result has the shared operand type; NumericalComparisonInstruction overrides this to
        // boolean.
        return setCachedType(left);
    }

    public Type getType(TypeEnvironment env, BindingEnvironment bindings)
    {
        // Either operand would do, since typeCheck unified their types.
        return m_operand1.getType(env, bindings);
    }

    public Instruction cloneWithoutTypeInformation()
    {
        return new PrimitiveArithmeticInstruction(m_operand1.cloneWithoutTypeInformation(), m_operand2.cloneWithoutTypeInformation(), m_operation);
    }

    public boolean isStatic(BindingEnvironment bindings)
    {
        return m_operand1.isStatic(bindings) && m_operand2.isStatic(bindings);
    }

    public Object evaluate(Environment env, Function function, IDebuggerInterceptor debugger, boolean last)
    {
        if (debugger != null)
            debugger.enter(this, env, function);
        Object left = m_operand1.evaluate(env, function, debugger, false);
        Object right = m_operand2.evaluate(env, function, debugger, false);
        // Dispatch looks only at the left value's class; the right value is passed as is, relying
        // on typeCheck having given both operands the same type.
        return Debugger.leave(debugger, this, env, function, numericalTypeOf(left).evaluateOperation(left, right, m_operation));
    }

    public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper helper, CodeGenerationTracker tracker, String prefix, boolean dataflowRequired)
    {
        // The cast relies on the resolved type being numerical, which checkNumerical enforces for
        // resolved types.
        INumericalType type = (INumericalType) tracker.resolveType(m_operand1);
        String left = tracker.generateConventionally(m_operand1, helper);
        String right = tracker.generateConventionally(m_operand2, helper);
        return type.generateCodeForOperation(left, right, m_operation);
    }

    public void generateCode(BCELCodeGenerationHelper helper, CodeGenerationTracker tracker, String targetTupleRef,
                             InstructionHandle target, InstructionListBuilder builder)
    {
        INumericalType type = (INumericalType) tracker.resolveType(m_operand1);
        // Left is pushed before right, so binary JVM operators such as ISUB or IDIV find the left
        // operand below the right one.
        tracker.generateConventionally(m_operand1, helper, null, builder);
        tracker.generateConventionally(m_operand2, helper, null, builder);
        type.generateCodeForOperation(builder, m_operation);
    }

    public String innerToString()
    {
        return PrimitiveNumericalType.getOperator(m_operation);
    }

    public boolean equals(Object other)
    {
        // The && order ensures the cast runs only after super.equals has returned true.
        return super.equals(other) && ((PrimitiveArithmeticInstruction) other).m_operation == m_operation;
    }

    public int hashCode()
    {
        return super.hashCode() + m_operation;
    }

    public void write(WriteObjectFileHelper helper) throws IOException
    {
        // The operation is written before the operands, and read restores them in the same order,
        // so the two methods must change together.
        helper.writeInt(m_operation);
        super.write(helper);
    }

    public void read(ReadObjectFileHelper helper, BindingEnvironment bindings) throws Exception
    {
        m_operation = helper.readInt();
        super.read(helper, bindings);
    }

    protected int m_operation;
}
