package com.ibm.xylem.codegen;

import org.apache.bcel.generic.InstructionHandle;

import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;

/**
 * An instruction that supports StreamOptimizationStyle: instead of building the stream it
 * computes, it appends the stream's elements to a stream that is being built by its caller.
 */
public interface IStreamOptimizationInstruction
{
    /**
     * Appends the elements to the stream held in the variable streamRef of the generated source.
     */
    void generateCodeWithStreamOptimization(DataFlowCodeGenerationHelper helper, String streamRef,
                                            CodeGenerationTracker tracker, boolean isOpt);

    /**
     * Appends the elements to the stream held in the registers streamIndexes (the stream's
     * buffer and its fill count, see StreamType). A non-null tailLabel is where a self tail
     * call jumps to.
     */
    void generateCodeWithStreamOptimization(BCELCodeGenerationHelper helper, InstructionListBuilder builder,
                                            int[] streamIndexes, CodeGenerationTracker tracker,
                                            InstructionHandle tailLabel);
}
