package com.ibm.xylem;

import com.ibm.xylem.instructions.LetInstruction;

/**
 * Something a name is bound to: a Binding (parameter, pattern variable), a let, a loop.
 * Ordered by name through Binding.compare.
 */
public interface IBinding extends Comparable {
    Object getName();

    void setName(Object name);

    Type getBindingType();

    Type getBindingType(TypeEnvironment typeEnvironment, BindingEnvironment bindingEnvironment);

    /** The let that binds this name, or null when not bound by a let. */
    LetInstruction getLet();

    /** The special form that introduced this binding, or null. */
    ISpecialForm getOrigin();
}
