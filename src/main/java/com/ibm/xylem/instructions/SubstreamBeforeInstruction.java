package com.ibm.xylem.instructions;

import com.ibm.xylem.Instruction;

/**
 * The part of a stream before the first occurrence of another stream in it, (substream-before
 * s t), as XPath's substring-before: empty when t is empty or does not occur.
 */
public class SubstreamBeforeInstruction extends SubstreamAfterInstruction
{
    public SubstreamBeforeInstruction()
    {
    }

    public SubstreamBeforeInstruction(Instruction stream, Instruction part)
    {
        super(stream, part);
    }

    protected boolean isAfter()
    {
        return false;
    }

    protected Instruction create(Instruction stream, Instruction part)
    {
        return new SubstreamBeforeInstruction(stream, part);
    }

    public String innerToString()
    {
        return "substream-before";
    }
}
