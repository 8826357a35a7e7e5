package com.ibm.xylem.annot;

/**
 * What the annotation analysis knows about one specialisation of a called function or lambda.
 */
public interface IFunctionAnnotationInfo
{
}
