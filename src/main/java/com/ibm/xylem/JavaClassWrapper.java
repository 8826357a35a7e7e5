package com.ibm.xylem;

import java.lang.reflect.Array;

/**
 * The Java class behind a Xylem type.
 */
public class JavaClassWrapper {
    private final Class m_class;

    public JavaClassWrapper(Class c) {
        m_class = c;
    }

    public Class getJavaClass() {
        return m_class;
    }

    /** The class of arrays of the given dimension of this class. */
    public JavaClassWrapper newArrayClass(int dimensions) {
        Class c = m_class;
        for (int i = 0; i < dimensions; i++) {
            c = Array.newInstance(c, 0).getClass();
        }
        return new JavaClassWrapper(c);
    }

    /** The name as written in Java source, such as int[] or java.lang.String. */
    public String getName() {
        return m_class.getCanonicalName();
    }

    public String toString() {
        return getName();
    }
}
