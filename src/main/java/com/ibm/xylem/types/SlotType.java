package com.ibm.xylem.types;

import com.ibm.xylem.Type;

/**
 * (slot T): a mutable cell holding a value of type T.
 */
public class SlotType extends Type {
    private static final long serialVersionUID = 1L;

    protected Type m_elementType;

    public SlotType(Type elementType) {
        m_elementType = elementType;
    }

    public Type getElementType() {
        return m_elementType;
    }

    public int getChildTypeCount() {
        return 1;
    }

    public Type getChildType(int index) {
        return m_elementType;
    }

    public void setChildType(int index, Type type) {
        m_elementType = type;
    }

    public String toString() {
        return "(slot " + m_elementType.prettyPrint() + ")";
    }
}
