package com.ibm.xylem.optimizers.partialeval;

/**
 * What a PartialEvaluator found out about an instruction (see LiteralInstruction.KnownValue).
 * No evaluator of this program produces one yet: it is the type of their results.
 */
public class PartialEvaluationResult
{
}
