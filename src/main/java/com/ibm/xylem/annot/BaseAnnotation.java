package com.ibm.xylem.annot;

import java.util.List;

/**
 * The part that all annotations share: the variable they annotate, and the bindings that hold
 * its value after conversion.
 */
public abstract class BaseAnnotation implements IAnnotation
{
    public Object getVariable()
    {
        return m_variable;
    }

    public void setVariable(Object variable)
    {
        m_variable = variable;
    }

    /**
     * The bindings that hold the value of variable once converted under annotation: by default
     * the engine's one binding of the variable.
     */
    public List getBindingList(Object variable, IAnnotation annotation, ConversionEngine engine)
    {
        return engine.getBindingList(variable, annotation);
    }

    private Object m_variable;
}
