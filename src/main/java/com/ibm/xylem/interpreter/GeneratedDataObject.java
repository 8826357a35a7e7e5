package com.ibm.xylem.interpreter;

import java.lang.reflect.Field;
import java.util.Arrays;

/**
 * The superclass of the classes generated for data types (and so for tuples): two values are
 * equal when they are of the same class and their fields (the constructor index and the
 * constructors' fields) are, as the interpreter's AbstractDataObject and Tuple compare.
 */
public abstract class GeneratedDataObject {
    private Object[] fieldValues() {
        Field[] fields = getClass().getFields();
        Object[] values = new Object[fields.length];
        try {
            for (int i = 0; i < fields.length; i++) {
                values[i] = fields[i].get(this);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return values;
    }

    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && Arrays.deepEquals(fieldValues(), ((GeneratedDataObject)o).fieldValues());
    }

    public int hashCode() {
        return Arrays.deepHashCode(fieldValues());
    }
}
