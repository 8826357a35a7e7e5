package com.ibm.xylem;

import java.util.Arrays;

/**
 * The key of a function specialized to argument types: the types (null where unknown). The
 * specialization keeps the original parameter types in m_originalTypeVariables.
 */
public class TypeSpecializationDerivative {
    protected final Type[] m_types;

    public Type[] m_originalTypeVariables;

    public TypeSpecializationDerivative(Type[] types) {
        m_types = types;
    }

    public boolean equals(Object other) {
        return other instanceof TypeSpecializationDerivative
               && Arrays.equals(m_types, ((TypeSpecializationDerivative)other).m_types);
    }

    public int hashCode() {
        return Arrays.hashCode(m_types);
    }

    /**
     * The specialization of the function to the argument types: a derivative already made for
     * them, or a new copy whose parameters have those types.
     */
    public static Function specializeTypes(Function function, Type[] types) {
        TypeSpecializationDerivative key = new TypeSpecializationDerivative(types);
        Function derivative = function.lookupDerivative(key);
        if (derivative != null) {
            return derivative;
        }
        key.m_originalTypeVariables = Binding.getTypeArrayFromBindingArray(function.getParameters());
        derivative = function.cloneFunctionForFixup(key);
        Binding[] parameters = derivative.getParameters();
        for (int i = 0; i < parameters.length; i++) {
            parameters[i].m_typeEnvironment = null;
            if (types[i] != null) {
                parameters[i].setType(types[i]);
            } else {
                parameters[i].setType(new com.ibm.xylem.types.TypeVariable());
            }
        }
        return derivative;
    }

    public String toString() {
        return Arrays.asList(m_types).toString();
    }
}
