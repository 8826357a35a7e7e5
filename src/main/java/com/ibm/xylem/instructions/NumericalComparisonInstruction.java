package com.ibm.xylem.instructions;

import com.ibm.xylem.BindingEnvironment;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.Type;
import com.ibm.xylem.TypeCheckException;
import com.ibm.xylem.TypeEnvironment;
import com.ibm.xylem.types.BooleanType;

import java.util.LinkedList;

/**
 * A comparison operator of PrimitiveNumericalType (&gt; &gt;= &lt; &lt;= ==) on two operands of
 * the same numerical type, giving a boolean, e.g. (&lt; x 10). It runs and generates code as
 * PrimitiveArithmeticInstruction does; only the result type differs.
 */
public class NumericalComparisonInstruction extends PrimitiveArithmeticInstruction
{
    public NumericalComparisonInstruction()
    {
    }

    public NumericalComparisonInstruction(Instruction left, Instruction right, int operation)
    {
        super(left, right, operation);
    }

    public Type typeCheck(TypeEnvironment env, BindingEnvironment bindings, LinkedList stack) throws TypeCheckException
    {
        super.typeCheck(env, bindings, stack);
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
}
