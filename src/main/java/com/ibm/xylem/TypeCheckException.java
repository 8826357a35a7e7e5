package com.ibm.xylem;

/**
 * A program that is not well typed: the message names the problem, the instruction (if known)
 * is where it was found.
 */
public class TypeCheckException extends Exception {
    private static final long serialVersionUID = 1L;

    private final Instruction m_instruction;

    public TypeCheckException(String message, Instruction instruction) {
        super(message);
        m_instruction = instruction;
    }

    public Instruction getInstruction() {
        return m_instruction;
    }
}
