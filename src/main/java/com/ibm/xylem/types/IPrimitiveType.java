package com.ibm.xylem.types;

/**
 * A type whose values are held in a Java primitive.
 */
public interface IPrimitiveType {
}
