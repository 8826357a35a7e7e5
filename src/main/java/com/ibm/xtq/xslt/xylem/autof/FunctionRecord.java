package com.ibm.xtq.xslt.xylem.autof;

import com.ibm.xylem.FunctionSignature;

/**
 * The index entry of one function in a precompiled module file: where its body lies (offset and
 * size), its original name, whether it is exported, its signature and the module it belongs to.
 */
public class FunctionRecord {
    public int m_offset;
    public int m_size;
    public String m_originalName;
    public boolean m_exported;
    public FunctionSignature m_signature;
    public String m_moduleName;

    public String toString() {
        return m_moduleName + ":" + m_signature.getFunctionName();
    }
}
