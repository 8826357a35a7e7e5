/*
 * Holds the two operand instructions of a two-operand instruction and exposes them as children 0
 * and 1, so code that walks the instruction tree can read and replace them by index. The write and
 * read methods serialize the operands in the same order, operand1 then operand2, so an object file
 * reads back into the same slots.
 */
package com.ibm.xylem.instructions;

import com.ibm.xylem.BindingEnvironment;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.ReadObjectFileHelper;
import com.ibm.xylem.WriteObjectFileHelper;

import java.io.IOException;

/**
 * Base of the instructions that take two operands (m_operand1, m_operand2).
 */
public abstract class BinaryPrimopInstruction extends Instruction
{
    public BinaryPrimopInstruction()
    {
    }

    public BinaryPrimopInstruction(Instruction operand1, Instruction operand2)
    {
        m_operand1 = operand1;
        m_operand2 = operand2;
    }

    public Instruction getOperand1()
    {
        return m_operand1;
    }

    public Instruction getOperand2()
    {
        return m_operand2;
    }

    public int getChildInstructionCount()
    {
        return 2;
    }

    public Instruction getChildInstruction(int index)
    {
        // Any index other than 0 yields operand2, so index 5 gives the same result as index 1.
        return index == 0 ? m_operand1 : m_operand2;
    }

    public void setChildInstruction(int index, Instruction instruction)
    {
        // As in getChildInstruction, every index except 0 replaces operand2.
        if (index == 0)
            m_operand1 = instruction;
        else
            m_operand2 = instruction;
    }

    public void write(WriteObjectFileHelper helper) throws IOException
    {
        helper.writeInstruction(m_operand1);
        helper.writeInstruction(m_operand2);
    }

    public void read(ReadObjectFileHelper helper, BindingEnvironment bindingEnvironment) throws Exception
    {
        m_operand1 = helper.readInstruction(bindingEnvironment);
        m_operand2 = helper.readInstruction(bindingEnvironment);
    }

    public Instruction m_operand1;
    public Instruction m_operand2;
}
