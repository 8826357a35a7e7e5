package com.ibm.xylem.codegen;

import com.ibm.xylem.IBinding;
import com.ibm.xylem.Instruction;

/**
 * A binding whose value has not been generated yet: the instruction computing it is generated
 * where the value is first needed. With a single use (one dependency) it is generated in place;
 * otherwise it is kept in a register or a local variable from then on.
 */
public class ConventionalGenerationState extends GenerationState
{
    /**
     * @param register the register the value is kept in, or -1 while it has none
     */
    public ConventionalGenerationState(IBinding binding, Instruction instruction, int register)
    {
        super(binding);
        m_instruction = instruction;
        m_register = register;
    }

    public Instruction getInstruction()
    {
        return m_instruction;
    }

    public int getRegister()
    {
        return m_register;
    }

    /**
     * The number of places that read the binding.
     */
    public int getNumDependencies()
    {
        return m_numDependencies;
    }

    /**
     * The JVM type of the value, as held in a register or field.
     */
    public org.apache.bcel.generic.Type getRegisterType()
    {
        if (m_registerType == null && m_tracker != null && m_tracker.m_bcelHelper != null) {
            m_registerType = m_tracker.resolveType(m_instruction).getImplementationType(m_tracker.m_bcelHelper);
        }
        return m_registerType;
    }

    final Instruction m_instruction;
    int m_register;
    int m_numDependencies = 1;
    org.apache.bcel.generic.Type m_registerType;
    CodeGenerationTracker m_tracker;
}
