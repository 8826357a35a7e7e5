package com.ibm.xtq.xslt.xylem.types;

import com.ibm.xtq.xml.xdm.ref.XDMCurrentNodeListFilter;
import com.ibm.xylem.Type;
import com.ibm.xylem.TypeEnvironment;
import com.ibm.xylem.types.JavaObjectType;

/**
 * The Xylem type of a current-node-list filter: an XDMCurrentNodeListFilter object, in the
 * interpreter and in generated code. It unifies with the Java object type of that interface.
 */
public class CurrentNodeListFilterType extends JavaObjectType {
    private static final long serialVersionUID = 1L;

    public static final CurrentNodeListFilterType s_currentNodeListFilterType = new CurrentNodeListFilterType();

    private CurrentNodeListFilterType() {
        super(XDMCurrentNodeListFilter.class.getName());
    }

    public Type unifiableForm(TypeEnvironment env) {
        return new JavaObjectType(getClassName());
    }
}
