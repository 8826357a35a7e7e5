package com.ibm.xylem.types;

import java.io.Serializable;

/**
 * The table a module keeps of its virtual data types (none are declared by the core forms).
 */
public class VirtualDataTypeMap implements Serializable {
    private static final long serialVersionUID = 1L;
}
