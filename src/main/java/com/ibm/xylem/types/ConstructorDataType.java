package com.ibm.xylem.types;

/**
 * A compound type whose values are built by constructors.
 */
public abstract class ConstructorDataType extends CompoundType {
    private static final long serialVersionUID = 1L;

    public AbstractDataType.Constructor[] m_constructors;

    protected ConstructorDataType(String name, AbstractDataType.Constructor[] constructors) {
        super(name);
        m_constructors = constructors;
    }
}
