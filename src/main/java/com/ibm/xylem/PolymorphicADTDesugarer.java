package com.ibm.xylem;

import com.ibm.xylem.types.NamedType;
import com.ibm.xylem.types.TupleType;

import java.util.HashSet;

/**
 * Replaces the instances of generic data types in a function's types by the data types applied
 * to their arguments, resolved in the function's type environment.
 */
public class PolymorphicADTDesugarer {
    protected final TypeEnvironment m_typeEnvironment;

    protected final BindingEnvironment m_bindingEnvironment;

    public PolymorphicADTDesugarer(TypeEnvironment typeEnvironment, BindingEnvironment bindingEnvironment) {
        m_typeEnvironment = typeEnvironment;
        m_bindingEnvironment = bindingEnvironment;
    }

    /** The type of the instruction, resolved as far as known. */
    public Type resolveType(Instruction instruction) {
        return instruction.getType(m_typeEnvironment, m_bindingEnvironment)
                          .resolveTypeAsMuchAsPossible(m_typeEnvironment, new HashSet());
    }

    /** The type with each generic data type instance replaced by the applied data type's named type. */
    public Type convertType(Type type) {
        type = type.resolveTypeAsMuchAsPossible(m_typeEnvironment, new HashSet());
        if (type instanceof NamedType && ((NamedType)type).getTypeParameters().length > 0) {
            return ((NamedType)type).resolveNameToADT(m_typeEnvironment).getNamedType();
        }
        for (int i = 0; i < type.getChildTypeCount(); i++) {
            type.setChildType(i, convertType(type.getChildType(i)));
        }
        return type;
    }

    public Type convertType(TupleType type) {
        return convertType((Type)type);
    }
}
