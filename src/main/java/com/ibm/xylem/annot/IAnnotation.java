package com.ibm.xylem.annot;

/**
 * An annotation of a variable in the annotation analysis: what is known about the shape of its
 * value (a stream of something, an empty stream...), used to convert the program.
 */
public interface IAnnotation
{
    /** The variable annotated. */
    Object getVariable();

    void setVariable(Object variable);

    /** A copy that passes this annotation's value through unchanged. */
    IAnnotation clonePassthru();

    /** A copy for a function parameter, which does not propagate back to this one. */
    IAnnotation cloneAsFunctionParam();

    /** The annotation of the variable bound to each element when the value is looped over. */
    IAnnotation getLoopBindingAnnotation();

    /**
     * Merges what another annotation of the same value knows into this one; returns whether
     * this one changed.
     */
    boolean propagateDependancies(IAnnotation incoming);
}
