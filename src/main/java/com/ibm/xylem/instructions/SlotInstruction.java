/*
 * Creates a new mutable slot holding the operand's value, with a slot type wrapping the operand's
 * type. The interpreter makes a fresh one-element array. Generated code constructs the slot type's
 * implementation class, passing the value to its constructor. ReadSlotInstruction reads these same
 * representations back.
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

import java.util.LinkedList;

/**
 * A new mutable slot holding a value, (slot! v); read with get! and changed with set!. The
 * interpreter holds a slot in a one-element array; generated code in an object of the slot
 * type's class with the field m_value.
 */
public class SlotInstruction extends UnaryPrimopInstruction
{
    public SlotInstruction()
    {
    }

    public SlotInstruction(Instruction operand)
    {
        super(operand);
    }

    /**
     * For example, an int operand gives a slot of int.
     */
    public Type typeCheck(TypeEnvironment env, BindingEnvironment bindings, LinkedList stack) throws TypeCheckException
    {
        doDefaultTypeCheck(env, bindings, stack);
        return setCachedType(new SlotType(m_operand.typeCheck(env, bindings, stack)));
    }

    /**
     * Builds a new SlotType from the operand's current type on every call instead of using the
     * cached type.
     */
    public Type getType(TypeEnvironment env, BindingEnvironment bindings)
    {
        return new SlotType(m_operand.getType(env, bindings));
    }

    public Instruction cloneWithoutTypeInformation()
    {
        return new SlotInstruction(m_operand.cloneWithoutTypeInformation());
    }

    /**
     * The operand is evaluated first, and a new array is made on each evaluation, so every
     * evaluation yields a distinct slot.
     */
    public Object evaluate(Environment env, Function function, IDebuggerInterceptor debugger, boolean last)
    {
        if (debugger != null)
            debugger.enter(this, env, function);
        Object[] slot = new Object[] {m_operand.evaluate(env, function, debugger, false)};
        return Debugger.leave(debugger, this, env, function, slot);
    }

    /**
     * The instruction's own resolved type names the class to construct, and its constructor takes
     * the operand's value.
     */
    public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper helper, CodeGenerationTracker tracker, String prefix, boolean dataflowRequired)
    {
        Type type = tracker.resolveType(this);
        return "new " + type.getImplementationName(helper) + "(" + tracker.generateConventionally(m_operand, helper) + ")";
    }

    /**
     * new and dup come before the operand's code, so two references sit under the value. The
     * constructor consumes one, leaving the initialised slot on the stack. The constructor
     * signature is the element's implementation type.
     */
    public void generateCode(BCELCodeGenerationHelper helper, CodeGenerationTracker tracker, String targetTupleRef,
                             InstructionHandle target, InstructionListBuilder builder)
    {
        SlotType type = (SlotType) tracker.resolveType(this);
        String className = type.getImplementationName(helper);
        org.apache.bcel.generic.Type elementType = type.getElementType().getImplementationType(helper);
        builder.appendNew(className);
        builder.appendDUP();
        tracker.generateConventionally(m_operand, helper, null, builder);
        builder.appendInvokeConstructor(className, elementType);
    }

    public String innerToString()
    {
        return "slot!";
    }
}
