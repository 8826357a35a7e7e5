/*
 * Traces interpretation to a PrintStream, and provides static entry points that instructions call
 * whether or not a debugger is attached. Function entries and exits are printed with an
 * indentation that grows with each entered context. Instruction values are printed only at
 * verbosity 0. The static terminate reports a failure but returns the error, leaving the throw to
 * the caller.
 */
package com.ibm.xylem.interpreter;

import com.ibm.xylem.Function;
import com.ibm.xylem.IDebuggerInterceptor;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.Module;
import com.ibm.xylem.utils.XylemError;

import java.io.PrintStream;

/**
 * A tracing interceptor of the interpreter, and the null-safe statics the instructions call to
 * report leaving, termination and function contexts. The tracer prints each function entered and
 * left, and at verbosity 0 every instruction value, to the given stream.
 */
public class Debugger implements IDebuggerInterceptor {
    private final Module m_module;

    private final PrintStream m_out;

    private final int m_verbosity;

    /**
     * Current nesting of function contexts, kept by enterContext and leaveContext; each level
     * indents a line by two spaces.
     */
    private int m_depth = 0;

    public Debugger(Module module) {
        // Defaults to standard error at verbosity 1, so only function entries, exits and
        // terminations are printed.
        this(module, System.err, 1);
    }

    public Debugger(Module module, PrintStream out, int verbosity) {
        m_module = module;
        m_out = out;
        m_verbosity = verbosity;
    }

    public Module getModule() {
        return m_module;
    }

    private void line(String text) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < m_depth; i++) {
            sb.append("  ");
        }
        m_out.println(sb.append(text));
    }

    /**
     * Nothing is printed on entering an instruction; leave reports its value instead.
     */
    public void enter(Instruction instruction, Environment environment, Function function) {
    }

    public Object leave(Instruction instruction, Environment environment, Function function, Object value) {
        if (m_verbosity == 0) {
            line(instruction.innerToString() + " => " + value);
        }
        return value;
    }

    public void terminate(Instruction instruction, Environment environment, Function function, String message) {
        line("terminated in " + (function != null ? function.getName() : "?") + ": " + message);
    }

    public void enterContext(Function function) {
        line("enter " + function.getName());
        // enterContext raises the depth after printing, and leaveContext lowers it before
        // printing, so a function's enter and leave lines line up. Calls must come in pairs to
        // keep the indentation right.
        m_depth++;
    }

    public void leaveContext(Function function, Object result) {
        m_depth--;
        line("leave " + function.getName() + " => " + result);
    }

    public int getVerbosityLevel() {
        return m_verbosity;
    }

    // ------------------------------------------------------------------ statics used by instructions

    public static Object leave(IDebuggerInterceptor debugger, Instruction instruction, Environment environment,
                               Function function, Object value) {
        // Without a debugger the value passes through unchanged.
        return debugger == null ? value : debugger.leave(instruction, environment, function, value);
    }

    /** Reports the failure and returns the error for the caller to throw. */
    public static RuntimeException terminate(IDebuggerInterceptor debugger, Instruction instruction,
                                             Environment environment, Function function, String message) {
        if (debugger != null) {
            debugger.terminate(instruction, environment, function, message);
        }
        // The message names the function, or "?" when none is known.
        return new XylemError("ERR_SYSTEM", message + " in " + (function != null ? function.getName() : "?"));
    }

    public static void enterContext(IDebuggerInterceptor debugger, Function function) {
        if (debugger != null) {
            debugger.enterContext(function);
        }
    }

    public static void leaveContext(IDebuggerInterceptor debugger, Function function, Object result) {
        if (debugger != null) {
            debugger.leaveContext(function, result);
        }
    }
}
