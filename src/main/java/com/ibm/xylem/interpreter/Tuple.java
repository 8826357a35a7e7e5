/*
 * A tuple value with element-wise equality and hashing over its value array.
 */
package com.ibm.xylem.interpreter;

import java.util.Arrays;

/**
 * A tuple value.
 */
public class Tuple {
    private final Object[] m_values;

    /**
     * The array is held and returned by getValues as is, so changing it changes this tuple's
     * equality and hash.
     */
    public Tuple(Object[] values) {
        m_values = values;
    }

    public Object[] getValues() {
        return m_values;
    }

    public boolean equals(Object o) {
        return o instanceof Tuple && Arrays.equals(m_values, ((Tuple)o).m_values);
    }

    public int hashCode() {
        return Arrays.hashCode(m_values);
    }

    public String toString() {
        // For values 1 and x this prints "(tuple 1 x)".
        StringBuffer sb = new StringBuffer("(tuple");
        for (int i = 0; i < m_values.length; i++) {
            sb.append(' ').append(m_values[i]);
        }
        return sb.append(')').toString();
    }
}
