/*
 * Represents the type of instances of a named Java class, keyed only by the class name string.
 * Equality, hashing and sameConstructor all compare that name, so two instances built from the
 * same name are interchangeable. The Class itself is loaded only when getJavaType is called.
 */
package com.ibm.xylem.types;

import com.ibm.xylem.JavaClassWrapper;
import com.ibm.xylem.utils.XylemError;

/**
 * The type of the objects of a Java class, named by its class name (java.lang.String ...).
 */
public class JavaObjectType extends com.ibm.xylem.Type {
    private static final long serialVersionUID = 1L;

    public static final JavaObjectType s_javaStringType = new JavaObjectType("java.lang.String");

    private final String m_className;

    public JavaObjectType(String className) {
        m_className = className;
    }

    public String getClassName() {
        return m_className;
    }

    public JavaClassWrapper getJavaType() {
        // Loading runs on each call, through the caller's class loader. An unknown name turns the
        // checked ClassNotFoundException into an unchecked XylemError.
        try {
            return new JavaClassWrapper(Class.forName(m_className));
        } catch (ClassNotFoundException e) {
            throw new XylemError("ERR_SYSTEM", "unknown Java class " + m_className);
        }
    }

    public boolean equals(Object other) {
        return other instanceof JavaObjectType && ((JavaObjectType)other).m_className.equals(m_className);
    }

    public int hashCode() {
        return m_className.hashCode();
    }

    /**
     * Two object types have the same constructor only when their class names match; for example
     * java.lang.String against java.lang.Object gives false.
     */
    public boolean sameConstructor(com.ibm.xylem.Type other) {
        return equals(other);
    }

    public String toString() {
        return m_className;
    }
}
