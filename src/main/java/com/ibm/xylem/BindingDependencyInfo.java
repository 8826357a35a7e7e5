package com.ibm.xylem;

import com.ibm.xylem.instructions.IdentifierInstruction;

/**
 * One use of a binding: the identifier, its parent instruction and its index there.
 */
public class BindingDependencyInfo {
    public final IdentifierInstruction m_identifier;

    public final Instruction m_parent;

    public final int m_childIndex;

    public BindingDependencyInfo(IdentifierInstruction identifier, Instruction parent, int childIndex) {
        m_identifier = identifier;
        m_parent = parent;
        m_childIndex = childIndex;
    }
}
