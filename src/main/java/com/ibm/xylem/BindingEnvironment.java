package com.ibm.xylem;

import java.io.Serializable;
import java.util.HashMap;

/**
 * The names in scope at a point of the program: a chain of scopes, each holding one binding or,
 * once prepareHashMap has run, a table of them. Lookups go outward through the parents.
 */
public class BindingEnvironment implements Serializable {
    private static final long serialVersionUID = 1L;

    private final BindingEnvironment m_parent;

    private IBinding m_binding;

    private HashMap m_bindings;

    public BindingEnvironment() {
        this(null);
    }

    public BindingEnvironment(BindingEnvironment parent) {
        m_parent = parent;
    }

    public BindingEnvironment(BindingEnvironment parent, IBinding binding) {
        m_parent = parent;
        m_binding = binding;
    }

    public BindingEnvironment getParent() {
        return m_parent;
    }

    /** Makes this scope keep its bindings in a table, for scopes that take many. */
    public void prepareHashMap() {
        if (m_bindings == null) {
            m_bindings = new HashMap();
            if (m_binding != null) {
                m_bindings.put(m_binding.getName(), m_binding);
                m_binding = null;
            }
        }
    }

    /** Adds the binding to this scope; a binding of the same name here is replaced. */
    public void setVariableBinding(IBinding binding) {
        if (m_bindings == null && (m_binding == null || m_binding.getName().equals(binding.getName()))) {
            m_binding = binding;
            return;
        }
        prepareHashMap();
        m_bindings.put(binding.getName(), binding);
    }

    /** The innermost binding of the name, or null. */
    public IBinding getVariableBinding(Object name) {
        for (BindingEnvironment e = this; e != null; e = e.m_parent) {
            if (e.m_bindings != null) {
                IBinding b = (IBinding)e.m_bindings.get(name);
                if (b != null) {
                    return b;
                }
            } else if (e.m_binding != null && e.m_binding.getName().equals(name)) {
                return e.m_binding;
            }
        }
        return null;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer("[");
        for (BindingEnvironment e = this; e != null; e = e.m_parent) {
            if (e.m_bindings != null) {
                sb.append(e.m_bindings.keySet()).append(' ');
            } else if (e.m_binding != null) {
                sb.append(e.m_binding.getName()).append(' ');
            }
        }
        return sb.append(']').toString();
    }
}
