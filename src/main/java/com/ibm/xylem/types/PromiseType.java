/*
 * Describes a delayed value by its single body type, which is its only child. Code generation
 * names one class per promise type from the hex hash of its printed form, and asks the helper to
 * generate that class while naming it. The BCEL path then uses an object type of that name as the
 * JVM type.
 */
package com.ibm.xylem.types;

import org.apache.bcel.generic.ObjectType;
import com.ibm.xylem.Type;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;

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

    /**
     * The index is ignored, so every index reads or writes the body type.
     */
    public Type getChildType(int index) {
        return m_bodyType;
    }

    public void setChildType(int index, Type type) {
        m_bodyType = type;
    }

    /**
     * The hash is taken over the printed form, so every (promise A) with the same A maps to the
     * same class name.
     */
    private String hex() {
        return Integer.toHexString(prettyPrint().hashCode());
    }

    /** Generated code holds a promise in an object of a class per promise type, with memoize() giving the value. */
    public String getImplementationName(DataFlowCodeGenerationHelper helper) {
        String name = "Promise_" + hex();
        helper.requestPromiseTypeGeneration(name, this);
        return name;
    }

    public String getImplementationName(BCELCodeGenerationHelper helper) {
        // The nested name joins the helper's class name, $promise_ and the hex.
        String name = helper.getClassName() + "$promise_" + hex();
        helper.requestPromiseTypeGeneration(name, this);
        return name;
    }

    /**
     * This goes through getImplementationName, so asking for the JVM type also requests the class
     * generation.
     */
    public org.apache.bcel.generic.Type getImplementationType(BCELCodeGenerationHelper helper) {
        return new ObjectType(getImplementationName(helper));
    }

    public String toString() {
        return "(promise " + m_bodyType.prettyPrint() + ")";
    }
}
