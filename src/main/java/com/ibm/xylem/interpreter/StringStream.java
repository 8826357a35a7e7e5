/*
 * An immutable character stream over a String: size, get and iteration box its characters as
 * Character, and convert hands out the string or its chars where a Java value is wanted. Content
 * equality goes through StreamUtilities, so "ab" equals a ListStream holding 'a' and 'b'.
 */
package com.ibm.xylem.interpreter;

import com.ibm.xylem.Type;
import com.ibm.xylem.types.CharType;
import com.ibm.xylem.types.JavaObjectType;
import com.ibm.xylem.utils.XylemError;

import java.util.Iterator;

/**
 * A stream of characters held as a string (the value of a string literal).
 */
public class StringStream implements IStream, IConvertible {
    protected final String m_string;

    public StringStream(String string) {
        m_string = string;
    }

    public Iterator iterator() {
        return new Iterator() {
            int m_i = 0;

            public boolean hasNext() {
                return m_i < m_string.length();
            }

            public Object next() {
                return Character.valueOf(m_string.charAt(m_i++));
            }

            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    public int size() {
        return m_string.length();
    }

    public Object get(int index) {
        return Character.valueOf(m_string.charAt(index));
    }

    public char[] toCharArray() {
        return m_string.toCharArray();
    }

    public Object convert(Type type) {
        // Only two target types are handled: the Java String type gets the held string, and a
        // stream of char gets a fresh char array; any other type raises XylemError.
        if (type.equals(JavaObjectType.s_javaStringType)) {
            return m_string;
        } else if (type.equals(CharType.s_charType.getStreamType())) {
            return toCharArray();
        }
        throw new XylemError("ERR_SYSTEM", "Cannot convert StringStream to " + type);
    }

    public boolean equals(Object o) {
        return o instanceof IStream && StreamUtilities.equals(this, (IStream)o);
    }

    public int hashCode() {
        return StreamUtilities.hashCode(this);
    }

    public String toString() {
        // Unlike ListStream, the raw text is returned, with no brackets or separators.
        return m_string;
    }
}
