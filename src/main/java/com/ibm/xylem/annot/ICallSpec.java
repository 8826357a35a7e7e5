package com.ibm.xylem.annot;

/**
 * A call analysed by the annotation analysis, such as the application of a lambda
 * (LambdaApplySpec), with the annotations of its arguments.
 */
public interface ICallSpec
{
}
