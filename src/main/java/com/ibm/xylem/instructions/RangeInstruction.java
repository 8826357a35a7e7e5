/*
 * Builds the inclusive sequence of ints between two int bounds. The interpreter fills an ArrayList
 * with boxed Integers and wraps it in a ListStream. Both code generators emit code that allocates
 * an int[] of length max(0, to - from + 1) and fills element i with from + i, so compiled code
 * represents the stream as an int array. Each bound is evaluated once, the lower bound before the
 * upper bound.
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
import com.ibm.xylem.interpreter.ListStream;
import com.ibm.xylem.types.IntType;
import com.ibm.xylem.types.StreamType;

import org.apache.bcel.generic.BranchInstruction;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * The stream of the whole numbers from a to b, both included, (range a b); empty when a &gt; b.
 */
public class RangeInstruction extends BinaryPrimopInstruction
{
    public RangeInstruction()
    {
    }

    public RangeInstruction(Instruction from, Instruction to)
    {
        super(from, to);
    }

    public Type typeCheck(TypeEnvironment env, BindingEnvironment bindings, LinkedList stack) throws TypeCheckException
    {
        doDefaultTypeCheck(env, bindings, stack);
        // Both bounds must unify with int, and the element type of the result is always int.
        env.unify(m_operand1.typeCheck(env, bindings, stack), IntType.s_intType, this);
        env.unify(m_operand2.typeCheck(env, bindings, stack), IntType.s_intType, this);
        return setCachedType(new StreamType(IntType.s_intType));
    }

    public Type getType(TypeEnvironment env, BindingEnvironment bindings)
    {
        return new StreamType(IntType.s_intType);
    }

    public Instruction cloneWithoutTypeInformation()
    {
        return new RangeInstruction(m_operand1.cloneWithoutTypeInformation(), m_operand2.cloneWithoutTypeInformation());
    }

    public Object evaluate(Environment env, Function function, IDebuggerInterceptor debugger, boolean last)
    {
        if (debugger != null)
            debugger.enter(this, env, function);
        int from = ((Integer) m_operand1.evaluate(env, function, debugger, false)).intValue();
        int to = ((Integer) m_operand2.evaluate(env, function, debugger, false)).intValue();
        ArrayList list = new ArrayList();
        // When from > to the loop body never runs and the stream is empty, e.g. (range 3 1) is
        // empty while (range 1 3) gives 1, 2, 3.
        for (int i = from; i <= to; i++)
            list.add(Integer.valueOf(i));
        return Debugger.leave(debugger, this, env, function, new ListStream(list));
    }

    public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper helper, CodeGenerationTracker tracker, String prefix, boolean dataflowRequired)
    {
        String from = helper.generateNewLocalVariableName();
        String to = helper.generateNewLocalVariableName();
        String result = helper.generateNewLocalVariableName(prefix);
        String i = helper.generateNewLocalVariableName();
        // The bounds go into final locals so each operand expression is evaluated once, although
        // from and to are used several times below.
        helper.append("final int " + from + " = " + tracker.generateConventionally(m_operand1, helper) + ";\n");
        helper.append("final int " + to + " = " + tracker.generateConventionally(m_operand2, helper) + ";\n");
        // Testing from > to first avoids a negative array size, e.g. from 5 and to 2 gives length
        // 0 instead of -2.
        helper.append("final int[] " + result + " = new int[" + from + " > " + to + " ? 0 : " + to + " - " + from + " + 1];\n");
        // Element i holds from + i, e.g. from 3 and to 5 fills the array with 3, 4, 5.
        helper.append("for (int " + i + " = 0; " + i + " < " + result + ".length; " + i + "++) " + result + "[" + i + "] = " + from + " + " + i + ";\n");
        return result;
    }

    public void generateCode(BCELCodeGenerationHelper helper, CodeGenerationTracker tracker, String targetTupleRef,
                             InstructionHandle target, InstructionListBuilder builder)
    {
        // Each bound is kept in a register so that both the length computation and the loop can
        // reload it.
        int from = tracker.generateConventionallyIntoRegister(m_operand1, helper, builder);
        int to = tracker.generateConventionallyIntoRegister(m_operand2, helper, builder);
        int length = tracker.allocateRegister();
        int array = tracker.allocateRegister();
        int i = tracker.allocateRegister();
        // length = max(0, to - from + 1)
        builder.appendILoad(to);
        builder.appendILoad(from);
        builder.appendISub();
        builder.appendConstant(1);
        builder.append(org.apache.bcel.generic.InstructionConstants.IADD);
        builder.appendIStore(length);
        // If length is below 0, IF_ICMPGE falls through and length is reset to 0; otherwise it
        // jumps past the reset to the load that feeds NEWARRAY.
        builder.appendILoad(length);
        builder.appendConstant(0);
        BranchInstruction notNegative = builder.appendIficmpge();
        builder.appendConstant(0);
        builder.appendIStore(length);
        notNegative.setTarget(builder.appendILoad(length));
        builder.appendNewArray(org.apache.bcel.generic.Type.INT);
        builder.appendAStore(array);
        builder.appendConstant(0);
        builder.appendIStore(i);
        // Loop head: it exits to done once i reaches length, so a length of 0 skips the body
        // entirely.
        InstructionHandle loop = builder.appendILoad(i);
        builder.appendILoad(length);
        BranchInstruction done = builder.appendIficmpge();
        // Pushes the array, the index i and the value from + i in the order that IASTORE consumes
        // them.
        builder.appendALoad(array);
        builder.appendILoad(i);
        builder.appendILoad(from);
        builder.appendILoad(i);
        builder.append(org.apache.bcel.generic.InstructionConstants.IADD);
        builder.appendArrayStore(org.apache.bcel.generic.Type.INT);
        builder.appendLocalIncrement(i);
        builder.appendGoto(loop);
        // The array loaded after the loop is left on the stack as the instruction's result.
        done.setTarget(builder.appendALoad(array));
    }

    public String innerToString()
    {
        return "range";
    }
}
