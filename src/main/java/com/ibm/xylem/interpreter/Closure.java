/*
 * Represents a function value: the free bindings with the values they had when the closure was
 * made, the body, its parameters and the enclosing function. evaluate binds the free values and
 * then the arguments in the shared Environment, runs the body, and restores every binding's
 * earlier value even when the body throws. This lets closure calls nest and recurse over one
 * Environment.
 */
package com.ibm.xylem.interpreter;

import com.ibm.xylem.Binding;
import com.ibm.xylem.Function;
import com.ibm.xylem.IBinding;
import com.ibm.xylem.IDebuggerInterceptor;
import com.ibm.xylem.Instruction;

import java.net.URL;

/**
 * A function value: a body with its parameters and the values its free bindings had when it was
 * made.
 */
public class Closure {
    private final IBinding[] m_freeBindings;

    private final Object[] m_freeValues;

    private final Function m_function;

    private final Instruction m_body;

    private final Binding[] m_parameters;

    private final URL m_sourceFilename;

    private final int m_sourceLineNumber;

    public Closure(IBinding[] freeBindings, Object[] freeValues, Function function, Instruction body,
                   Binding[] parameters, URL sourceFilename, int sourceLineNumber) {
        m_freeBindings = freeBindings;
        m_freeValues = freeValues;
        m_function = function;
        m_body = body;
        m_parameters = parameters;
        m_sourceFilename = sourceFilename;
        m_sourceLineNumber = sourceLineNumber;
    }

    public Binding[] getParameters() {
        return m_parameters;
    }

    public Instruction getBody() {
        return m_body;
    }

    /**
     * Runs the body with the free bindings and the parameters bound; the bindings get their
     * previous values back afterwards.
     */
    public Object evaluate(Environment environment, Object[] arguments, IDebuggerInterceptor debugger) {
        int nf = m_freeBindings.length;
        // Slots 0 to nf-1 hold the previous values of the free bindings, and the slots from nf
        // onward hold those of the parameters. arguments needs at least one entry per parameter.
        Object[] saved = new Object[nf + m_parameters.length];
        for (int i = 0; i < nf; i++) {
            saved[i] = environment.bind(m_freeBindings[i], m_freeValues[i]);
        }
        for (int i = 0; i < m_parameters.length; i++) {
            saved[nf + i] = environment.bind(m_parameters[i], arguments[i]);
        }
        try {
            return m_body.evaluate(environment, m_function, debugger, false);
        } finally {
            // Restoring runs in the reverse of the binding order, so a binding bound twice ends
            // with the value it had before the first bind.
            for (int i = m_parameters.length - 1; i >= 0; i--) {
                environment.bind(m_parameters[i], saved[nf + i]);
            }
            for (int i = nf - 1; i >= 0; i--) {
                environment.bind(m_freeBindings[i], saved[i]);
            }
        }
    }

    public String toString() {
        // Prints (closure), or (closure file:line) when a source file is known.
        return "(closure" + (m_sourceFilename != null ? " " + m_sourceFilename + ":" + m_sourceLineNumber : "") + ")";
    }
}
