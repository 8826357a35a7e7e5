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
import com.ibm.xylem.types.BooleanType;
import com.ibm.xylem.types.INumericalType;
import com.ibm.xylem.types.PrimitiveNumericalType;

import java.io.IOException;
import java.util.LinkedList;

/**
 * A comparison operator of PrimitiveNumericalType (&gt; &gt;= &lt; &lt;= ==) on two operands of
 * the same numerical type, giving a boolean, e.g. (&lt; x 10).
 */
public class NumericalComparisonInstruction extends BinaryPrimopInstruction
{
    public NumericalComparisonInstruction()
    {
    }

    public NumericalComparisonInstruction(Instruction left, Instruction right, int operation)
    {
        super(left, right);
        m_operation = operation;
    }

    public int getOperation()
    {
        return m_operation;
    }

    public Type typeCheck(TypeEnvironment env, BindingEnvironment bindings, LinkedList stack) throws TypeCheckException
    {
        doDefaultTypeCheck(env, bindings, stack);
        Type left = m_operand1.typeCheck(env, bindings, stack);
        Type right = m_operand2.typeCheck(env, bindings, stack);
        env.unify(left, right, this);
        PrimitiveArithmeticInstruction.checkNumerical(left, env, this, innerToString());
        return setCachedType(BooleanType.s_booleanType);
    }

    public Type getType(TypeEnvironment env, BindingEnvironment bindings)
    {
        return BooleanType.s_booleanType;
    }

    public Instruction cloneWithoutTypeInformation()
    {
        return new NumericalComparisonInstruction(m_operand1.cloneWithoutTypeInformation(), m_operand2.cloneWithoutTypeInformation(), m_operation);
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
        return Debugger.leave(debugger, this, env, function, PrimitiveArithmeticInstruction.numericalTypeOf(left).evaluateOperation(left, right, m_operation));
    }

    public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper helper, CodeGenerationTracker tracker, String prefix, boolean dataflowRequired)
    {
        INumericalType type = (INumericalType) tracker.resolveType(m_operand1);
        String left = tracker.generateConventionally(m_operand1, helper);
        String right = tracker.generateConventionally(m_operand2, helper);
        return type.generateCodeForOperation(left, right, m_operation);
    }

    public void generateCode(BCELCodeGenerationHelper helper, CodeGenerationTracker tracker, String targetTupleRef,
                             InstructionHandle target, InstructionListBuilder builder)
    {
        INumericalType type = (INumericalType) tracker.resolveType(m_operand1);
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
        return super.equals(other) && ((NumericalComparisonInstruction) other).m_operation == m_operation;
    }

    public int hashCode()
    {
        return super.hashCode() + m_operation;
    }

    public void write(WriteObjectFileHelper helper) throws IOException
    {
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
