/*
 * Tests a number for NaN. Type checking admits only numerical operands and gives a boolean result.
 * Each back end applies a NaN test only to floating-point values and yields false for any other
 * numerical type.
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
import com.ibm.xylem.types.FloatType;

import java.util.LinkedList;

/**
 * Whether a floating-point number is NaN, (nan? x); false for any other number.
 */
public class NaNInstruction extends UnaryPrimopInstruction
{
    public NaNInstruction()
    {
    }

    public NaNInstruction(Instruction operand)
    {
        super(operand);
    }

    public Type typeCheck(TypeEnvironment env, BindingEnvironment bindings, LinkedList stack) throws TypeCheckException
    {
        doDefaultTypeCheck(env, bindings, stack);
        Type type = m_operand.typeCheck(env, bindings, stack);
        PrimitiveArithmeticInstruction.checkNumerical(type, env, this, "nan?");
        return setCachedType(BooleanType.s_booleanType);
    }

    public Type getType(TypeEnvironment env, BindingEnvironment bindings)
    {
        return BooleanType.s_booleanType;
    }

    public Instruction cloneWithoutTypeInformation()
    {
        return new NaNInstruction(m_operand.cloneWithoutTypeInformation());
    }

    public boolean isStatic(BindingEnvironment bindings)
    {
        // The result depends on nothing but the operand, so this node is static exactly when its
        // operand is.
        return m_operand.isStatic(bindings);
    }

    public Object evaluate(Environment env, Function function, IDebuggerInterceptor debugger, boolean last)
    {
        if (debugger != null)
            debugger.enter(this, env, function);
        Object v = m_operand.evaluate(env, function, debugger, false);
        // Only boxed Double and Float values can be NaN, so an Integer, a Long or any other value
        // gives false. For example, 0.0/0.0 as a Double gives true and 5 gives false.
        boolean nan = (v instanceof Double && ((Double) v).isNaN()) || (v instanceof Float && ((Float) v).isNaN());
        return Debugger.leave(debugger, this, env, function, nan ? Boolean.TRUE : Boolean.FALSE);
    }

    public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper helper, CodeGenerationTracker tracker, String prefix, boolean dataflowRequired)
    {
        Type type = tracker.resolveType(m_operand);
        String value = tracker.generateConventionally(m_operand, helper);
        // Double.isNaN takes a double; a float operand reaches it through Java's widening
        // conversion, which keeps NaN as NaN.
        if (type.getImplementationName(helper).equals("double") || type instanceof FloatType)
            return "java.lang.Double.isNaN(" + value + ")";
        return "false";
    }

    public void generateCode(BCELCodeGenerationHelper helper, CodeGenerationTracker tracker, String targetTupleRef,
                             InstructionHandle target, InstructionListBuilder builder)
    {
        Type type = tracker.resolveType(m_operand);
        org.apache.bcel.generic.Type implType = type.getImplementationType(helper);
        tracker.generateConventionally(m_operand, helper, null, builder);
        // A float is widened with F2D because Double.isNaN takes a double, and the widening
        // preserves NaN.
        if (implType == org.apache.bcel.generic.Type.FLOAT)
            builder.append(org.apache.bcel.generic.InstructionConstants.F2D);
        else if (implType != org.apache.bcel.generic.Type.DOUBLE) {
            // For any other type, the operand is popped according to its own type, so a two-slot
            // long is removed whole. The constant false takes its place, leaving one value on the
            // stack as in the other branches.
            builder.appendPop(implType);
            builder.appendConstant(false);
            return;
        }
        builder.appendInvokeStatic("java.lang.Double", "isNaN", org.apache.bcel.generic.Type.BOOLEAN,
                                   new org.apache.bcel.generic.Type[] {org.apache.bcel.generic.Type.DOUBLE});
    }

    public String innerToString()
    {
        return "nan?";
    }
}
