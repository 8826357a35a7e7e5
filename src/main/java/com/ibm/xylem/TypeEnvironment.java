package com.ibm.xylem;

import com.ibm.xylem.types.TypeVariable;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * The substitution of type variables found by unification while type checking a function.
 * An environment whose function became part of a recursive cycle is redirected to the
 * environment of the cycle, and from then on forwards everything there.
 */
public class TypeEnvironment implements Cloneable {
    private final Module m_module;

    private HashMap m_substitution = new HashMap();

    private TypeEnvironment m_redirect;

    public TypeEnvironment(Module module) {
        m_module = module;
    }

    private TypeEnvironment target() {
        TypeEnvironment te = this;
        while (te.m_redirect != null) {
            te = te.m_redirect;
        }
        return te;
    }

    public Module getModule() {
        return m_module;
    }

    /** Follows the bindings of type variables until a type that is not a bound variable. */
    public Type find(Type type) {
        TypeEnvironment te = target();
        while (type instanceof TypeVariable) {
            Type bound = (Type)te.m_substitution.get(type);
            if (bound == null) {
                break;
            }
            type = bound;
        }
        return type;
    }

    public void bind(TypeVariable variable, Type type) {
        target().m_substitution.put(variable, type);
    }

    /**
     * Makes the two types equal by binding type variables; a type error names both types and the
     * instruction where they met.
     */
    public void unify(Type t1, Type t2, Instruction where) throws TypeCheckException {
        Type a = find(t1);
        Type b = find(t2);
        if (a == b) {
            return;
        }
        if (a instanceof TypeVariable) {
            bindChecked((TypeVariable)a, b, where);
            return;
        }
        if (b instanceof TypeVariable) {
            bindChecked((TypeVariable)b, a, where);
            return;
        }
        a = a.unifiableForm(this);
        b = b.unifiableForm(this);
        if (a.getClass() != b.getClass() || a.getChildTypeCount() != b.getChildTypeCount() || !a.sameConstructor(b)) {
            throw mismatch(t1, t2, where);
        }
        for (int i = 0; i < a.getChildTypeCount(); i++) {
            try {
                unify(a.getChildType(i), b.getChildType(i), where);
            } catch (TypeCheckException e) {
                throw mismatch(t1, t2, where);
            }
        }
    }

    private TypeCheckException mismatch(Type t1, Type t2, Instruction where) {
        return new TypeCheckException("Type mismatch: " + show(t1) + " and " + show(t2)
                                      + (where != null ? " in " + where.innerToString() : ""), where);
    }

    private String show(Type t) {
        return t.resolveTypeAsMuchAsPossible(this, new HashSet()).prettyPrint();
    }

    private void bindChecked(TypeVariable v, Type t, Instruction where) throws TypeCheckException {
        if (occurs(v, t)) {
            throw new TypeCheckException("Infinite type: " + v + " occurs in " + show(t)
                                         + (where != null ? " in " + where.innerToString() : ""), where);
        }
        bind(v, t);
    }

    private boolean occurs(TypeVariable v, Type t) {
        t = find(t);
        if (t == v) {
            return true;
        }
        for (int i = 0; i < t.getChildTypeCount(); i++) {
            if (occurs(v, t.getChildType(i))) {
                return true;
            }
        }
        return false;
    }

    /** Takes over the substitution of the other environment. */
    public void incorporate(TypeEnvironment other) {
        TypeEnvironment source = other.target();
        TypeEnvironment dest = target();
        if (source != dest) {
            dest.m_substitution.putAll(source.m_substitution);
        }
    }

    /** From now on this environment forwards to the given one. */
    public void redirectFrom(TypeEnvironment to) {
        TypeEnvironment t = to.target();
        if (t != this) {
            m_redirect = t;
        }
    }

    /**
     * Resolves each least-upper-bound constraint: the constrained type becomes the type all the
     * types of its set resolve to when they agree, else what the resolver answers. Returns false
     * (or throws, with exception) when one is left unresolved.
     */
    public boolean resolveLUBConstraints(java.util.HashSet constraints, ILUBResolver resolver, boolean exception)
            throws TypeCheckException {
        boolean allResolved = true;
        for (Iterator i = constraints.iterator(); i.hasNext();) {
            LUBConstraint c = (LUBConstraint)i.next();
            Type lub = null;
            boolean agree = true;
            for (Iterator j = c.m_set.iterator(); j.hasNext();) {
                Type t = ((Type)j.next()).resolveType(this);
                if (t == null || (lub != null && !lub.equals(t))) {
                    agree = false;
                }
                if (lub == null) {
                    lub = t;
                }
            }
            if (!agree) {
                lub = resolver != null ? resolver.resolveLUB(c.m_set, this) : null;
            }
            if (lub == null) {
                allResolved = false;
                if (exception) {
                    throw new TypeCheckException("Unable to resolve the least upper bound of " + c.m_set, null);
                }
            } else {
                unify(c.m_t, lub, null);
            }
        }
        return allResolved;
    }

    public Object clone() {
        TypeEnvironment te = new TypeEnvironment(m_module);
        te.m_substitution = new HashMap(target().m_substitution);
        return te;
    }
}
