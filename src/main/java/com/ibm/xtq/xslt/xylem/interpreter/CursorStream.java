package com.ibm.xtq.xslt.xylem.interpreter;

import com.ibm.xtq.xml.xdm.XDMCursor;

/**
 * The interpreter's value of the cursor type: it holds the XDMCursor that generated code would
 * hold directly.
 */
public class CursorStream {

    private final XDMCursor m_cursor;

    public CursorStream(XDMCursor cursor) {
        m_cursor = cursor;
    }

    public XDMCursor getCursor() {
        return m_cursor;
    }
}
