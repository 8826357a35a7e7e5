package com.ibm.xylem.types;

import java.io.Serializable;

/**
 * A parameterized type declared in a module; the type stores keep them by name.
 */
public class TypeLambda implements Serializable {
    private static final long serialVersionUID = 1L;
}
