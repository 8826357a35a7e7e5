package com.ibm.xylem;

import com.ibm.xylem.codegen.CodeGenerationHelper;
import com.ibm.xylem.instructions.LetInstruction;
import com.ibm.xylem.types.TypeVariable;

import java.io.Serializable;

/**
 * A name bound to a value of a type: a function parameter, a pattern variable, a loop variable.
 * A binding without a declared type gets a fresh type variable, resolved in m_typeEnvironment.
 */
public class Binding implements IBinding, Serializable {
    private static final long serialVersionUID = 1L;

    public Object m_name;

    public Type m_type;

    /** The type environment the binding's type variables are resolved in, when known. */
    public TypeEnvironment m_typeEnvironment;

    protected ISpecialForm m_origin;

    public Binding(Object name) {
        this(name, null, (ISpecialForm)null);
    }

    public Binding(Object name, Type type) {
        this(name, type, (ISpecialForm)null);
    }

    public Binding(Object name, ISpecialForm origin) {
        this(name, null, origin);
    }

    public Binding(Object name, Type type, ISpecialForm origin) {
        m_name = name;
        m_type = type != null ? type : new TypeVariable();
        m_origin = origin;
    }

    public Binding(Object name, Type type, TypeEnvironment typeEnvironment) {
        this(name, type, (ISpecialForm)null);
        m_typeEnvironment = typeEnvironment;
    }

    public Object getName() {
        return m_name;
    }

    public void setName(Object name) {
        m_name = name;
    }

    public Type getBindingType() {
        return m_type;
    }

    /** The type as far as known: resolved in the binding's own type environment when it has one. */
    public Type getBindingType(TypeEnvironment typeEnvironment, BindingEnvironment bindingEnvironment) {
        if (m_typeEnvironment != null && m_typeEnvironment != typeEnvironment) {
            Type t = m_type.resolveType(m_typeEnvironment);
            if (t != null) {
                return t;
            }
        }
        return m_type;
    }

    public void setType(Type type) {
        m_type = type;
    }

    public TypeEnvironment getTypeEnvironment() {
        return m_typeEnvironment;
    }

    public void setTypeEnvironment(TypeEnvironment typeEnvironment) {
        m_typeEnvironment = typeEnvironment;
    }

    public LetInstruction getLet() {
        return null;
    }

    public ISpecialForm getOrigin() {
        return m_origin;
    }

    public int compareTo(Object other) {
        return compare(this, other);
    }

    public String toString() {
        return m_name + "@" + m_type;
    }

    /** Orders bindings by the text of their names. */
    public static int compare(IBinding binding, Object other) {
        Object otherName = other instanceof IBinding ? ((IBinding)other).getName() : other;
        return String.valueOf(binding.getName()).compareTo(String.valueOf(otherName));
    }

    public static Object[] getNames(Binding[] bindings) {
        Object[] names = new Object[bindings.length];
        for (int i = 0; i < bindings.length; i++) {
            names[i] = bindings[i].getName();
        }
        return names;
    }

    /** New bindings, each with a fresh type variable, for the names. */
    public static Binding[] getBindings(Object[] names) {
        Binding[] bindings = new Binding[names.length];
        for (int i = 0; i < names.length; i++) {
            bindings[i] = new Binding(names[i]);
        }
        return bindings;
    }

    /** Copies of the bindings, with the same names and types and no type environment. */
    public static Binding[] cloneBindings(Binding[] bindings) {
        Binding[] copies = new Binding[bindings.length];
        for (int i = 0; i < bindings.length; i++) {
            copies[i] = new Binding(bindings[i].m_name, bindings[i].m_type, bindings[i].m_origin);
        }
        return copies;
    }

    public static Type[] getTypeArrayFromBindingArray(Binding[] bindings) {
        Type[] types = new Type[bindings.length];
        for (int i = 0; i < bindings.length; i++) {
            types[i] = bindings[i].getBindingType();
        }
        return types;
    }

    /** The name of the generated variable holding the binding's value. */
    public static String generateVariableName(IBinding binding, CodeGenerationHelper helper) {
        return helper.getSafeName(String.valueOf(binding.getName()));
    }
}
