/*
 * Implements (substream-after s t), and through isAfter and create also the before variant built
 * on it. Type checking makes both operands and the result the same stream type. The first
 * occurrence of the part is found by the same scan in two places: over IStream values in evaluate,
 * and over Java arrays in the static substream that generated code calls. Both pass that index to
 * bounds to get the slice. The interpreter returns a StringStream for character streams and a
 * ListStream otherwise. Both code generators emit a call to substream with isAfter as a constant
 * and cast its Object result to the result's implementation type.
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
import com.ibm.xylem.interpreter.ListStream;
import com.ibm.xylem.interpreter.StringStream;
import com.ibm.xylem.types.StreamType;
import com.ibm.xylem.types.TypeVariable;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.LinkedList;

/**
 * The part of a stream after the first occurrence of another stream in it, (substream-after s
 * t), as XPath's substring-after: s itself when t is empty, empty when t does not occur.
 */
public class SubstreamAfterInstruction extends BinaryPrimopInstruction
{
    public SubstreamAfterInstruction()
    {
    }

    public SubstreamAfterInstruction(Instruction stream, Instruction part)
    {
        super(stream, part);
    }

    /** Whether the part after the occurrence is taken (else the part before it). */
    protected boolean isAfter()
    {
        return true;
    }

    protected Instruction create(Instruction stream, Instruction part)
    {
        // Subclasses override this factory so that cloneWithoutTypeInformation rebuilds an
        // instance of their own class with the same operands.
        return new SubstreamAfterInstruction(stream, part);
    }

    public Type typeCheck(TypeEnvironment env, BindingEnvironment bindings, LinkedList stack) throws TypeCheckException
    {
        doDefaultTypeCheck(env, bindings, stack);
        StreamType type = new StreamType(new TypeVariable());
        // Both operands are unified with one stream type holding one type variable. The searched
        // stream and the part must therefore share an element type, and the result has that same
        // type.
        env.unify(m_operand1.typeCheck(env, bindings, stack), type, this);
        env.unify(m_operand2.typeCheck(env, bindings, stack), type, this);
        return setCachedType(type);
    }

    public Type getType(TypeEnvironment env, BindingEnvironment bindings)
    {
        return m_operand1.getType(env, bindings);
    }

    public Instruction cloneWithoutTypeInformation()
    {
        return create(m_operand1.cloneWithoutTypeInformation(), m_operand2.cloneWithoutTypeInformation());
    }

    public boolean isStatic(BindingEnvironment bindings)
    {
        // The result is static only when both operands are.
        return m_operand1.isStatic(bindings) && m_operand2.isStatic(bindings);
    }

    /**
     * Where the result starts and ends in a stream of length n, given the index of the first
     * occurrence (-1 if none) of a part of length m.
     */
    private static int[] bounds(int n, int m, int occurrence, boolean after)
    {
        // With no occurrence, both variants give the empty range {0, 0}.
        if (occurrence < 0)
            return new int[] {0, 0};
        // For stream "abcabc" and part "ca", n=6, m=2 and the occurrence is 2, so after gives {4,
        // 6} ("bc") and before gives {0, 2} ("ab"). An empty part matches at 0, giving {0, n} (all
        // of s) after and {0, 0} before.
        return after ? new int[] {occurrence + m, n} : new int[] {0, occurrence};
    }

    private static boolean same(Object a, Object b)
    {
        // Equality for elements that also accepts nulls: two nulls match, and otherwise equals
        // decides.
        return a == null ? b == null : a.equals(b);
    }

    /**
     * The substream of an array (a stream in generated code); generated code calls it.
     */
    public static Object substream(Object stream, Object part, boolean after)
    {
        // Array reflection lets one method handle arrays of any component type, primitive ones
        // included. Array.get boxes primitive elements, so same compares them with equals.
        int n = Array.getLength(stream);
        int m = Array.getLength(part);
        int occurrence = -1;
        // The scan tries only starts where the whole part still fits (i + m <= n) and stops at the
        // first match, once occurrence is no longer negative. When m is 0 the inner loop does
        // nothing and the match is at 0.
        for (int i = 0; i + m <= n && occurrence < 0; i++) {
            int k = 0;
            while (k < m && same(Array.get(stream, i + k), Array.get(part, k)))
                k++;
            if (k == m)
                occurrence = i;
        }
        int[] b = bounds(n, m, occurrence, after);
        // The result array keeps the stream's component type, so generated code can cast it back
        // to the stream's array type.
        Object result = Array.newInstance(stream.getClass().getComponentType(), b[1] - b[0]);
        System.arraycopy(stream, b[0], result, 0, b[1] - b[0]);
        return result;
    }

    public Object evaluate(Environment env, Function function, IDebuggerInterceptor debugger, boolean last)
    {
        if (debugger != null)
            debugger.enter(this, env, function);
        IStream stream = (IStream) m_operand1.evaluate(env, function, debugger, false);
        IStream part = (IStream) m_operand2.evaluate(env, function, debugger, false);
        int n = stream.size();
        int m = part.size();
        // The search mirrors the one in substream, so interpreted and generated code find the same
        // occurrence.
        int occurrence = -1;
        for (int i = 0; i + m <= n && occurrence < 0; i++) {
            int k = 0;
            while (k < m && same(stream.get(i + k), part.get(k)))
                k++;
            if (k == m)
                occurrence = i;
        }
        int[] b = bounds(n, m, occurrence, isAfter());
        Object result;
        // A character stream is rebuilt as a StringStream from the characters in the range. An
        // empty stream that is not a StringStream takes the list branch and gives an empty
        // ListStream.
        if (stream instanceof StringStream || (n > 0 && stream.get(0) instanceof Character)) {
            result = new StringStream(new String(stream.toCharArray(), b[0], b[1] - b[0]));
        } else {
            ArrayList list = new ArrayList();
            for (int i = b[0]; i < b[1]; i++)
                list.add(stream.get(i));
            result = new ListStream(list);
        }
        return Debugger.leave(debugger, this, env, function, result);
    }

    public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper helper, CodeGenerationTracker tracker, String prefix, boolean dataflowRequired)
    {
        String type = tracker.resolveType(this).getImplementationName(helper);
        // substream returns Object, so the emitted call is cast to the implementation type of this
        // instruction's resolved type. isAfter() is spliced into the text as the literal true or
        // false.
        return "((" + type + ") " + SubstreamAfterInstruction.class.getName() + ".substream("
               + tracker.generateConventionally(m_operand1, helper) + ", " + tracker.generateConventionally(m_operand2, helper)
               + ", " + isAfter() + "))";
    }

    public void generateCode(BCELCodeGenerationHelper helper, CodeGenerationTracker tracker, String targetTupleRef,
                             InstructionHandle target, InstructionListBuilder builder)
    {
        org.apache.bcel.generic.Type type = tracker.resolveType(this).getImplementationType(helper);
        // Arguments are pushed in parameter order (stream, part, then the boolean flag) to match
        // the signature passed to appendInvokeStatic.
        tracker.generateConventionally(m_operand1, helper, null, builder);
        tracker.generateConventionally(m_operand2, helper, null, builder);
        builder.appendConstant(isAfter());
        builder.appendInvokeStatic(SubstreamAfterInstruction.class.getName(), "substream", org.apache.bcel.generic.Type.OBJECT,
                new org.apache.bcel.generic.Type[] {org.apache.bcel.generic.Type.OBJECT, org.apache.bcel.generic.Type.OBJECT,
                                                    org.apache.bcel.generic.Type.BOOLEAN});
        // The checkcast narrows substream's Object result to the implementation type, so later
        // code can use it as that type.
        builder.append(builder.getClassGenerationHelper().m_if.createCheckCast((org.apache.bcel.generic.ReferenceType) type));
    }

    public String innerToString()
    {
        return "substream-after";
    }
}
