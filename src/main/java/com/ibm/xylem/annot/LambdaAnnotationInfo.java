package com.ibm.xylem.annot;

/**
 * The annotation information of one analysed application of a lambda. Nothing reads its call
 * spec or annotation environment yet, so it keeps neither.
 */
public class LambdaAnnotationInfo implements IFunctionAnnotationInfo
{
    public LambdaAnnotationInfo(LambdaApplySpec spec, AnnotationEnvironment annotationEnvironment)
    {
    }
}
