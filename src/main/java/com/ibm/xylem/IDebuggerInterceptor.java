package com.ibm.xylem;

import com.ibm.xylem.interpreter.Environment;

/**
 * Observes the interpreter. Instructions call enter themselves; leaving, termination and function
 * contexts go through the null-safe statics of interpreter.Debugger.
 */
public interface IDebuggerInterceptor {
    void enter(Instruction instruction, Environment environment, Function function);

    /** Returns the value the instruction yields (normally the value given). */
    Object leave(Instruction instruction, Environment environment, Function function, Object value);

    void terminate(Instruction instruction, Environment environment, Function function, String message);

    void enterContext(Function function);

    void leaveContext(Function function, Object result);

    /** 0 traces every instruction, identifiers included; higher levels trace less. */
    int getVerbosityLevel();
}
