/*
 * Compares two operands of one unified type and yields a boolean: numbers, characters and booleans
 * by value, everything else by reference. evaluate decides from the runtime class of the left
 * value. Both code generators decide from the resolved static type of the left operand: decimal
 * and big-integer types go through java.util.Objects.equals, JVM primitive types through value
 * comparison, and other reference types through reference comparison. In the bytecode path the
 * comparison becomes a branch that pushes either true or false.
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
import com.ibm.xylem.types.BigIntegerType;
import com.ibm.xylem.types.BooleanType;
import com.ibm.xylem.types.DecimalType;

import org.apache.bcel.generic.BasicType;
import org.apache.bcel.generic.BranchInstruction;
import org.apache.bcel.generic.IF_ACMPNE;
import org.apache.bcel.generic.IF_ICMPNE;
import org.apache.bcel.generic.InstructionConstants;

import java.util.LinkedList;

/**
 * Equality of two values of the same type, (eq? a b): primitive values (numbers, characters,
 * booleans) by value, other values by identity.
 */
public class PrimitiveEqualityInstruction extends BinaryPrimopInstruction
{
    public PrimitiveEqualityInstruction()
    {
    }

    public PrimitiveEqualityInstruction(Instruction left, Instruction right)
    {
        super(left, right);
    }

    public Type typeCheck(TypeEnvironment env, BindingEnvironment bindings, LinkedList stack) throws TypeCheckException
    {
        doDefaultTypeCheck(env, bindings, stack);
        // Only the two operand types are tied to each other; any type is accepted, numeric or not.
        env.unify(m_operand1.typeCheck(env, bindings, stack), m_operand2.typeCheck(env, bindings, stack), this);
        return setCachedType(BooleanType.s_booleanType);
    }

    public Type getType(TypeEnvironment env, BindingEnvironment bindings)
    {
        return BooleanType.s_booleanType;
    }

    public Instruction cloneWithoutTypeInformation()
    {
        return new PrimitiveEqualityInstruction(m_operand1.cloneWithoutTypeInformation(), m_operand2.cloneWithoutTypeInformation());
    }

    public boolean isStatic(BindingEnvironment bindings)
    {
        return m_operand1.isStatic(bindings) && m_operand2.isStatic(bindings);
    }

    static boolean isPrimitiveValue(Object v)
    {
        // BigDecimal and BigInteger are Numbers, so they also compare by value here.
        return v instanceof Number || v instanceof Character || v instanceof Boolean;
    }

    public Object evaluate(Environment env, Function function, IDebuggerInterceptor debugger, boolean last)
    {
        if (debugger != null)
            debugger.enter(this, env, function);
        Object a = m_operand1.evaluate(env, function, debugger, false);
        Object b = m_operand2.evaluate(env, function, debugger, false);
        // Boxed values need equals: two separate Integer boxes holding 1000 are different objects
        // but equal values. Only a is tested, and a null a falls to ==, so null against null gives
        // true.
        boolean equal = isPrimitiveValue(a) ? a.equals(b) : a == b;
        return Debugger.leave(debugger, this, env, function, equal ? Boolean.TRUE : Boolean.FALSE);
    }

    /** Decimals and big integers are numbers held in objects: they compare by value, as in evaluate. */
    private static boolean isNumberObject(Type type)
    {
        return type instanceof DecimalType || type instanceof BigIntegerType;
    }

    public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper helper, CodeGenerationTracker tracker, String prefix, boolean dataflowRequired)
    {
        // Objects.equals accepts null on either side; all other types use ==, which compares Java
        // primitives by value and objects by reference, matching evaluate.
        if (isNumberObject(tracker.resolveType(m_operand1)))
            return "java.util.Objects.equals(" + tracker.generateConventionally(m_operand1, helper) + ", " + tracker.generateConventionally(m_operand2, helper) + ")";
        return "((" + tracker.generateConventionally(m_operand1, helper) + ") == (" + tracker.generateConventionally(m_operand2, helper) + "))";
    }

    public void generateCode(BCELCodeGenerationHelper helper, CodeGenerationTracker tracker, String targetTupleRef,
                             InstructionHandle target, InstructionListBuilder builder)
    {
        // The JVM implementation type chooses the comparison instructions; typeCheck gave both
        // operands the same type.
        org.apache.bcel.generic.Type type = tracker.resolveType(m_operand1).getImplementationType(helper);
        tracker.generateConventionally(m_operand1, helper, null, builder);
        tracker.generateConventionally(m_operand2, helper, null, builder);
        BranchInstruction differ;
        if (isNumberObject(tracker.resolveType(m_operand1))) {
            builder.appendInvokeStatic("java.util.Objects", "equals", org.apache.bcel.generic.Type.BOOLEAN,
                    new org.apache.bcel.generic.Type[] {org.apache.bcel.generic.Type.OBJECT, org.apache.bcel.generic.Type.OBJECT});
            // Objects.equals leaves 1 when the values are equal, so IFEQ jumps to the false branch
            // on 0.
            differ = builder.appendIfeq();
        } else if (!(type instanceof BasicType)) {
            // IF_ACMPNE jumps to the false branch when the two references differ; its target is
            // set at the end.
            differ = new IF_ACMPNE(null);
            builder.append(differ);
        } else {
            // long, double and float have no direct compare-and-branch instruction, so LCMP, DCMPL
            // or FCMPL first reduce the pair to an int that is 0 when they are equal, and IFNE
            // branches on a nonzero result.
            if (type == BasicType.LONG)
                builder.appendLCmp();
            else if (type == BasicType.DOUBLE)
                builder.appendDCmpl();
            else if (type == BasicType.FLOAT)
                builder.appendFCmpl();
            if (type == BasicType.LONG || type == BasicType.DOUBLE || type == BasicType.FLOAT) {
                differ = builder.appendIfne();
            } else {
                // The remaining basic types (int, short, byte, char and boolean) are held as ints,
                // so IF_ICMPNE compares them directly.
                differ = new IF_ICMPNE(null);
                builder.append(differ);
            }
        }
        // Layout: push true and jump to the end; the differ branch lands on the push of false;
        // both paths meet at a NOP that gives end a target even if nothing follows.
        builder.appendConstant(true);
        BranchInstruction end = builder.appendGoto();
        differ.setTarget(builder.appendConstant(false));
        end.setTarget(builder.appendNOP());
    }

    public String innerToString()
    {
        return "eq?";
    }
}
