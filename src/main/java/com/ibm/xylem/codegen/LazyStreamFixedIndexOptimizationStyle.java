package com.ibm.xylem.codegen;

/**
 * A lazy stream whose elements are only read at indexes known while generating code: each such
 * element is computed in place (see ILazyStreamFixedIndexOptimizationInstruction) and no lazy
 * stream object is built.
 */
public final class LazyStreamFixedIndexOptimizationStyle extends ConventionalBasedOptimizationStyle
{
    private LazyStreamFixedIndexOptimizationStyle()
    {
    }
}
