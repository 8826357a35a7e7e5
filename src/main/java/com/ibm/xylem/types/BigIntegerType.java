/*
 * Describes the arbitrary-size integer type as one shared instance: s_bigIntegerType is built
 * once, toString gives the BigInteger class name, getJavaType wraps BigInteger.class, and
 * deserialization hands back the shared instance.
 */
package com.ibm.xylem.types;

import com.ibm.xylem.JavaClassWrapper;

import java.io.ObjectStreamException;
import java.math.BigInteger;

/**
 * The type of integers of any size; values are BigIntegers.
 */
public final class BigIntegerType extends SingletonType {
    private static final long serialVersionUID = 1L;

    public static final BigIntegerType s_bigIntegerType = new BigIntegerType();

    private BigIntegerType() {
    }

    public String toString() {
        return "java.math.BigInteger";
    }

    public JavaClassWrapper getJavaType() {
        return new JavaClassWrapper(BigInteger.class);
    }

    /**
     * Returning the shared instance keeps SingletonType's identity equality working after
     * deserialization, since a fresh copy would equal no other instance.
     */
    private Object readResolve() throws ObjectStreamException {
        return s_bigIntegerType;
    }
}
