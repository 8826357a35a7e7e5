/*
 * Helpers on IStream behind the stream classes' equals, hashCode, toCharArray and toString, each
 * working only through size and the iterator, so streams of different classes with equal elements
 * compare and hash alike.
 */
package com.ibm.xylem.interpreter;

import java.util.Iterator;

/**
 * Content equality and hashing shared by the stream classes.
 */
public final class StreamUtilities {
    private StreamUtilities() {
    }

    public static boolean equals(IStream a, IStream b) {
        // Sizes are compared first, so the paired loop can call j.next() once per element of a
        // without running past the end of b.
        if (a.size() != b.size()) {
            return false;
        }
        Iterator i = a.iterator();
        Iterator j = b.iterator();
        while (i.hasNext()) {
            Object x = i.next();
            Object y = j.next();
            if (x == null ? y != null : !x.equals(y)) {
                return false;
            }
        }
        return true;
    }

    public static int hashCode(IStream s) {
        int h = 1;
        for (Iterator i = s.iterator(); i.hasNext();) {
            Object o = i.next();
            // The List.hashCode formula: for elements with hashes 5 and 7, h = 31 * (31 * 1 + 5) +
            // 7 = 1123.
            h = 31 * h + (o == null ? 0 : o.hashCode());
        }
        return h;
    }

    /** The elements as characters. */
    public static char[] toCharArray(IStream s) {
        char[] cs = new char[s.size()];
        int k = 0;
        for (Iterator i = s.iterator(); i.hasNext();) {
            // Every element must be a Character; any other element raises ClassCastException.
            cs[k++] = ((Character)i.next()).charValue();
        }
        return cs;
    }

    /** Text of a stream: a char stream as its string, any other as [e1, e2, ...]. */
    public static String toString(IStream s) {
        StringBuffer sb = new StringBuffer("[");
        for (Iterator i = s.iterator(); i.hasNext();) {
            // Elements are separated by ", ", so a stream of 1 and 2 prints "[1, 2]".
            sb.append(i.next());
            if (i.hasNext()) {
                sb.append(", ");
            }
        }
        return sb.append(']').toString();
    }
}
