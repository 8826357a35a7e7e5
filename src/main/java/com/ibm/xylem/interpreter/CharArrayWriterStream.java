/*
 * Collects characters in a growable writer and exposes them as a stream of Character objects.
 * append takes a single Character, or any stream copied through its char array. The iterator walks
 * a snapshot string, so later appends do not reach an iterator that already exists.
 */
package com.ibm.xylem.interpreter;

import com.ibm.xylem.Type;
import com.ibm.xylem.types.CharType;
import com.ibm.xylem.types.JavaObjectType;
import com.ibm.xylem.utils.XylemError;

import java.io.CharArrayWriter;
import java.util.Iterator;

public class CharArrayWriterStream implements IAppendableStream, IConvertible {
  protected CharArrayWriter m_caw = new CharArrayWriter();

  public Iterator iterator() {
    final String string = m_caw.toString();
    return new Iterator() {
      int m_i = 0;
      int m_c = string.length();

      public boolean hasNext() {
        return m_i < m_c;
      }

      public Object next() {
        return new Character(string.charAt(m_i++));
      }

      public void remove() {
        throw new UnsupportedOperationException();
      }
    };
  }

  public String toString() {
    return m_caw.toString();
  }

  public char[] toCharArray() {
    return m_caw.toCharArray();
  }

  public Object convert(Type type) {
    if (type.equals(JavaObjectType.s_javaStringType)) {
      return m_caw.toString();
    } else if (type.equals(CharType.s_charType.getStreamType())) {
      return this.toCharArray();
    }
    throw new XylemError("ERR_SYSTEM", "Cannot convert StringStream to " + type);
  }

  public int size() {
    return m_caw.size();
  }

  /**
   * Builds the whole char array on every call, so each lookup costs time in proportion to the
   * contents.
   */
  public Object get(int i) {
    return new Character(m_caw.toCharArray()[i]);
  }

  /**
   * Equality covers any IStream whose contents StreamUtilities judges equal, not only instances of
   * this class.
   */
  public boolean equals(Object o) {
    if (o == null || (o instanceof IStream) == Boolean.FALSE.booleanValue()) {
      return Boolean.FALSE.booleanValue();
    }
    return StreamUtilities.equals(CharArrayWriterStream.this, (IStream)o);
  }

  public int hashCode() {
    return StreamUtilities.hashCode(CharArrayWriterStream.this);
  }

  public void append(Object o) {
    if (o instanceof IStream) {
      char[] cs = ((IStream)o).toCharArray();
      m_caw.write(cs, 0, cs.length);
    } else if (o instanceof Character) {
      m_caw.write(((Character)o).charValue());
    } else {
      throw new IllegalArgumentException();
    }
  }
}
