package com.ibm.xylem;

import java.util.HashSet;

/**
 * The constraint that m_t is the least upper bound of the types in m_set.
 */
public class LUBConstraint {
    public Type m_t;

    public HashSet m_set;

    public LUBConstraint(Type t, HashSet set) {
        m_t = t;
        m_set = set;
    }
}
