/*
 * Describes fixed-length tuples as an ordered array of element types, each a child that can be
 * read and replaced by index. The interpreter holds tuple values as Tuple objects. Both code
 * generators represent every tuple, whatever its element types, as a plain Object array.
 */
package com.ibm.xylem.types;

import com.ibm.xylem.JavaClassWrapper;
import com.ibm.xylem.Type;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.interpreter.Tuple;

/**
 * (tuple T1 T2 ...): values are interpreter Tuples.
 */
public class TupleType extends Type {
    private static final long serialVersionUID = 1L;

    protected Type[] m_elementTypes;

    /**
     * The array given is kept rather than copied, so setChildType writes into it.
     */
    public TupleType(Type[] elementTypes) {
        m_elementTypes = elementTypes;
    }

    public Type[] getElementTypes() {
        return m_elementTypes;
    }

    public int getChildTypeCount() {
        return m_elementTypes.length;
    }

    /**
     * There is no bounds handling: an index outside the elements throws
     * ArrayIndexOutOfBoundsException.
     */
    public Type getChildType(int index) {
        return m_elementTypes[index];
    }

    public void setChildType(int index, Type type) {
        m_elementTypes[index] = type;
    }

    /**
     * Copying the array gives the clone its own slots for setChildType, while the element types
     * themselves stay shared.
     */
    protected Object clone() throws CloneNotSupportedException {
        TupleType t = (TupleType)super.clone();
        t.m_elementTypes = java.util.Arrays.copyOf(m_elementTypes, m_elementTypes.length, Type[].class);
        return t;
    }

    public JavaClassWrapper getJavaType() {
        return new JavaClassWrapper(Tuple.class);
    }

    public String getImplementationName(BCELCodeGenerationHelper helper) {
        // All tuples share one name, so the element types do not show in generated signatures; for
        // example, (tuple A B) and (tuple C) both become java.lang.Object[].
        return "java.lang.Object[]";
    }

    public org.apache.bcel.generic.Type getImplementationType(BCELCodeGenerationHelper helper) {
        // This is a one-dimensional array of java.lang.Object, matching the name above.
        return new org.apache.bcel.generic.ArrayType(org.apache.bcel.generic.Type.OBJECT, 1);
    }

    public String getImplementationName(DataFlowCodeGenerationHelper helper) {
        // The source form uses the short name Object[].
        return "Object[]";
    }

    public String toString() {
        // An empty tuple prints as (tuple).
        StringBuffer sb = new StringBuffer("(tuple");
        for (int i = 0; i < m_elementTypes.length; i++) {
            sb.append(' ').append(m_elementTypes[i].prettyPrint());
        }
        return sb.append(')').toString();
    }
}
