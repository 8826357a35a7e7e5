/*
 * Escapes a character stream for use in URIs through one static method, hexEscape, which works on
 * char arrays and is shared by all three paths. The interpreter turns the operand stream into an
 * array and wraps the result in a StringStream. Both code generators emit a call to hexEscape on
 * the operand's array. Type checking requires a stream of char and returns one, and the result is
 * static when the operand is.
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
import com.ibm.xylem.interpreter.StringStream;
import com.ibm.xylem.types.CharType;
import com.ibm.xylem.types.StreamType;

import java.nio.charset.StandardCharsets;
import java.util.LinkedList;

/**
 * A stream of characters with each character outside printable ASCII written as the %HH
 * escapes of its UTF-8 bytes, as in URIs: "caf\u00e9" gives "caf%C3%A9", (hex-escape s).
 */
public class HexEscapeInstruction extends UnaryPrimopInstruction
{
    public HexEscapeInstruction()
    {
    }

    public HexEscapeInstruction(Instruction operand)
    {
        super(operand);
    }

    public Type typeCheck(TypeEnvironment env, BindingEnvironment bindings, LinkedList stack) throws TypeCheckException
    {
        doDefaultTypeCheck(env, bindings, stack);
        StreamType chars = new StreamType(CharType.s_charType);
        // The same StreamType object is unified with the operand and cached as the result, so both
        // refer to one stream-of-char type.
        env.unify(m_operand.typeCheck(env, bindings, stack), chars, this);
        return setCachedType(chars);
    }

    public Type getType(TypeEnvironment env, BindingEnvironment bindings)
    {
        return new StreamType(CharType.s_charType);
    }

    public Instruction cloneWithoutTypeInformation()
    {
        return new HexEscapeInstruction(m_operand.cloneWithoutTypeInformation());
    }

    public boolean isStatic(BindingEnvironment bindings)
    {
        return m_operand.isStatic(bindings);
    }

    /**
     * The escaped characters; generated code calls it too.
     */
    public static char[] hexEscape(char[] chars)
    {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];
            // Characters 0x20 through 0x7e, space to tilde, are copied as they are. This includes
            // '%' itself, so text that already reads "%41" passes through unchanged.
            if (c >= 0x20 && c < 0x7f) {
                sb.append(c);
                continue;
            }
            int end = i + 1;
            // A high surrogate followed by a low surrogate forms one code point and is encoded as
            // a single unit of four UTF-8 bytes; a lone surrogate is encoded on its own.
            if (Character.isHighSurrogate(c) && end < chars.length && Character.isLowSurrogate(chars[end]))
                end++;
            // String.getBytes replaces a character it cannot encode, such as a lone surrogate,
            // with '?', which then appears as %3F. A control character such as newline, 0x0A,
            // becomes %0A.
            byte[] bytes = new String(chars, i, end - i).getBytes(StandardCharsets.UTF_8);
            for (int b = 0; b < bytes.length; b++) {
                sb.append('%');
                // Java bytes are signed, so the masks keep only the wanted nibble. For example,
                // 0xC3 is held as -61, -61 >> 4 is -4, and -4 & 0xf is 12, which gives 'C'.
                // forDigit gives lowercase letters, hence toUpperCase.
                sb.append(Character.toUpperCase(Character.forDigit((bytes[b] >> 4) & 0xf, 16)));
                sb.append(Character.toUpperCase(Character.forDigit(bytes[b] & 0xf, 16)));
            }
            // Setting i to end - 1 lets the loop's increment land on the first character after the
            // encoded unit, which skips a low surrogate already consumed.
            i = end - 1;
        }
        // The buffer is copied into an array of exactly its length, which is the form both the
        // interpreter and generated code take.
        char[] result = new char[sb.length()];
        sb.getChars(0, result.length, result, 0);
        return result;
    }

    public Object evaluate(Environment env, Function function, IDebuggerInterceptor debugger, boolean last)
    {
        if (debugger != null)
            debugger.enter(this, env, function);
        IStream s = (IStream) m_operand.evaluate(env, function, debugger, false);
        // The result stream is built from a new String of the escaped characters, not from the
        // operand stream.
        return Debugger.leave(debugger, this, env, function, new StringStream(new String(hexEscape(s.toCharArray()))));
    }

    public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper helper, CodeGenerationTracker tracker, String prefix, boolean dataflowRequired)
    {
        return HexEscapeInstruction.class.getName() + ".hexEscape(" + tracker.generateConventionally(m_operand, helper) + ")";
    }

    public void generateCode(BCELCodeGenerationHelper helper, CodeGenerationTracker tracker, String targetTupleRef,
                             InstructionHandle target, InstructionListBuilder builder)
    {
        // The operand is pushed in its conventional char-array form, the single argument hexEscape
        // expects; the returned array is left on the stack.
        tracker.generateConventionally(m_operand, helper, null, builder);
        builder.appendInvokeStatic(HexEscapeInstruction.class.getName(), "hexEscape", BCELCodeGenerationHelper.s_charArrayType,
                                   new org.apache.bcel.generic.Type[] {BCELCodeGenerationHelper.s_charArrayType});
    }

    public String innerToString()
    {
        return "hex-escape";
    }
}
