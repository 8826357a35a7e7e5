package com.ibm.xylem.codegen;

/**
 * A way of generating code for an instruction other than the conventional one (the value left
 * on the stack or returned as an expression). An instruction tells through
 * <code>Instruction.supportsCodeGenerationOptimization</code> whether it can be generated in a
 * style; each style has one shared instance.
 */
public abstract class CodeGenerationOptimizationStyle
{
    protected CodeGenerationOptimizationStyle()
    {
    }

    public String toString()
    {
        return getClass().getName();
    }
}
