/*
 * Describes a mutable cell type by its element type, which is its one child. Both code generators
 * map each slot type to a class named from the hex hash of its printed text, and request
 * generation of that class whenever the name is asked for. BCEL then refers to it as an object
 * type.
 */
package com.ibm.xylem.types;

import org.apache.bcel.generic.ObjectType;
import com.ibm.xylem.Type;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;

/**
 * (slot T): a mutable cell holding a value of type T.
 */
public class SlotType extends Type {
    private static final long serialVersionUID = 1L;

    protected Type m_elementType;

    public SlotType(Type elementType) {
        m_elementType = elementType;
    }

    public Type getElementType() {
        return m_elementType;
    }

    public int getChildTypeCount() {
        return 1;
    }

    /**
     * The index is not checked, so every index means the element type.
     */
    public Type getChildType(int index) {
        return m_elementType;
    }

    public void setChildType(int index, Type type) {
        m_elementType = type;
    }

    /**
     * Equal printed forms give equal names, so every (slot A) with the same A shares one generated
     * class.
     */
    private String hex() {
        return Integer.toHexString(prettyPrint().hashCode());
    }

    /** Generated code holds a slot in an object of a class per slot type. */
    public String getImplementationName(BCELCodeGenerationHelper helper) {
        // The BCEL name nests the class under the helper's class: outer name, $slot_, then the
        // hex.
        String name = helper.getClassName() + "$slot_" + hex();
        helper.requestSlotTypeGeneration(name, this);
        return name;
    }

    /**
     * Requesting the JVM type also triggers the class request, through getImplementationName.
     */
    public org.apache.bcel.generic.Type getImplementationType(BCELCodeGenerationHelper helper) {
        return new ObjectType(getImplementationName(helper));
    }

    /**
     * The data-flow name has no outer-class prefix: it is Slot_ plus the hex.
     */
    public String getImplementationName(DataFlowCodeGenerationHelper helper) {
        String name = "Slot_" + hex();
        helper.requestSlotTypeGeneration(name, this);
        return name;
    }

    public String toString() {
        return "(slot " + m_elementType.prettyPrint() + ")";
    }
}
