package com.ibm.xylem.instructions;

import com.ibm.xylem.Instruction;

/**
 * Whether a value is not the null value of its type, (non-null-value x).
 */
public class NonNullValueInstruction extends IsNullValueInstruction
{
    public NonNullValueInstruction()
    {
    }

    public NonNullValueInstruction(Instruction operand)
    {
        super(operand);
    }

    protected boolean isNegated()
    {
        return true;
    }

    protected Instruction create(Instruction operand)
    {
        return new NonNullValueInstruction(operand);
    }

    public String innerToString()
    {
        return "non-null-value";
    }
}
