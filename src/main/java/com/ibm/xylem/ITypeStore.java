package com.ibm.xylem;

import com.ibm.xylem.types.AbstractDataTypeLambda;
import com.ibm.xylem.types.CompoundType;

/**
 * Where the parser looks up the type names of a program: data types and classes, type aliases,
 * generic data types.
 */
public interface ITypeStore {
    CompoundType lookupCompoundType(String name);

    Type lookupTypeAlias(String name);

    AbstractDataTypeLambda getGenericADT(String name);
}
