package com.ibm.xtq.xslt.runtime;

/**
 * Constants that generated translets share.
 */
public final class RuntimeLibrary {

    /** The empty character stream (the string value of an empty cursor). */
    public static final char[] s_emptyCharStream = new char[0];

    private RuntimeLibrary() {
    }
}
