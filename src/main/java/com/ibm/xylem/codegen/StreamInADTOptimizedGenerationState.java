package com.ibm.xylem.codegen;

import com.ibm.xylem.Binding;
import com.ibm.xylem.IBinding;

/**
 * A binding holding an abstract data type value whose stream member has been appended to the
 * stream under construction instead of being kept in the value.
 */
public class StreamInADTOptimizedGenerationState extends ExtantGenerationState
{
    public StreamInADTOptimizedGenerationState(IBinding binding, int register, org.apache.bcel.generic.Type registerType, Binding member)
    {
        super(binding, register, registerType);
        m_member = member;
    }

    public StreamInADTOptimizedGenerationState(IBinding binding, String name, Binding member)
    {
        super(binding, name);
        m_member = member;
    }

    /**
     * The constructor parameter whose stream went to the stream under construction.
     */
    public Binding getMember()
    {
        return m_member;
    }

    private final Binding m_member;
}
