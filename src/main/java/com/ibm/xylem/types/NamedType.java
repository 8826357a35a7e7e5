package com.ibm.xylem.types;

import com.ibm.xylem.Module;
import com.ibm.xylem.Type;
import com.ibm.xylem.TypeEnvironment;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.utils.XylemError;

/**
 * A reference by name to a data type of the module, with its type arguments: Name or
 * (Name T1 ...). Two named types unify when the names are equal and the arguments unify.
 */
public class NamedType extends Type {
    private static final long serialVersionUID = 1L;

    protected final String m_name;

    protected Type[] m_typeParameters;

    public NamedType(String name) {
        this(name, new Type[0]);
    }

    public NamedType(String name, Type[] typeParameters) {
        m_name = name;
        // a Type[] of its own, which may take any type (the array given may be a TypeVariable[])
        m_typeParameters = java.util.Arrays.copyOf(typeParameters, typeParameters.length, Type[].class);
    }

    public String getName() {
        return m_name;
    }

    /** The type arguments, or null when the named type has none. */
    public Type[] getTypeParameters() {
        return m_typeParameters.length == 0 ? null : m_typeParameters;
    }

    public int getChildTypeCount() {
        return m_typeParameters.length;
    }

    public Type getChildType(int index) {
        return m_typeParameters[index];
    }

    public void setChildType(int index, Type type) {
        m_typeParameters[index] = type;
    }

    protected Object clone() throws CloneNotSupportedException {
        NamedType t = (NamedType)super.clone();
        t.m_typeParameters = java.util.Arrays.copyOf(m_typeParameters, m_typeParameters.length, Type[].class);
        return t;
    }

    public boolean sameConstructor(Type other) {
        return m_name.equals(((NamedType)other).m_name);
    }

    public boolean equals(Object other) {
        return super.equals(other) && sameConstructor((Type)other);
    }

    public int hashCode() {
        return 31 * super.hashCode() + m_name.hashCode();
    }

    /** The type definition the name stands for in the module of the environment. */
    public CompoundType resolveName(TypeEnvironment env) {
        return resolveName(env.getModule());
    }

    public CompoundType resolveName(Module module) {
        CompoundType t = module.lookupCompoundType(m_name);
        if (t == null && m_typeParameters.length > 0) {
            AbstractDataTypeLambda lambda = module.getGenericADT(m_name);
            if (lambda != null) {
                t = lambda.applyADT(module, m_typeParameters);
            }
        }
        if (t == null) {
            throw new XylemError("ERR_SYSTEM", "Unknown type " + m_name);
        }
        return t;
    }

    public AbstractDataType resolveNameToADT(TypeEnvironment env) {
        return (AbstractDataType)resolveName(env);
    }

    public AbstractDataType resolveNameToADT(Module module) {
        return (AbstractDataType)resolveName(module);
    }

    public String getImplementationName(BCELCodeGenerationHelper helper) {
        return helper.getClassName() + "$" + helper.getSafeName(m_name);
    }

    public String getImplementationName(DataFlowCodeGenerationHelper helper) {
        return helper.getSafeName(m_name);
    }

    public String toString() {
        if (m_typeParameters.length == 0) {
            return m_name;
        }
        StringBuffer sb = new StringBuffer("(" + m_name);
        for (int i = 0; i < m_typeParameters.length; i++) {
            sb.append(' ').append(m_typeParameters[i].prettyPrint());
        }
        return sb.append(')').toString();
    }
}
