package com.ibm.xylem.codegen;

/**
 * A style whose code is built on the conventional code of the instruction's children, so every
 * form that passes its children on conventionally (let, choose, match...) supports it when its
 * children do.
 */
public abstract class ConventionalBasedOptimizationStyle extends CodeGenerationOptimizationStyle
{
    protected ConventionalBasedOptimizationStyle()
    {
    }
}
