package com.ibm.xylem.codegen;

/**
 * An instruction building a lazy stream that supports LazyStreamFixedIndexOptimizationStyle:
 * it generates the code that computes just the element at a given index.
 */
public interface ILazyStreamFixedIndexOptimizationInstruction
{
    /**
     * Generates the code computing the element at index; returns the name of the variable that
     * holds it (its "__completed" companion tells whether the element exists).
     */
    String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper helper, CodeGenerationTracker tracker,
                                       String prefix, int index);
}
