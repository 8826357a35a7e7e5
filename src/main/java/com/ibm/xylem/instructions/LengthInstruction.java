/*
 * Gives the number of elements of a stream as an int. Type checking unifies the operand with a
 * stream of any element type, and the interpreter asks the IStream for its size. Both code
 * generators treat the stream's implementation as a Java array: the source form reads .length and
 * the bytecode form uses arraylength.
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
import com.ibm.xylem.interpreter.IStream;
import com.ibm.xylem.types.IntType;
import com.ibm.xylem.types.StreamType;
import com.ibm.xylem.types.TypeVariable;

import java.util.LinkedList;

/**
 * The number of elements of a stream, (length s).
 */
public class LengthInstruction extends UnaryPrimopInstruction
{
    public LengthInstruction()
    {
    }

    public LengthInstruction(Instruction operand)
    {
        super(operand);
    }

    public Type typeCheck(TypeEnvironment env, BindingEnvironment bindings, LinkedList stack) throws TypeCheckException
    {
        doDefaultTypeCheck(env, bindings, stack);
        // The element type is a fresh variable, so a stream of any element type is accepted, while
        // an operand that is not a stream fails unification.
        env.unify(m_operand.typeCheck(env, bindings, stack), new StreamType(new TypeVariable()), this);
        return setCachedType(IntType.s_intType);
    }

    public Type getType(TypeEnvironment env, BindingEnvironment bindings)
    {
        return IntType.s_intType;
    }

    public Instruction cloneWithoutTypeInformation()
    {
        return new LengthInstruction(m_operand.cloneWithoutTypeInformation());
    }

    public boolean isStatic(BindingEnvironment bindings)
    {
        // The length is static exactly when the operand is.
        return m_operand.isStatic(bindings);
    }

    public Object evaluate(Environment env, Function function, IDebuggerInterceptor debugger, boolean last)
    {
        if (debugger != null)
            debugger.enter(this, env, function);
        // The operand must evaluate to an IStream; for example, a stream of three characters gives
        // 3.
        IStream s = (IStream) m_operand.evaluate(env, function, debugger, false);
        return Debugger.leave(debugger, this, env, function, Integer.valueOf(s.size()));
    }

    public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper helper, CodeGenerationTracker tracker, String prefix, boolean dataflowRequired)
    {
        return tracker.generateConventionally(m_operand, helper) + ".length";
    }

    public void generateCode(BCELCodeGenerationHelper helper, CodeGenerationTracker tracker, String targetTupleRef,
                             InstructionHandle target, InstructionListBuilder builder)
    {
        tracker.generateConventionally(m_operand, helper, null, builder);
        // arraylength replaces the array reference on the stack with its int length.
        builder.appendArrayLength();
    }

    public String innerToString()
    {
        return "length";
    }
}
