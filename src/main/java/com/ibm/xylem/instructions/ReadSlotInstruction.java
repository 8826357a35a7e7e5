/*
 * Reads the current value out of a slot created by SlotInstruction. Type checking unifies the
 * operand with a slot of a fresh element type and returns that element type. The interpreter
 * expects a one-element Object array, and generated code reads the m_value field of the slot
 * type's implementation class.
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
import com.ibm.xylem.types.SlotType;
import com.ibm.xylem.types.TypeVariable;

import java.util.LinkedList;

/**
 * The value held in a slot made by slot!, (get! s).
 */
public class ReadSlotInstruction extends UnaryPrimopInstruction
{
    public ReadSlotInstruction()
    {
    }

    public ReadSlotInstruction(Instruction operand)
    {
        super(operand);
    }

    /**
     * For example, an operand typed as a slot of int unifies element with int, so the result is
     * int. A non-slot operand fails in unify.
     */
    public Type typeCheck(TypeEnvironment env, BindingEnvironment bindings, LinkedList stack) throws TypeCheckException
    {
        doDefaultTypeCheck(env, bindings, stack);
        TypeVariable element = new TypeVariable();
        env.unify(m_operand.typeCheck(env, bindings, stack), new SlotType(element), this);
        return setCachedType(element);
    }

    /**
     * Tries the element type of the resolved operand type first, then of the unresolved one, and
     * falls back to the type cached by typeCheck.
     */
    public Type getType(TypeEnvironment env, BindingEnvironment bindings)
    {
        Type t = m_operand.getType(env, bindings);
        Type resolved = t.resolveType(env);
        if (resolved instanceof SlotType)
            return ((SlotType) resolved).getElementType();
        if (t instanceof SlotType)
            return ((SlotType) t).getElementType();
        return getCachedType();
    }

    public Instruction cloneWithoutTypeInformation()
    {
        return new ReadSlotInstruction(m_operand.cloneWithoutTypeInformation());
    }

    /**
     * Matches SlotInstruction's interpreter representation, a one-element array, whose single
     * element is the value.
     */
    public Object evaluate(Environment env, Function function, IDebuggerInterceptor debugger, boolean last)
    {
        if (debugger != null)
            debugger.enter(this, env, function);
        Object[] slot = (Object[]) m_operand.evaluate(env, function, debugger, false);
        return Debugger.leave(debugger, this, env, function, slot[0]);
    }

    /**
     * The field name m_value matches the field assigned by the slot class's constructor in
     * SlotInstruction.
     */
    public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper helper, CodeGenerationTracker tracker, String prefix, boolean dataflowRequired)
    {
        return tracker.generateConventionally(m_operand, helper) + helper.m_dot + "m_value";
    }

    /**
     * The operand's resolved type must be a SlotType, or the cast fails. getfield is typed with
     * the element type's implementation type on the slot's implementation class.
     */
    public void generateCode(BCELCodeGenerationHelper helper, CodeGenerationTracker tracker, String targetTupleRef,
                             InstructionHandle target, InstructionListBuilder builder)
    {
        SlotType type = (SlotType) tracker.resolveType(m_operand);
        tracker.generateConventionally(m_operand, helper, null, builder);
        builder.appendGetField(type.getImplementationName(helper), "m_value", type.getElementType().getImplementationType(helper));
    }

    public String innerToString()
    {
        return "get!";
    }
}
