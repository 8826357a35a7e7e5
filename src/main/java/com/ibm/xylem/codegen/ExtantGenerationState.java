package com.ibm.xylem.codegen;

import com.ibm.xylem.IBinding;

/**
 * A binding whose value already exists: in a register (BCEL) or under a name (data flow), e.g.
 * a function parameter, a loop variable or a let value that has been generated. It is the
 * conventional state whose value has been generated, so it has no instruction left to generate
 * and no pending uses.
 */
public class ExtantGenerationState extends ConventionalGenerationState
{
    public ExtantGenerationState(IBinding binding, int register, org.apache.bcel.generic.Type registerType)
    {
        super(binding, null, register);
        m_registerType = registerType;
        m_numDependencies = 0;
        m_name = null;
    }

    public ExtantGenerationState(IBinding binding, String name)
    {
        super(binding, null, -1);
        m_numDependencies = 0;
        m_name = name;
    }

    public org.apache.bcel.generic.Type getRegisterType()
    {
        return m_registerType;
    }

    public String getName()
    {
        return m_name;
    }

    private final String m_name;
}
