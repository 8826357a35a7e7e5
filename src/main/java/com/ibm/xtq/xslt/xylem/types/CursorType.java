package com.ibm.xtq.xslt.xylem.types;

import com.ibm.xtq.xml.xdm.XDMCursor;
import com.ibm.xylem.Type;
import com.ibm.xylem.TypeEnvironment;
import com.ibm.xylem.types.JavaObjectType;

import org.apache.bcel.generic.ObjectType;

/**
 * The Xylem type of XDM cursors: generated code holds XDMCursor objects, the interpreter holds
 * each in a CursorStream. It is the Java object type of XDMCursor: a parameter written
 * com.ibm.xtq.xml.xdm.XDMCursor in Xylem text unifies with it.
 */
public class CursorType extends JavaObjectType {
    private static final long serialVersionUID = 1L;

    public static final String s_className = XDMCursor.class.getName();

    public static final ObjectType s_bcelType = new ObjectType(s_className);

    public static final CursorType s_cursorType = new CursorType();

    private CursorType() {
        super(s_className);
    }

    public Type unifiableForm(TypeEnvironment env) {
        return new JavaObjectType(s_className);
    }
}
