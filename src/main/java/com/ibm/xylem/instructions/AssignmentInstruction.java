/*
 * Stores a value into a slot and yields that value as the result. Type checking requires the first
 * operand to be a slot holding the second operand's type. The interpreter writes element 0 of the
 * slot array, source generation assigns the slot's m_value field, and bytecode stores the field
 * while leaving a copy of the value on the stack.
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
import com.ibm.xylem.IImperativeInstruction;
import com.ibm.xylem.types.SlotType;

import java.util.LinkedList;

/**
 * Puts a value into a slot made by slot!, (set! s v); its value is v.
 */
public class AssignmentInstruction extends BinaryPrimopInstruction implements IImperativeInstruction
{
    public AssignmentInstruction()
    {
    }

    public AssignmentInstruction(Instruction location, Instruction value)
    {
        super(location, value);
    }

    public Type typeCheck(TypeEnvironment env, BindingEnvironment bindings, LinkedList stack) throws TypeCheckException
    {
        doDefaultTypeCheck(env, bindings, stack);
        Type value = m_operand2.typeCheck(env, bindings, stack);
        // The value is checked first so its type can build the expected SlotType. For example,
        // (set! s 5) requires s to be a slot of int.
        env.unify(m_operand1.typeCheck(env, bindings, stack), new SlotType(value), this);
        return setCachedType(value);
    }

    public Type getType(TypeEnvironment env, BindingEnvironment bindings)
    {
        return m_operand2.getType(env, bindings);
    }

    public Instruction cloneWithoutTypeInformation()
    {
        return new AssignmentInstruction(m_operand1.cloneWithoutTypeInformation(), m_operand2.cloneWithoutTypeInformation());
    }

    public Object evaluate(Environment env, Function function, IDebuggerInterceptor debugger, boolean last)
    {
        if (debugger != null)
            debugger.enter(this, env, function);
        // The interpreter represents a slot as a one-element Object array, and the slot is
        // evaluated before the value.
        Object[] slot = (Object[]) m_operand1.evaluate(env, function, debugger, false);
        Object value = m_operand2.evaluate(env, function, debugger, false);
        slot[0] = value;
        return Debugger.leave(debugger, this, env, function, value);
    }

    public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper helper, CodeGenerationTracker tracker, String prefix, boolean dataflowRequired)
    {
        String slot = tracker.generateConventionally(m_operand1, helper);
        String value = tracker.generateConventionally(m_operand2, helper);
        helper.append(slot + helper.m_dot + "m_value = " + value + ";\n");
        // The value expression itself is returned, so the assignment's result is the stored value.
        return value;
    }

    public void generateCode(BCELCodeGenerationHelper helper, CodeGenerationTracker tracker, String targetTupleRef,
                             InstructionHandle target, InstructionListBuilder builder)
    {
        SlotType type = (SlotType) tracker.resolveType(m_operand1);
        org.apache.bcel.generic.Type valueType = type.getElementType().getImplementationType(helper);
        tracker.generateConventionally(m_operand1, helper, null, builder);
        tracker.generateConventionally(m_operand2, helper, null, builder);
        // slot value -> value slot value
        if (valueType.getSize() == 2)
            builder.append(org.apache.bcel.generic.InstructionConstants.DUP2_X1);
        else
            builder.appendDUP_X1();
        // The putfield consumes the slot reference and the value, leaving the tucked copy as the
        // expression's result.
        builder.appendPutField(valueType, "m_value", type.getImplementationName(helper));
    }

    public String innerToString()
    {
        return "set!";
    }
}
