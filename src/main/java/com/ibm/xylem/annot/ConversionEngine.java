package com.ibm.xylem.annot;

import com.ibm.xylem.Binding;
import com.ibm.xylem.Instruction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The state of a conversion driven by annotations: the bindings that hold each converted
 * variable and the annotations whose operations are pending.
 */
public class ConversionEngine
{
    public ConversionEngine()
    {
    }

    /**
     * A copy of an instruction that needs no conversion.
     */
    public Instruction convertInstructionAsCopy(Instruction instruction)
    {
        return instruction.cloneWithoutTypeInformation();
    }

    /**
     * The bindings holding the variable's value: one binding named after the variable, made on
     * first use. Meta annotations re-type or split them (see BaseAnnotation.getBindingList).
     */
    public List getBindingList(Object variable, IAnnotation annotation)
    {
        List list = (List) m_bindingLists.get(variable);
        if (list == null) {
            list = new ArrayList();
            list.add(new Binding(variable));
            m_bindingLists.put(variable, list);
        }
        return list;
    }

    /**
     * Records that the operation of an annotation (building its value) must be inserted.
     */
    public void insertAnnotationOperation(IAnnotation annotation)
    {
        if (!m_pendingOperations.contains(annotation))
            m_pendingOperations.add(annotation);
    }

    /**
     * Inserts a binding of name to value before the code being converted.
     */
    public void insertBinding(Object name, Instruction value)
    {
        // nothing builds the converted code yet, so nothing would read what is inserted
    }

    private final HashMap m_bindingLists = new HashMap();
    private final List m_pendingOperations = new ArrayList();
}
