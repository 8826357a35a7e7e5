/*
 * Describes a choice among several types kept in an array. Each alternative is a child that can be
 * read and replaced by position. Printing lists the alternatives in order inside (union ...).
 */
package com.ibm.xylem.types;

import com.ibm.xylem.Type;

/**
 * (union T1 T2 ...): a value of one of the types, injected with its index.
 */
public class UnionType extends Type {
    private static final long serialVersionUID = 1L;

    protected Type[] m_types;

    /**
     * The array is held as given, so setChildType writes into the caller's array.
     */
    public UnionType(Type[] types) {
        m_types = types;
    }

    public Type[] getTypes() {
        return m_types;
    }

    public int getChildTypeCount() {
        return m_types.length;
    }

    public Type getChildType(int index) {
        return m_types[index];
    }

    public void setChildType(int index, Type type) {
        m_types[index] = type;
    }

    /**
     * The alternatives array is copied so the clone can be changed without touching this one; the
     * member types stay shared.
     */
    protected Object clone() throws CloneNotSupportedException {
        UnionType t = (UnionType)super.clone();
        t.m_types = java.util.Arrays.copyOf(m_types, m_types.length, Type[].class);
        return t;
    }

    public String toString() {
        // With no alternatives, this prints (union).
        StringBuffer sb = new StringBuffer("(union");
        for (int i = 0; i < m_types.length; i++) {
            sb.append(' ').append(m_types[i].prettyPrint());
        }
        return sb.append(')').toString();
    }
}
