package com.ibm.xylem.interpreter;

import com.ibm.xylem.Function;
import com.ibm.xylem.IBinding;

import java.util.HashMap;

/**
 * The values of the bindings while the interpreter runs, and the memoized results of functions.
 */
public class Environment {
    private final HashMap m_values = new HashMap();

    private final HashMap m_memo = new HashMap();

    /** Binds the value; returns the value the binding held before (null if none). */
    public Object bind(IBinding binding, Object value) {
        return m_values.put(binding, value);
    }

    public Object lookupBinding(IBinding binding) {
        return m_values.get(binding);
    }

    public Object lookupMemoizedFunction(Function function) {
        return m_memo.get(function);
    }

    public void memoizeFunction(Function function, Object result) {
        m_memo.put(function, result);
    }
}
