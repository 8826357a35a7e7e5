package com.ibm.xylem.annot.meta;

import com.ibm.xylem.annot.BaseAnnotation;
import com.ibm.xylem.annot.IAnnotation;

import java.util.ArrayList;

/**
 * The annotation of a function's return value: a copy of the annotation of the returned value,
 * kept apart so that what is learnt later about the value inside the function does not change
 * it; returns lists the return annotations of the function.
 */
public class ReturnValueMetaAnnotation extends BaseAnnotation
{
    public ReturnValueMetaAnnotation(MetaAnnotation returned, ArrayList returns)
    {
        m_return = returned.clonePassthru();
        m_returns = returns;
        if (returns != null)
            returns.add(this);
        setVariable(returned.getVariable());
    }

    private ReturnValueMetaAnnotation(IAnnotation returned, ArrayList returns)
    {
        m_return = returned;
        m_returns = returns;
        setVariable(returned.getVariable());
    }

    /**
     * The annotation of the returned value.
     */
    public IAnnotation getReturnAnnotation()
    {
        return m_return;
    }

    public IAnnotation clonePassthru()
    {
        return new ReturnValueMetaAnnotation(m_return.clonePassthru(), m_returns);
    }

    public IAnnotation cloneAsFunctionParam()
    {
        return m_return.cloneAsFunctionParam();
    }

    public IAnnotation getLoopBindingAnnotation()
    {
        return m_return.getLoopBindingAnnotation();
    }

    public boolean propagateDependancies(IAnnotation incoming)
    {
        return m_return.propagateDependancies(incoming);
    }

    public String toString()
    {
        return "(return " + m_return + ")";
    }

    private final IAnnotation m_return;
    private final ArrayList m_returns;
}
