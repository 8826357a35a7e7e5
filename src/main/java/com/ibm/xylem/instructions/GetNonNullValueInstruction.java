/*
 * Passes a value through unchanged but stops on null. The interpreter ends evaluation through the
 * debugger with an error naming this instruction. Data-flow code wraps reference values in
 * Objects.requireNonNull. BCEL code tests a copy of the value and throws a runtime system error.
 * Primitive values cannot be null, so both generators emit only the operand for them, and the type
 * is the operand's in every case.
 */
package com.ibm.xylem.instructions;

import org.apache.bcel.generic.InstructionHandle;

import com.ibm.xylem.BindingEnvironment;
import com.ibm.xylem.Function;
import com.ibm.xylem.IDebuggerInterceptor;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.Type;
import com.ibm.xylem.TypeCheckException;
import com.ibm.xylem.TypeEnvironment;
import com.ibm.xylem.codegen.CodeGenerationTracker;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;
import com.ibm.xylem.interpreter.Debugger;
import com.ibm.xylem.interpreter.Environment;

import org.apache.bcel.generic.BranchInstruction;

import java.util.LinkedList;

/**
 * A value that must not be null, (get-non-null-value x): x itself; a null x is an error.
 */
public class GetNonNullValueInstruction extends UnaryPrimopInstruction
{
    public GetNonNullValueInstruction()
    {
    }

    public GetNonNullValueInstruction(Instruction operand)
    {
        super(operand);
    }

    public Type typeCheck(TypeEnvironment env, BindingEnvironment bindings, LinkedList stack) throws TypeCheckException
    {
        doDefaultTypeCheck(env, bindings, stack);
        return setCachedType(m_operand.typeCheck(env, bindings, stack));
    }

    public Type getType(TypeEnvironment env, BindingEnvironment bindings)
    {
        return m_operand.getType(env, bindings);
    }

    public Instruction cloneWithoutTypeInformation()
    {
        return new GetNonNullValueInstruction(m_operand.cloneWithoutTypeInformation());
    }

    public Object evaluate(Environment env, Function function, IDebuggerInterceptor debugger, boolean last)
    {
        if (debugger != null)
            debugger.enter(this, env, function);
        Object value = m_operand.evaluate(env, function, debugger, false);
        if (value == null)
            throw Debugger.terminate(debugger, this, env, function, "null value in " + this);
        return Debugger.leave(debugger, this, env, function, value);
    }

    public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper helper, CodeGenerationTracker tracker, String prefix, boolean dataflowRequired)
    {
        Type type = tracker.resolveType(m_operand);
        String value = tracker.generateConventionally(m_operand, helper);
        // A type whose default value is not the literal null, such as a number type, is treated as
        // primitive and gets no check.
        if (!type.getDefaultValue().equals("null"))
            return value;
        // requireNonNull returns its argument when that argument is not null, so the expression
        // still yields the value.
        return "java.util.Objects.requireNonNull(" + value + ")";
    }

    public void generateCode(BCELCodeGenerationHelper helper, CodeGenerationTracker tracker, String targetTupleRef,
                             InstructionHandle target, InstructionListBuilder builder)
    {
        org.apache.bcel.generic.Type type = tracker.resolveType(m_operand).getImplementationType(helper);
        tracker.generateConventionally(m_operand, helper, null, builder);
        // Primitive values on the JVM stack cannot be null, so nothing is appended after the
        // operand.
        if (type instanceof org.apache.bcel.generic.BasicType)
            return;
        // IFNONNULL consumes the copy, so the original value stays on the stack for the code that
        // follows; on null the branch falls through to the throw.
        builder.appendDUP();
        BranchInstruction ok = new org.apache.bcel.generic.IFNONNULL(null);
        builder.append(ok);
        builder.appendThrowRuntimeSystemError("null value");
        // The NOP is only a landing point for the branch, placed after the throw.
        ok.setTarget(builder.appendNOP());
    }

    public String innerToString()
    {
        return "get-non-null-value";
    }
}
