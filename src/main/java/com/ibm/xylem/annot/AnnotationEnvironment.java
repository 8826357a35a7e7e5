package com.ibm.xylem.annot;

import com.ibm.xylem.BindingEnvironment;
import com.ibm.xylem.Instruction;

import java.util.IdentityHashMap;

/**
 * The annotations of the instructions of a function (or lambda) under analysis, with the
 * binding environment of its body.
 */
public class AnnotationEnvironment
{
    public AnnotationEnvironment(BindingEnvironment bindingEnvironment)
    {
        m_bindingEnvironment = bindingEnvironment;
    }

    public BindingEnvironment getBindingEnvironment()
    {
        return m_bindingEnvironment;
    }

    public void put(Instruction instruction, IAnnotation annotation)
    {
        m_annotations.put(instruction, annotation);
    }

    /**
     * The annotation of an instruction, or null.
     */
    public IAnnotation get(Instruction instruction)
    {
        return (IAnnotation) m_annotations.get(instruction);
    }

    /**
     * The annotations of several instructions, in order.
     */
    public IAnnotation[] get(Instruction[] instructions)
    {
        IAnnotation[] result = new IAnnotation[instructions.length];
        for (int i = 0; i < instructions.length; i++)
            result[i] = get(instructions[i]);
        return result;
    }

    private final BindingEnvironment m_bindingEnvironment;
    private final IdentityHashMap m_annotations = new IdentityHashMap();
}
