package com.ibm.xtq.xslt.xylem.interpreter;

import com.ibm.xtq.xml.xdm.XDMCursor;
import com.ibm.xylem.interpreter.IStream;
import com.ibm.xylem.utils.XylemError;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The interpreter's value of the cursor type: it holds the XDMCursor that generated code would
 * hold directly. As a stream (for foreach), its elements are the cursors of its single nodes, in
 * order; the held cursor is not moved.
 */
public class CursorStream implements IStream {

    private final XDMCursor m_cursor;

    public CursorStream(XDMCursor cursor) {
        m_cursor = cursor;
    }

    public XDMCursor getCursor() {
        return m_cursor;
    }

    private ArrayList items() {
        ArrayList items = new ArrayList();
        if (!m_cursor.isEmpty()) {
            XDMCursor c = m_cursor.cloneXDMCursor();
            do {
                items.add(new CursorStream(c.singleNode()));
            } while (c.nextNode());
        }
        return items;
    }

    public Iterator iterator() {
        return items().iterator();
    }

    public int size() {
        return items().size();
    }

    public Object get(int index) {
        return items().get(index);
    }

    public char[] toCharArray() {
        throw new XylemError("ERR_SYSTEM", "a cursor is no character stream");
    }
}
