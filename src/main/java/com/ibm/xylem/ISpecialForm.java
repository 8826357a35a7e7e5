package com.ibm.xylem;

/**
 * An instruction that introduces bindings for (some of) its children, or whose children are
 * bodies evaluated in their own scope.
 */
public interface ISpecialForm extends IChildInstructionBindings {
    /** The bindings that child index introduces, or NO_BINDINGS. */
    IBinding[] getChildInstructionBindings(int index);

    boolean isChildInstructionInTailPosition(int index);

    boolean isChildInstructionBody(int index);
}
