package com.ibm.xylem.optimizers.partialeval;

import com.ibm.xylem.Instruction;

/**
 * What a PartialEvaluator found out about an instruction: the value it is known to have, if
 * any (see LiteralInstruction.KnownValue).
 */
public class PartialEvaluationResult
{
    public PartialEvaluationResult(Instruction instruction, Object knownValue)
    {
        m_instruction = instruction;
        m_knownValue = knownValue;
    }

    public Instruction getInstruction()
    {
        return m_instruction;
    }

    public Object getKnownValue()
    {
        return m_knownValue;
    }

    private final Instruction m_instruction;
    private final Object m_knownValue;
}
