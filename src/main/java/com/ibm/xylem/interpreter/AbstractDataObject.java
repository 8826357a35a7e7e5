/*
 * Holds an interpreted data-type value as a constructor plus its field values. Equality and
 * hashing use the constructor's name and the field values, so two values built separately with the
 * same constructor and fields compare equal.
 */
package com.ibm.xylem.interpreter;

import com.ibm.xylem.types.AbstractDataType;

import java.util.Arrays;

/**
 * A value of an abstract data type: the constructor it was built with and its field values.
 */
public class AbstractDataObject {
    private final AbstractDataType.Constructor m_constructor;

    private final Object[] m_values;

    public AbstractDataObject(AbstractDataType.Constructor constructor, Object[] values) {
        m_constructor = constructor;
        // The array is kept as passed, not copied, and getValues hands out that same array.
        // Changing it therefore changes this value's equality and hash.
        m_values = values;
    }

    public AbstractDataType.Constructor getConstructor() {
        return m_constructor;
    }

    public Object[] getValues() {
        return m_values;
    }

    public boolean equals(Object o) {
        if (!(o instanceof AbstractDataObject)) {
            return false;
        }
        AbstractDataObject other = (AbstractDataObject)o;
        // Constructors are compared by name, and fields element by element with equals.
        return m_constructor.getName().equals(other.m_constructor.getName()) && Arrays.equals(m_values, other.m_values);
    }

    public int hashCode() {
        return m_constructor.getName().hashCode() * 31 + Arrays.hashCode(m_values);
    }

    public String toString() {
        // Prints as (Name v1 v2 ...); for example, constructor C with values 1 and 2 prints (C 1
        // 2).
        StringBuffer sb = new StringBuffer("(" + m_constructor.getName());
        for (int i = 0; i < m_values.length; i++) {
            sb.append(' ').append(m_values[i]);
        }
        return sb.append(')').toString();
    }
}
