package com.ibm.xylem.codegen;

import org.apache.bcel.generic.InstructionHandle;

import com.ibm.xylem.Binding;
import com.ibm.xylem.TypeEnvironment;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;

/**
 * An instruction that supports StreamInADTOptimizationStyle: it computes an abstract data type
 * value whose member (the binding of one constructor parameter) is a stream, and appends that
 * member's elements to a stream that is passed in.
 */
public interface IStreamInADTOptimizationInstruction
{
    /**
     * BCEL: the member's elements go to the stream in the registers streamIndexes; the other
     * members of the value are left as the instruction's result.
     */
    void generateCode(BCELCodeGenerationHelper helper, int[] streamIndexes, Binding member,
                      CodeGenerationTracker tracker, boolean isTail, InstructionHandle tailLabel,
                      InstructionListBuilder builder);

    /**
     * Source: the member's elements go to the stream named streamRef; returns the expression of
     * the value.
     */
    String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper helper, String streamRef, Binding member,
                                       CodeGenerationTracker tracker, boolean isOpt, boolean isNested);

    /**
     * Whether the value can be produced without building its object: the other members are
     * then handed back in thread-local variables.
     */
    boolean canGenerateObjectless(TypeEnvironment typeEnvironment);
}
