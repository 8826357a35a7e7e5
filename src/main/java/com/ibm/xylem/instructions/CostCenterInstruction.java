/*
 * Wraps a body with a name instruction so that the body's value passes through unchanged. The name
 * is type checked and, in the interpreter, evaluated before the body, but its type and value are
 * discarded. The result type, the tail position and both code generators come from the body alone,
 * so the generated code contains nothing for the name.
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

import java.util.LinkedList;

/**
 * Names the cost center that the evaluation of a body is charged to, (cost-center name body);
 * the value is that of the body. The name is evaluated but only labels the body.
 */
public class CostCenterInstruction extends BinaryPrimopInstruction
{
    public CostCenterInstruction()
    {
    }

    public CostCenterInstruction(Instruction name, Instruction body)
    {
        super(name, body);
    }

    public Type typeCheck(TypeEnvironment env, BindingEnvironment bindings, LinkedList stack) throws TypeCheckException
    {
        doDefaultTypeCheck(env, bindings, stack);
        m_operand1.typeCheck(env, bindings, stack);
        // The cached type is the body's, so a cost center has no effect on type inference around
        // it.
        return setCachedType(m_operand2.typeCheck(env, bindings, stack));
    }

    public Type getType(TypeEnvironment env, BindingEnvironment bindings)
    {
        return m_operand2.getType(env, bindings);
    }

    public boolean isChildInstructionInTailPosition(int index)
    {
        // Only the body, child 1, is in tail position, because the name is always followed by the
        // body.
        return index == 1;
    }

    public Instruction cloneWithoutTypeInformation()
    {
        return new CostCenterInstruction(m_operand1.cloneWithoutTypeInformation(), m_operand2.cloneWithoutTypeInformation());
    }

    public Object evaluate(Environment env, Function function, IDebuggerInterceptor debugger, boolean last)
    {
        if (debugger != null)
            debugger.enter(this, env, function);
        // The name's value is dropped, and the name is told it is not last because the body still
        // follows.
        m_operand1.evaluate(env, function, debugger, false);
        // The body receives the caller's last flag, which matches
        // isChildInstructionInTailPosition.
        return Debugger.leave(debugger, this, env, function, m_operand2.evaluate(env, function, debugger, last));
    }

    public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper helper, CodeGenerationTracker tracker, String prefix, boolean dataflowRequired)
    {
        // Delegates outright with the same prefix and dataflow flag, so the body's code is emitted
        // as if no cost center were present.
        return m_operand2.generateCodeBasedOnDataFlow(helper, tracker, prefix, dataflowRequired);
    }

    public void generateCode(BCELCodeGenerationHelper helper, CodeGenerationTracker tracker, String targetTupleRef,
                             InstructionHandle target, InstructionListBuilder builder)
    {
        m_operand2.generateCode(helper, tracker, targetTupleRef, target, builder);
    }

    public String innerToString()
    {
        return "cost-center";
    }
}
