package com.ibm.xylem.interpreter;

import com.ibm.xylem.Type;

/**
 * A value that can be converted to the Java representation of another type.
 */
public interface IConvertible {
    Object convert(Type type);
}
