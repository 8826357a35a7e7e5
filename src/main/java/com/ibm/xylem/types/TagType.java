/*
 * Describes a value type marked with a tag name. The tag is fixed, while the element type is the
 * one child and can be replaced. sameConstructor compares tags, and equals also requires the base
 * Type equality.
 */
package com.ibm.xylem.types;

import com.ibm.xylem.Type;

/**
 * (tag name T): a value of type T marked with a tag.
 */
public class TagType extends Type {
    private static final long serialVersionUID = 1L;

    protected final String m_tag;

    protected Type m_elementType;

    public TagType(String tag, Type elementType) {
        m_tag = tag;
        m_elementType = elementType;
    }

    public String getTag() {
        return m_tag;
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

    /**
     * The cast assumes other is a TagType, so the caller must pass a TagType; any other Type here
     * throws ClassCastException.
     */
    public boolean sameConstructor(Type other) {
        return m_tag.equals(((TagType)other).m_tag);
    }

    /**
     * Both the base Type check and the tag must match; hashCode is the inherited one.
     */
    public boolean equals(Object other) {
        return super.equals(other) && sameConstructor((Type)other);
    }

    public String toString() {
        return "(tag " + m_tag + " " + m_elementType.prettyPrint() + ")";
    }
}
