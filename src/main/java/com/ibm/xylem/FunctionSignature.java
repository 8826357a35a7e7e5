/*
 * Captures a function's name, parameter types and return type when it is constructed, so the
 * signature can be serialized and printed apart from the function.
 */
package com.ibm.xylem;

import java.io.Serializable;

/**
 * The exported face of a function: its name, parameter types and return type.
 */
public class FunctionSignature implements Serializable {
    private static final long serialVersionUID = 1L;

    protected String m_functionName;

    public Type[] m_parameterTypes;

    public Type m_returnType;

    public FunctionSignature(Function function) {
        m_functionName = function.getName();
        // The array holds the types the parameter bindings have now, so a later setType on a
        // binding does not change it.
        m_parameterTypes = Binding.getTypeArrayFromBindingArray(function.getParameters());
        m_returnType = function.getReturnType();
    }

    public String getFunctionName() {
        return m_functionName;
    }

    public Type[] getParameterTypes() {
        return m_parameterTypes;
    }

    public Type getReturnType() {
        return m_returnType;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer("(" + m_functionName);
        for (int i = 0; i < m_parameterTypes.length; i++) {
            sb.append(' ').append(m_parameterTypes[i].prettyPrint());
        }
        // A missing return type prints as "?"; for example, a function f with no parameters and no
        // return type prints as "(f -> ?)".
        sb.append(" -> ").append(m_returnType == null ? "?" : m_returnType.prettyPrint());
        return sb.append(')').toString();
    }
}
