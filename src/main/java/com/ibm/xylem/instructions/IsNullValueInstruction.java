/*
 * Tests a value against the null value of its type. isNegated and create are the points where a
 * subclass can flip the answer and make clones of its own class. The interpreter classifies the
 * runtime object through isNullValue. Data-flow code compares the operand's expression with the
 * type's generated null value. BCEL code branches on the operand and pushes a boolean constant,
 * choosing the comparison by the JVM type. Any operand type is accepted, and the result is always
 * boolean.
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

import org.apache.bcel.generic.BasicType;
import org.apache.bcel.generic.BranchInstruction;

import java.util.LinkedList;

/**
 * Whether a value is the null value of its type (see Type.generateNullValue): null for
 * objects, zero for numbers and characters, false for booleans, (is-null-value x).
 */
public class IsNullValueInstruction extends UnaryPrimopInstruction
{
    public IsNullValueInstruction()
    {
    }

    public IsNullValueInstruction(Instruction operand)
    {
        super(operand);
    }

    /** Whether the instruction tells the opposite: that the value is not the null value. */
    protected boolean isNegated()
    {
        return false;
    }

    protected Instruction create(Instruction operand)
    {
        return new IsNullValueInstruction(operand);
    }

    public Type typeCheck(TypeEnvironment env, BindingEnvironment bindings, LinkedList stack) throws TypeCheckException
    {
        doDefaultTypeCheck(env, bindings, stack);
        // The operand is checked only for its own errors; its type is left open.
        m_operand.typeCheck(env, bindings, stack);
        return setCachedType(BooleanType.s_booleanType);
    }

    public Type getType(TypeEnvironment env, BindingEnvironment bindings)
    {
        return BooleanType.s_booleanType;
    }

    public Instruction cloneWithoutTypeInformation()
    {
        // Going through create keeps the clone of a subclass in that subclass.
        return create(m_operand.cloneWithoutTypeInformation());
    }

    public boolean isStatic(BindingEnvironment bindings)
    {
        return m_operand.isStatic(bindings);
    }

    /**
     * Whether an interpreter value is the null value of its type.
     */
    static boolean isNullValue(Object v)
    {
        if (v == null)
            return true;
        // BigDecimal and BigInteger are tested by sign so that no precision is lost. Other numbers
        // are compared as doubles: a Long 0 gives 0.0 and true, while a Double NaN compares
        // unequal to 0 and gives false.
        if (v instanceof Number)
            return v instanceof java.math.BigDecimal ? ((java.math.BigDecimal) v).signum() == 0
                 : v instanceof java.math.BigInteger ? ((java.math.BigInteger) v).signum() == 0
                 : ((Number) v).doubleValue() == 0;
        if (v instanceof Character)
            return ((Character) v).charValue() == 0;
        if (v instanceof Boolean)
            return !((Boolean) v).booleanValue();
        // Any other object, such as a string or a stream, is never the null value; an empty
        // string, for example, gives false.
        return false;
    }

    public Object evaluate(Environment env, Function function, IDebuggerInterceptor debugger, boolean last)
    {
        if (debugger != null)
            debugger.enter(this, env, function);
        boolean isNull = isNullValue(m_operand.evaluate(env, function, debugger, false));
        // isNull != isNegated() acts as an exclusive or: without negation it returns isNull, and
        // with negation it returns the opposite.
        return Debugger.leave(debugger, this, env, function, Boolean.valueOf(isNull != isNegated()));
    }

    public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper helper, CodeGenerationTracker tracker, String prefix, boolean dataflowRequired)
    {
        Type type = tracker.resolveType(m_operand);
        // The comparison is written as the operand's expression, then == or !=, then the text
        // generateNullValue gives for the operand's type, all in parentheses.
        return "((" + tracker.generateConventionally(m_operand, helper) + ") " + (isNegated() ? "!=" : "==") + " "
               + type.generateNullValue(helper) + ")";
    }

    public void generateCode(BCELCodeGenerationHelper helper, CodeGenerationTracker tracker, String targetTupleRef,
                             InstructionHandle target, InstructionListBuilder builder)
    {
        org.apache.bcel.generic.Type type = tracker.resolveType(m_operand).getImplementationType(helper);
        tracker.generateConventionally(m_operand, helper, null, builder);
        BranchInstruction notNull;
        // A reference has the null value only when it is null, so IFNONNULL pops it and jumps to
        // the not-null branch.
        if (!(type instanceof BasicType)) {
            notNull = new org.apache.bcel.generic.IFNONNULL(null);
            builder.append(notNull);
        } else {
            // long, double and float cannot be tested by IFNE directly, so each is first compared
            // with a zero of its own type, which leaves an int that is 0 only when the two are
            // equal. int-sized types such as char and boolean are tested as they are. DCMPL and
            // FCMPL give -1 for NaN, so NaN counts as not null, as it does in the interpreter.
            if (type == BasicType.LONG) {
                builder.appendConstant(0L);
                builder.appendLCmp();
            } else if (type == BasicType.DOUBLE) {
                builder.appendConstant(0.0d);
                builder.appendDCmpl();
            } else if (type == BasicType.FLOAT) {
                builder.appendConstant(0.0f);
                builder.appendFCmpl();
            }
            notNull = builder.appendIfne();
        }
        // The fall-through path is the null-value case and pushes true, or false when negated. The
        // branch target pushes the opposite, and the goto skips over it, so exactly one constant
        // remains on the stack.
        builder.appendConstant(!isNegated());
        BranchInstruction end = builder.appendGoto();
        notNull.setTarget(builder.appendConstant(isNegated()));
        end.setTarget(builder.appendNOP());
    }

    public String innerToString()
    {
        return "is-null-value";
    }
}
