package com.ibm.xylem.codegen;

/**
 * The instruction appends the elements of the stream it computes to a stream that is passed
 * in (see IStreamOptimizationInstruction) instead of building a stream of its own.
 */
public final class StreamOptimizationStyle extends CodeGenerationOptimizationStyle
{
    public static final StreamOptimizationStyle s_streamOptimizationStyle = new StreamOptimizationStyle();

    private StreamOptimizationStyle()
    {
    }
}
