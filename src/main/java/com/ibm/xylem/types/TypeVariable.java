package com.ibm.xylem.types;

import com.ibm.xylem.Type;
import com.ibm.xylem.TypeEnvironment;

import java.util.Map;
import java.util.Set;

/**
 * An unknown type, bound by unification in a TypeEnvironment. Each instance is a distinct
 * variable; it prints as ?N.
 */
public class TypeVariable extends Type {
    private static final long serialVersionUID = 1L;

    private static int s_counter = 0;

    private final int m_id;

    public TypeVariable() {
        synchronized (TypeVariable.class) {
            m_id = s_counter++;
        }
    }

    public Type resolveType(TypeEnvironment env) {
        if (env == null) {
            return null;
        }
        Type t = env.find(this);
        return t instanceof TypeVariable ? null : t.resolveType(env);
    }

    /**
     * Resolves what the variable is bound to; a variable met again while resolving its own
     * binding (a recursive type) is left as it is.
     */
    public Type resolveTypeAsMuchAsPossible(TypeEnvironment env, Set boundTypeVariables) {
        if (env == null) {
            return this;
        }
        Type t = env.find(this);
        if (t instanceof TypeVariable || boundTypeVariables.contains(this)) {
            return t instanceof TypeVariable ? t : this;
        }
        boundTypeVariables.add(this);
        try {
            return t.resolveTypeAsMuchAsPossible(env, boundTypeVariables);
        } finally {
            boundTypeVariables.remove(this);
        }
    }

    public Type replaceType(Map replacements) {
        Type t = (Type)replacements.get(this);
        return t != null ? t : this;
    }

    public Type duplicateType(Map duplicatedTypes) {
        Type t = (Type)duplicatedTypes.get(this);
        if (t == null) {
            t = new TypeVariable();
            duplicatedTypes.put(this, t);
        }
        return t;
    }

    public boolean isFullySpecified() {
        return false;
    }

    public boolean equals(Object other) {
        return other == this;
    }

    public int hashCode() {
        return m_id;
    }

    public String toString() {
        return "?" + m_id;
    }
}
