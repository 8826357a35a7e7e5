/*
 * Wraps an operand and passes its type, staticness, value and generated code straight through
 * unchanged. The marker therefore matters only to code that looks for this instruction class; here
 * it adds no step of its own at run time or in generated code.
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
 * Marks an expression as pure (free of effects, so it may be shared or moved by optimizers),
 * (pure e); its value is that of e.
 */
public class PureInstruction extends UnaryPrimopInstruction
{
    public PureInstruction()
    {
    }

    public PureInstruction(Instruction operand)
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
        return new PureInstruction(m_operand.cloneWithoutTypeInformation());
    }

    public boolean isStatic(BindingEnvironment bindings)
    {
        return m_operand.isStatic(bindings);
    }

    public Object evaluate(Environment env, Function function, IDebuggerInterceptor debugger, boolean last)
    {
        if (debugger != null)
            debugger.enter(this, env, function);
        // The caller's last flag goes to the operand, whereas other unary instructions pass false,
        // because pure does no work after the operand returns.
        return Debugger.leave(debugger, this, env, function, m_operand.evaluate(env, function, debugger, last));
    }

    public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper helper, CodeGenerationTracker tracker, String prefix, boolean dataflowRequired)
    {
        // Delegates directly rather than through tracker.generateConventionally, so the operand
        // receives the same prefix and dataflowRequired values that pure was given.
        return m_operand.generateCodeBasedOnDataFlow(helper, tracker, prefix, dataflowRequired);
    }

    public void generateCode(BCELCodeGenerationHelper helper, CodeGenerationTracker tracker, String targetTupleRef,
                             InstructionHandle target, InstructionListBuilder builder)
    {
        // In bytecode too the operand gets the target tuple reference and branch target unchanged,
        // so it is generated exactly as if it stood where pure stands.
        m_operand.generateCode(helper, tracker, targetTupleRef, target, builder);
    }

    public String innerToString()
    {
        return "pure";
    }
}
