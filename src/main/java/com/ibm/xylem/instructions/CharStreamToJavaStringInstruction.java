/*
 * Turns a stream of characters into a Java String on each of the three execution paths. The
 * interpreter copies the stream's characters into a new String, data-flow code wraps the operand's
 * Java expression in a String constructor, and BCEL code passes the operand's char array to
 * String.valueOf. Type checking fixes the operand to a stream of char and the result to the Java
 * string type, so getType needs no lookup of the operand.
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
import com.ibm.xylem.types.CharType;
import com.ibm.xylem.types.JavaObjectType;
import com.ibm.xylem.types.StreamType;

import java.util.LinkedList;

/**
 * The Java string of a stream of characters, (char-stream-to-java-string s).
 */
public class CharStreamToJavaStringInstruction extends UnaryPrimopInstruction
{
    public CharStreamToJavaStringInstruction()
    {
    }

    public CharStreamToJavaStringInstruction(Instruction operand)
    {
        super(operand);
    }

    public Type typeCheck(TypeEnvironment env, BindingEnvironment bindings, LinkedList stack) throws TypeCheckException
    {
        doDefaultTypeCheck(env, bindings, stack);
        // Unifying rather than comparing turns an operand whose type is still a variable into a
        // stream of char; an operand of any other stream type fails the check, with this
        // instruction named.
        env.unify(m_operand.typeCheck(env, bindings, stack), new StreamType(CharType.s_charType), this);
        return setCachedType(JavaObjectType.s_javaStringType);
    }

    public Type getType(TypeEnvironment env, BindingEnvironment bindings)
    {
        return JavaObjectType.s_javaStringType;
    }

    public Instruction cloneWithoutTypeInformation()
    {
        return new CharStreamToJavaStringInstruction(m_operand.cloneWithoutTypeInformation());
    }

    public boolean isStatic(BindingEnvironment bindings)
    {
        // The conversion has no effect of its own, so the result is static exactly when the
        // operand is.
        return m_operand.isStatic(bindings);
    }

    public Object evaluate(Environment env, Function function, IDebuggerInterceptor debugger, boolean last)
    {
        if (debugger != null)
            debugger.enter(this, env, function);
        // The cast relies on the type check having made the operand a character stream.
        IStream s = (IStream) m_operand.evaluate(env, function, debugger, false);
        return Debugger.leave(debugger, this, env, function, new String(s.toCharArray()));
    }

    public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper helper, CodeGenerationTracker tracker, String prefix, boolean dataflowRequired)
    {
        return "new java.lang.String(" + tracker.generateConventionally(m_operand, helper) + ")";
    }

    public void generateCode(BCELCodeGenerationHelper helper, CodeGenerationTracker tracker, String targetTupleRef,
                             InstructionHandle target, InstructionListBuilder builder)
    {
        // The operand is left on the stack in its conventional form, a char array, which the
        // String.valueOf(char[]) signature below requires; valueOf pops the array and pushes the
        // new String.
        tracker.generateConventionally(m_operand, helper, null, builder);
        builder.appendInvokeStatic("java.lang.String", "valueOf", org.apache.bcel.generic.Type.STRING,
                                   new org.apache.bcel.generic.Type[] {BCELCodeGenerationHelper.s_charArrayType});
    }

    public String innerToString()
    {
        return "char-stream-to-java-string";
    }
}
