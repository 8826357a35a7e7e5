/*
 * Negates a boolean operand in three ways that must agree. The interpreter unboxes the operand's
 * Boolean and returns the opposite constant. The Java-source generator wraps the operand's
 * expression in a logical not. The bytecode generator leaves the operand's 0 or 1 on the stack and
 * XORs it with 1. typeCheck ties the operand's type to boolean before any of these run, so each
 * back end can treat the operand as a boolean.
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
import com.ibm.xylem.types.BooleanType;

import org.apache.bcel.generic.InstructionConstants;

import java.util.LinkedList;

/**
 * The negation of a boolean, (not b).
 */
public class NotInstruction extends UnaryPrimopInstruction
{
    public NotInstruction()
    {
    }

    public NotInstruction(Instruction operand)
    {
        super(operand);
    }

    /**
     * The operand's type is unified with boolean, so an untyped operand becomes boolean; the
     * result type is always boolean.
     */
    public Type typeCheck(TypeEnvironment env, BindingEnvironment bindings, LinkedList stack) throws TypeCheckException
    {
        doDefaultTypeCheck(env, bindings, stack);
        env.unify(m_operand.typeCheck(env, bindings, stack), BooleanType.s_booleanType, this);
        return setCachedType(BooleanType.s_booleanType);
    }

    public Type getType(TypeEnvironment env, BindingEnvironment bindings)
    {
        return BooleanType.s_booleanType;
    }

    public Instruction cloneWithoutTypeInformation()
    {
        return new NotInstruction(m_operand.cloneWithoutTypeInformation());
    }

    /**
     * Static exactly when the operand is, because negation adds no dependency of its own.
     */
    public boolean isStatic(BindingEnvironment bindings)
    {
        return m_operand.isStatic(bindings);
    }

    public Object evaluate(Environment env, Function function, IDebuggerInterceptor debugger, boolean last)
    {
        if (debugger != null)
            debugger.enter(this, env, function);
        // The cast relies on typeCheck having made the operand boolean. false is passed for last
        // because the operand's result still has to be negated after it returns.
        boolean b = ((Boolean) m_operand.evaluate(env, function, debugger, false)).booleanValue();
        // Returns one of the shared Boolean constants instead of allocating a new one.
        return Debugger.leave(debugger, this, env, function, b ? Boolean.FALSE : Boolean.TRUE);
    }

    public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper helper, CodeGenerationTracker tracker, String prefix, boolean dataflowRequired)
    {
        // The inner parentheses keep the negation over the whole operand, e.g. an operand a || b
        // yields (!(a || b)) rather than !a || b.
        return "(!(" + tracker.generateConventionally(m_operand, helper) + "))";
    }

    public void generateCode(BCELCodeGenerationHelper helper, CodeGenerationTracker tracker, String targetTupleRef,
                             InstructionHandle target, InstructionListBuilder builder)
    {
        // A boolean sits on the JVM stack as the int 0 or 1, so XOR with 1 flips it: 1 ^ 1 = 0 and
        // 0 ^ 1 = 1.
        tracker.generateConventionally(m_operand, helper, null, builder);
        builder.appendConstant(1);
        builder.append(InstructionConstants.IXOR);
    }

    public String innerToString()
    {
        return "not";
    }
}
