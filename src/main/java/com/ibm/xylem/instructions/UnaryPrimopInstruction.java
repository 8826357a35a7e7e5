/*
 * Holds the single operand of one-operand instructions, exposes it as their only child and
 * serializes it. Subclasses that add fields write and read those fields before calling these
 * methods, as TagInstruction and UnionInjectInstruction do.
 */
package com.ibm.xylem.instructions;

import com.ibm.xylem.BindingEnvironment;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.ReadObjectFileHelper;
import com.ibm.xylem.WriteObjectFileHelper;

import java.io.IOException;

/**
 * Base of the instructions that take one operand (m_operand).
 */
public abstract class UnaryPrimopInstruction extends Instruction
{
    public UnaryPrimopInstruction()
    {
    }

    public UnaryPrimopInstruction(Instruction operand)
    {
        m_operand = operand;
    }

    public int getChildInstructionCount()
    {
        // There is exactly one child, so the index arguments below are ignored and any index
        // reaches m_operand.
        return 1;
    }

    public Instruction getChildInstruction(int index)
    {
        return m_operand;
    }

    public void setChildInstruction(int index, Instruction instruction)
    {
        m_operand = instruction;
    }

    public void write(WriteObjectFileHelper helper) throws IOException
    {
        helper.writeInstruction(m_operand);
    }

    public void read(ReadObjectFileHelper helper, BindingEnvironment bindingEnvironment) throws Exception
    {
        m_operand = helper.readInstruction(bindingEnvironment);
    }

    public Instruction m_operand;
}
