package com.ibm.xylem.types;

import com.ibm.xylem.Type;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;

/**
 * (promise T): a delayed value of type T.
 */
public class PromiseType extends Type {
    private static final long serialVersionUID = 1L;

    protected Type m_bodyType;

    public PromiseType(Type bodyType) {
        m_bodyType = bodyType;
    }

    public Type getBodyType() {
        return m_bodyType;
    }

    public int getChildTypeCount() {
        return 1;
    }

    public Type getChildType(int index) {
        return m_bodyType;
    }

    public void setChildType(int index, Type type) {
        m_bodyType = type;
    }

    /** Generated code holds a promise in an object with a memoize() method giving the value. */
    public String getImplementationName(DataFlowCodeGenerationHelper helper) {
        return "Promise_" + helper.getSafeName(m_bodyType.getImplementationName(helper).replace('.', '_').replace("[]", "_array"));
    }

    public String toString() {
        return "(promise " + m_bodyType.prettyPrint() + ")";
    }
}
