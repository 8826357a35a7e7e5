package com.ibm.xylem.instructions;

import com.ibm.xylem.Instruction;

/**
 * The disjunction of booleans, (or a b ...): the operands are evaluated from the left until one
 * is true. With no operands it is false.
 */
public class OrInstruction extends AndInstruction
{
    public OrInstruction()
    {
    }

    public OrInstruction(Instruction[] operands)
    {
        super(operands);
    }

    protected boolean stopValue()
    {
        return true;
    }

    protected Instruction create(Instruction[] operands)
    {
        return new OrInstruction(operands);
    }

    public String innerToString()
    {
        return "or";
    }
}
