/*
 * Negates a number. Type checking requires a numerical operand and gives the operand's type as the
 * result. Evaluation and bytecode generation hand the work to the operand's numerical type through
 * the operator code NEGATE, while Java source generation writes the negation inline.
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
import com.ibm.xylem.types.INumericalType;

import java.util.LinkedList;

/**
 * The negation of a number, (negate x).
 */
public class NegateInstruction extends UnaryPrimopInstruction
{
    /** The operator code of negation in the numerical types. */
    static final int NEGATE = 16;

    public NegateInstruction()
    {
    }

    public NegateInstruction(Instruction operand)
    {
        super(operand);
    }

    public Type typeCheck(TypeEnvironment env, BindingEnvironment bindings, LinkedList stack) throws TypeCheckException
    {
        doDefaultTypeCheck(env, bindings, stack);
        Type type = m_operand.typeCheck(env, bindings, stack);
        PrimitiveArithmeticInstruction.checkNumerical(type, env, this, "negate");
        // The result keeps the operand's type, so negating an int yields an int.
        return setCachedType(type);
    }

    public Type getType(TypeEnvironment env, BindingEnvironment bindings)
    {
        return m_operand.getType(env, bindings);
    }

    public Instruction cloneWithoutTypeInformation()
    {
        return new NegateInstruction(m_operand.cloneWithoutTypeInformation());
    }

    public boolean isStatic(BindingEnvironment bindings)
    {
        return m_operand.isStatic(bindings);
    }

    public Object evaluate(Environment env, Function function, IDebuggerInterceptor debugger, boolean last)
    {
        if (debugger != null)
            debugger.enter(this, env, function);
        Object value = m_operand.evaluate(env, function, debugger, false);
        // The numerical type is chosen from the run-time value. The second operand is null because
        // negation takes only one.
        return Debugger.leave(debugger, this, env, function,
                              PrimitiveArithmeticInstruction.numericalTypeOf(value).evaluateOperation(value, null, NEGATE));
    }

    public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper helper, CodeGenerationTracker tracker, String prefix, boolean dataflowRequired)
    {
        Type type = tracker.resolveType(m_operand);
        String value = tracker.generateConventionally(m_operand, helper);
        // A decimal value is negated by calling negate() on it instead of applying the minus
        // operator.
        if (type instanceof com.ibm.xylem.types.DecimalType)
            return "(" + value + ").negate()";
        // The cast back is needed because Java's unary minus promotes byte, short and char to int;
        // for example, a short s becomes ((short) -(s)).
        return "((" + type.getImplementationName(helper) + ") -(" + value + "))";
    }

    public void generateCode(BCELCodeGenerationHelper helper, CodeGenerationTracker tracker, String targetTupleRef,
                             InstructionHandle target, InstructionListBuilder builder)
    {
        INumericalType type = (INumericalType) tracker.resolveType(m_operand);
        tracker.generateConventionally(m_operand, helper, null, builder);
        // With the operand's value on the stack, its numerical type emits the negation for the
        // same NEGATE code that evaluate uses.
        type.generateCodeForOperation(builder, NEGATE);
    }

    public String innerToString()
    {
        return "negate";
    }
}
