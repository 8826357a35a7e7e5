package com.ibm.xylem.codegen;

import org.apache.bcel.generic.InstructionList;

import com.ibm.xylem.IBinding;

/**
 * A binding whose value is read by code that is only added where the binding is used: for BCEL
 * a short instruction list copied at each use (e.g. reading a closure field); for data flow a
 * declaration emitted at the first use, after which the variable is used.
 */
public class LazyAdditionGenerationState extends GenerationState
{
    public LazyAdditionGenerationState(IBinding binding, InstructionList instructions, org.apache.bcel.generic.Type type)
    {
        super(binding);
        m_instructions = instructions;
        m_type = type;
        m_variable = null;
        m_computation = null;
    }

    public LazyAdditionGenerationState(IBinding binding, String variable, String computation)
    {
        super(binding);
        m_instructions = null;
        m_type = null;
        m_variable = variable;
        m_computation = computation;
    }

    public InstructionList getInstructions()
    {
        return m_instructions;
    }

    public org.apache.bcel.generic.Type getType()
    {
        return m_type;
    }

    public String getVariable()
    {
        return m_variable;
    }

    public String getComputation()
    {
        return m_computation;
    }

    private final InstructionList m_instructions;
    private final org.apache.bcel.generic.Type m_type;
    private final String m_variable;
    private final String m_computation;
}
