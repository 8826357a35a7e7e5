package com.ibm.xylem.instructions;

import com.ibm.xylem.BindingEnvironment;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.ReadObjectFileHelper;

import java.util.List;

/**
 * Base of the instructions that take any number of operands (m_parameters): child access,
 * cloning and persistence of the operands.
 */
public abstract class NaryPrimopInstruction extends Instruction
{
    public NaryPrimopInstruction()
    {
        m_parameters = new Instruction[0];
    }

    public NaryPrimopInstruction(Instruction[] parameters)
    {
        m_parameters = parameters;
    }

    public NaryPrimopInstruction(List parameters)
    {
        m_parameters = (Instruction[]) parameters.toArray(new Instruction[parameters.size()]);
    }

    public Instruction[] getParameters()
    {
        return m_parameters;
    }

    public int getChildInstructionCount()
    {
        return m_parameters.length;
    }

    public Instruction getChildInstruction(int index)
    {
        return m_parameters[index];
    }

    public void setChildInstruction(int index, Instruction instruction)
    {
        m_parameters[index] = instruction;
    }

    /**
     * A copy of this node with its own operand array (the operands are shared).
     */
    public Instruction cloneShallow()
    {
        NaryPrimopInstruction copy = (NaryPrimopInstruction) super.cloneShallow();
        copy.m_parameters = m_parameters.clone();
        return copy;
    }

    public void read(ReadObjectFileHelper helper, BindingEnvironment bindingEnvironment) throws Exception
    {
        int n = helper.readInt();
        m_parameters = new Instruction[n];
        for (int i = 0; i < n; i++)
            m_parameters[i] = helper.readInstruction(bindingEnvironment);
    }

    public Instruction[] m_parameters;
}
