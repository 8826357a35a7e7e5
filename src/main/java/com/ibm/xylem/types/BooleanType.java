/*
 * Describes the boolean type as one shared instance that maps to the JVM primitive boolean, both
 * as a BCEL type and as a Java class, with "false" as the source text of its default value.
 * readResolve keeps deserialized copies identical to s_booleanType.
 */
package com.ibm.xylem.types;

import org.apache.bcel.generic.BasicType;
import org.apache.bcel.generic.Type;
import com.ibm.xylem.JavaClassWrapper;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;

import java.io.ObjectStreamException;

/**
 * The boolean type; values are Booleans.
 */
public final class BooleanType extends SingletonType implements IPrimitiveType {
    private static final long serialVersionUID = 1L;

    public static final BooleanType s_booleanType = new BooleanType();

    private BooleanType() {
    }

    public String toString() {
        return "boolean";
    }

    public Type getImplementationType(BCELCodeGenerationHelper helper) {
        return BasicType.BOOLEAN;
    }

    public JavaClassWrapper getJavaType() {
        return new JavaClassWrapper(boolean.class);
    }

    /**
     * The default is returned as source text, not as a Boolean value.
     */
    public String getDefaultValue() {
        return "false";
    }

    /**
     * SingletonType compares by identity, so without this swap a deserialized copy would not equal
     * s_booleanType.
     */
    private Object readResolve() throws ObjectStreamException {
        return s_booleanType;
    }
}
