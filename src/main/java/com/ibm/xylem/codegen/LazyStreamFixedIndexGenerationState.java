package com.ibm.xylem.codegen;

import com.ibm.xylem.IBinding;

/**
 * A lazy stream binding that is read at a single index known during generation; the element at
 * that index is computed in place (see ILazyStreamFixedIndexOptimizationInstruction).
 */
public class LazyStreamFixedIndexGenerationState extends GenerationState
{
    public LazyStreamFixedIndexGenerationState(IBinding binding, int index)
    {
        super(binding);
        m_index = index;
    }

    public int getIndex()
    {
        return m_index;
    }

    private final int m_index;
}
