/*
 * Converts an operand of any type to its String.valueOf text and yields it as a stream of
 * characters. The interpreter wraps the text in a StringStream. Both code generators call
 * String.valueOf and then toCharArray, so compiled code represents the stream as a char array.
 * typeCheck places no constraint on the operand, and its resolved type decides which valueOf
 * overload the bytecode calls.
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
import com.ibm.xylem.interpreter.StringStream;
import com.ibm.xylem.types.CharType;
import com.ibm.xylem.types.StreamType;

import java.util.LinkedList;

/**
 * The characters of a primitive value as Java writes it (String.valueOf), as a stream of
 * characters, (primitive-to-string x).
 */
public class PrimitiveToStringInstruction extends UnaryPrimopInstruction
{
    public PrimitiveToStringInstruction()
    {
    }

    public PrimitiveToStringInstruction(Instruction operand)
    {
        super(operand);
    }

    public Type typeCheck(TypeEnvironment env, BindingEnvironment bindings, LinkedList stack) throws TypeCheckException
    {
        doDefaultTypeCheck(env, bindings, stack);
        // The operand is type-checked only for its own sake; its type is not unified with
        // anything.
        m_operand.typeCheck(env, bindings, stack);
        return setCachedType(new StreamType(CharType.s_charType));
    }

    public Type getType(TypeEnvironment env, BindingEnvironment bindings)
    {
        return new StreamType(CharType.s_charType);
    }

    public Instruction cloneWithoutTypeInformation()
    {
        return new PrimitiveToStringInstruction(m_operand.cloneWithoutTypeInformation());
    }

    public boolean isStatic(BindingEnvironment bindings)
    {
        return m_operand.isStatic(bindings);
    }

    public Object evaluate(Environment env, Function function, IDebuggerInterceptor debugger, boolean last)
    {
        if (debugger != null)
            debugger.enter(this, env, function);
        Object value = m_operand.evaluate(env, function, debugger, false);
        // String.valueOf turns null into the text "null" and other values into their toString
        // text, e.g. Integer 42 becomes the characters 4 and 2.
        return Debugger.leave(debugger, this, env, function, new StringStream(String.valueOf(value)));
    }

    public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper helper, CodeGenerationTracker tracker, String prefix, boolean dataflowRequired)
    {
        // In generated source, Java's overload resolution picks valueOf from the static type of
        // the operand expression.
        return "java.lang.String.valueOf(" + tracker.generateConventionally(m_operand, helper) + ").toCharArray()";
    }

    public void generateCode(BCELCodeGenerationHelper helper, CodeGenerationTracker tracker, String targetTupleRef,
                             InstructionHandle target, InstructionListBuilder builder)
    {
        org.apache.bcel.generic.Type type = tracker.resolveType(m_operand).getImplementationType(helper);
        // String has no valueOf(byte) or valueOf(short), and the JVM already holds those values as
        // ints, so they use the int overload, which prints the same digits. Every non-primitive
        // type uses valueOf(Object).
        if (type == org.apache.bcel.generic.Type.BYTE || type == org.apache.bcel.generic.Type.SHORT)
            type = org.apache.bcel.generic.Type.INT;
        else if (!(type instanceof org.apache.bcel.generic.BasicType))
            type = org.apache.bcel.generic.Type.OBJECT;
        tracker.generateConventionally(m_operand, helper, null, builder);
        builder.appendInvokeStatic("java.lang.String", "valueOf", org.apache.bcel.generic.Type.STRING, new org.apache.bcel.generic.Type[] {type});
        // The resulting char[] is the compiled form of the character stream, the same form the
        // data-flow path produces.
        builder.appendInvokeMethod("java.lang.String", "toCharArray", BCELCodeGenerationHelper.s_charArrayType);
    }

    public String innerToString()
    {
        return "primitive-to-string";
    }
}
