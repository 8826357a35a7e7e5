/*
 * An appendable stream backed by an ArrayList: append flattens a stream argument into its
 * elements, and reads go straight to the list. Equality and hashing compare contents through
 * StreamUtilities, so it matches any stream with the same elements.
 */
package com.ibm.xylem.interpreter;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A stream held in a list. Appending a stream appends its elements.
 */
public class ListStream implements IAppendableStream {
    protected ArrayList m_list;

    public ListStream() {
        m_list = new ArrayList();
    }

    /**
     * The given list is held as is, not copied, so later changes to it show in this stream.
     */
    public ListStream(ArrayList list) {
        m_list = list;
    }

    public void append(Object o) {
        // A stream argument is never stored as one element: appending ['a', 'b'] adds 'a' and then
        // 'b', growing the size by two.
        if (o instanceof IStream) {
            for (Iterator i = ((IStream)o).iterator(); i.hasNext();) {
                m_list.add(i.next());
            }
        } else {
            m_list.add(o);
        }
    }

    public Iterator iterator() {
        return m_list.iterator();
    }

    public int size() {
        return m_list.size();
    }

    public Object get(int index) {
        return m_list.get(index);
    }

    public char[] toCharArray() {
        return StreamUtilities.toCharArray(this);
    }

    public boolean equals(Object o) {
        return o instanceof IStream && StreamUtilities.equals(this, (IStream)o);
    }

    public int hashCode() {
        return StreamUtilities.hashCode(this);
    }

    public String toString() {
        return StreamUtilities.toString(this);
    }
}
