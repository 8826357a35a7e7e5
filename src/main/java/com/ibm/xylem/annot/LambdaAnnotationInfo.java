package com.ibm.xylem.annot;

/**
 * The annotation information of one analysed application of a lambda: its call spec and the
 * annotation environment of the call.
 */
public class LambdaAnnotationInfo implements IFunctionAnnotationInfo
{
    public LambdaAnnotationInfo(LambdaApplySpec spec, AnnotationEnvironment annotationEnvironment)
    {
        m_spec = spec;
        m_annotationEnvironment = annotationEnvironment;
    }

    public LambdaApplySpec getSpec()
    {
        return m_spec;
    }

    public AnnotationEnvironment getAnnotationEnvironment()
    {
        return m_annotationEnvironment;
    }

    private final LambdaApplySpec m_spec;
    private final AnnotationEnvironment m_annotationEnvironment;
}
