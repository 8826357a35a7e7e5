/*
 * Evaluates and compiles (stream-element s i). Type checking requires s to be a stream and i an
 * int, and gives the stream's element type. The interpreter reads element i from an IStream, while
 * both code generators treat the stream as a Java array and index it. getType either recomputes
 * the type from the operand's resolved type or falls back on the type cached by typeCheck, so
 * typeCheck must have run before that fallback is useful.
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
 * The element of a stream at an index counted from 0, (stream-element s i).
 */
public class StreamElementInstruction extends BinaryPrimopInstruction
{
    public StreamElementInstruction()
    {
    }

    public StreamElementInstruction(Instruction stream, Instruction index)
    {
        super(stream, index);
    }

    public Type typeCheck(TypeEnvironment env, BindingEnvironment bindings, LinkedList stack) throws TypeCheckException
    {
        doDefaultTypeCheck(env, bindings, stack);
        // A fresh type variable stands for the element type. Unifying the first operand with a
        // stream of it binds the variable, so the returned type becomes the stream's element type
        // once unification completes.
        TypeVariable element = new TypeVariable();
        env.unify(m_operand1.typeCheck(env, bindings, stack), new StreamType(element), this);
        env.unify(m_operand2.typeCheck(env, bindings, stack), IntType.s_intType, this);
        return setCachedType(element);
    }

    public Type getType(TypeEnvironment env, BindingEnvironment bindings)
    {
        Type t = m_operand1.getType(env, bindings);
        // The operand's type may still be a type variable, so it is resolved first. Only when it
        // resolves to a stream is its element type returned; otherwise the type cached by
        // typeCheck is used.
        Type resolved = t.resolveType(env);
        if (resolved instanceof StreamType)
            return ((StreamType) resolved).getElementType();
        return getCachedType();
    }

    public Instruction cloneWithoutTypeInformation()
    {
        return new StreamElementInstruction(m_operand1.cloneWithoutTypeInformation(), m_operand2.cloneWithoutTypeInformation());
    }

    public Object evaluate(Environment env, Function function, IDebuggerInterceptor debugger, boolean last)
    {
        if (debugger != null)
            debugger.enter(this, env, function);
        // The stream is evaluated before the index, so side effects and debugger events come in
        // operand order. The index must evaluate to an Integer.
        IStream s = (IStream) m_operand1.evaluate(env, function, debugger, false);
        int index = ((Integer) m_operand2.evaluate(env, function, debugger, false)).intValue();
        return Debugger.leave(debugger, this, env, function, s.get(index));
    }

    public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper helper, CodeGenerationTracker tracker, String prefix, boolean dataflowRequired)
    {
        // Generated source indexes the stream as an array: operands s and i give the text "s[i]".
        return tracker.generateConventionally(m_operand1, helper) + "[" + tracker.generateConventionally(m_operand2, helper) + "]";
    }

    public void generateCode(BCELCodeGenerationHelper helper, CodeGenerationTracker tracker, String targetTupleRef,
                             InstructionHandle target, InstructionListBuilder builder)
    {
        // The stream's resolved type is needed for the array load. It is cast to StreamType, so
        // the first operand must resolve to a stream here.
        StreamType type = (StreamType) tracker.resolveType(m_operand1);
        // The array reference has to be pushed before the index, because an array load takes them
        // from the operand stack in that order.
        tracker.generateConventionally(m_operand1, helper, null, builder);
        tracker.generateConventionally(m_operand2, helper, null, builder);
        builder.appendArrayLoad(type);
    }

    public String innerToString()
    {
        return "stream-element";
    }
}
