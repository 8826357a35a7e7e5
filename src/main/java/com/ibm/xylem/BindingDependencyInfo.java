package com.ibm.xylem;

import com.ibm.xylem.instructions.IdentifierInstruction;

/**
 * One use of a binding: the identifier, its parent instruction and its index there. Only the
 * uses are counted so far, so it keeps none of them.
 */
public class BindingDependencyInfo {
    public BindingDependencyInfo(IdentifierInstruction identifier, Instruction parent, int childIndex) {
    }
}
