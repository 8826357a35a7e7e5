package com.ibm.xylem.codegen;

import com.ibm.xylem.IBinding;

/**
 * How a binding's value is reached in the code being generated; the CodeGenerationTracker keeps
 * one state per binding.
 */
public abstract class GenerationState
{
    protected GenerationState(IBinding binding)
    {
        m_binding = binding;
    }

    public IBinding getBinding()
    {
        return m_binding;
    }

    protected final IBinding m_binding;
}
