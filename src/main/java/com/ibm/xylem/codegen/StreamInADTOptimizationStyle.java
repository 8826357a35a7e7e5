package com.ibm.xylem.codegen;

/**
 * The instruction computes an abstract data type value one of whose members is a stream, and
 * appends that member's elements to a stream that is passed in (see
 * IStreamInADTOptimizationInstruction).
 */
public final class StreamInADTOptimizationStyle extends CodeGenerationOptimizationStyle
{
    public static final StreamInADTOptimizationStyle s_streamInADTOptimizationStyle = new StreamInADTOptimizationStyle();

    private StreamInADTOptimizationStyle()
    {
    }
}
