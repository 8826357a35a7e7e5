package com.ibm.xylem;

/**
 * Holds NO_BINDINGS once for Instruction and ISpecialForm, so that unqualified uses in classes
 * that are both are not ambiguous.
 */
public interface IChildInstructionBindings {
    Binding[] NO_BINDINGS = new Binding[0];
}
