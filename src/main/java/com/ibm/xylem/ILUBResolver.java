package com.ibm.xylem;

import java.util.Set;

/**
 * Decides the least upper bound of a set of types that do not agree, or null when there is none.
 */
public interface ILUBResolver {
    Type resolveLUB(Set types, TypeEnvironment environment);
}
