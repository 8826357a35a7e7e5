package com.ibm.xylem.codegen;

import com.ibm.xylem.IBinding;

/**
 * A binding whose value already exists: in a register (BCEL) or under a name (data flow), e.g.
 * a function parameter, a loop variable or a let value that has been generated.
 */
public class ExtantGenerationState extends GenerationState
{
    public ExtantGenerationState(IBinding binding, int register, org.apache.bcel.generic.Type registerType)
    {
        super(binding);
        m_register = register;
        m_registerType = registerType;
        m_name = null;
    }

    public ExtantGenerationState(IBinding binding, String name)
    {
        super(binding);
        m_register = -1;
        m_registerType = null;
        m_name = name;
    }

    public int getRegister()
    {
        return m_register;
    }

    public org.apache.bcel.generic.Type getRegisterType()
    {
        return m_registerType;
    }

    public String getName()
    {
        return m_name;
    }

    private final int m_register;
    private final org.apache.bcel.generic.Type m_registerType;
    private final String m_name;
}
