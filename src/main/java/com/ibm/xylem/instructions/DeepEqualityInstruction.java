/*
 * Compares two values structurally. It reuses the type checking of its superclass and replaces
 * only evaluation, code generation and printing. The interpreter relies on the values' own equals
 * methods, with null equal only to null. Both generated forms call java.util.Objects.deepEquals on
 * the two operands, which also compares arrays element by element.
 */
package com.ibm.xylem.instructions;

import org.apache.bcel.generic.InstructionHandle;

import com.ibm.xylem.Function;
import com.ibm.xylem.IDebuggerInterceptor;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.codegen.CodeGenerationTracker;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;
import com.ibm.xylem.interpreter.Debugger;
import com.ibm.xylem.interpreter.Environment;

/**
 * Structural equality of two values of the same type, (equals? a b): streams element by
 * element, tuples and data type values member by member. The types are checked as for eq?.
 */
public class DeepEqualityInstruction extends PrimitiveEqualityInstruction
{
    public DeepEqualityInstruction()
    {
    }

    public DeepEqualityInstruction(Instruction left, Instruction right)
    {
        super(left, right);
    }

    public Instruction cloneWithoutTypeInformation()
    {
        return new DeepEqualityInstruction(m_operand1.cloneWithoutTypeInformation(), m_operand2.cloneWithoutTypeInformation());
    }

    public Object evaluate(Environment env, Function function, IDebuggerInterceptor debugger, boolean last)
    {
        if (debugger != null)
            debugger.enter(this, env, function);
        Object a = m_operand1.evaluate(env, function, debugger, false);
        Object b = m_operand2.evaluate(env, function, debugger, false);
        // Both operands are always evaluated, left to right, before the comparison. A null a with
        // a non-null b gives false without calling equals.
        return Debugger.leave(debugger, this, env, function, Boolean.valueOf(a == null ? b == null : a.equals(b)));
    }

    public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper helper, CodeGenerationTracker tracker, String prefix, boolean dataflowRequired)
    {
        return "java.util.Objects.deepEquals(" + tracker.generateConventionally(m_operand1, helper) + ", "
               + tracker.generateConventionally(m_operand2, helper) + ")";
    }

    public void generateCode(BCELCodeGenerationHelper helper, CodeGenerationTracker tracker, String targetTupleRef,
                             InstructionHandle target, InstructionListBuilder builder)
    {
        // One type serves both operands because the inherited type check makes them the same type;
        // it is taken from operand1.
        org.apache.bcel.generic.Type type = tracker.resolveType(m_operand1).getImplementationType(helper);
        tracker.generateConventionally(m_operand1, helper, null, builder);
        // deepEquals takes two Objects, so each operand is boxed right after it is pushed and
        // before the next is pushed, which leaves two references on the stack. deepEquals pops
        // them and pushes a boolean.
        builder.appendBox(type);
        tracker.generateConventionally(m_operand2, helper, null, builder);
        builder.appendBox(type);
        builder.appendInvokeStatic("java.util.Objects", "deepEquals", org.apache.bcel.generic.Type.BOOLEAN,
                new org.apache.bcel.generic.Type[] {org.apache.bcel.generic.Type.OBJECT, org.apache.bcel.generic.Type.OBJECT});
    }

    public String innerToString()
    {
        return "equals?";
    }
}
