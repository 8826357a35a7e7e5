/*
 * Evaluates a short-circuit conjunction of boolean operands in three ways: interpreting,
 * generating Java source, and generating bytecode. All three read stopValue as the operand value
 * that ends evaluation and gives the result, with its negation as the result when no operand hits
 * it. Type checking unifies each operand with boolean, and create builds an instance of the same
 * kind from operands, which cloneWithoutTypeInformation uses.
 */
package com.ibm.xylem.instructions;

import org.apache.bcel.generic.BranchInstruction;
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

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * The conjunction of booleans, (and a b ...): the operands are evaluated from the left until
 * one is false. With no operands it is true.
 */
public class AndInstruction extends NaryPrimopInstruction
{
    public AndInstruction()
    {
    }

    public AndInstruction(Instruction[] operands)
    {
        super(operands);
    }

    /** The value that stops the evaluation of further operands. */
    protected boolean stopValue()
    {
        return false;
    }

    protected Instruction create(Instruction[] operands)
    {
        return new AndInstruction(operands);
    }

    public Type typeCheck(TypeEnvironment env, BindingEnvironment bindings, LinkedList stack) throws TypeCheckException
    {
        doDefaultTypeCheck(env, bindings, stack);
        // Unify rather than a plain comparison, so an operand whose type is still unknown is bound
        // to boolean.
        for (int i = 0; i < m_parameters.length; i++)
            env.unify(m_parameters[i].typeCheck(env, bindings, stack), BooleanType.s_booleanType, this);
        return setCachedType(BooleanType.s_booleanType);
    }

    public Type getType(TypeEnvironment env, BindingEnvironment bindings)
    {
        return BooleanType.s_booleanType;
    }

    public Instruction cloneWithoutTypeInformation()
    {
        Instruction[] clones = new Instruction[m_parameters.length];
        for (int i = 0; i < clones.length; i++)
            clones[i] = m_parameters[i].cloneWithoutTypeInformation();
        return create(clones);
    }

    /**
     * True for an empty operand list, as every check passes vacuously.
     */
    public boolean isStatic(BindingEnvironment bindings)
    {
        for (int i = 0; i < m_parameters.length; i++)
            if (!m_parameters[i].isStatic(bindings))
                return false;
        return true;
    }

    public Object evaluate(Environment env, Function function, IDebuggerInterceptor debugger, boolean last)
    {
        if (debugger != null)
            debugger.enter(this, env, function);
        boolean stop = stopValue();
        // Operands run left to right and the first equal to stopValue ends the loop. For (and true
        // false x), x is never evaluated and the result is false.
        for (int i = 0; i < m_parameters.length; i++) {
            if (((Boolean) m_parameters[i].evaluate(env, function, debugger, false)).booleanValue() == stop)
                return Debugger.leave(debugger, this, env, function, Boolean.valueOf(stop));
        }
        return Debugger.leave(debugger, this, env, function, Boolean.valueOf(!stop));
    }

    /**
     * Each operand after the first is generated inside the test of the previous one, so its code
     * only runs when it is needed.
     */
    public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper helper, CodeGenerationTracker tracker, String prefix, boolean dataflowRequired)
    {
        // With no operands, the literal text of !stopValue() is returned, "true" for and.
        if (m_parameters.length == 0)
            return String.valueOf(!stopValue());
        String result = helper.generateNewLocalVariableName(prefix);
        helper.append("boolean " + result + " = " + tracker.generateConventionally(m_parameters[0], helper) + ";\n");
        for (int i = 1; i < m_parameters.length; i++) {
            // The test is the result variable itself for and, or its negation when stopValue is
            // true. For operands a, b, c this emits "boolean r = a; if (r) { r = b; if (r) { r =
            // c; } }".
            helper.append("if (" + (stopValue() ? "!" : "") + result + ") {\n");
            // Each operand after the first is generated with a tracker cloned from the outer one,
            // since its code runs only inside the condition.
            CodeGenerationTracker branch = tracker.cloneBranch();
            helper.append(result + " = " + branch.generateConventionally(m_parameters[i], helper) + ";\n");
        }
        // One closing brace per if opened above, emitted after the last operand so the ifs nest.
        for (int i = 1; i < m_parameters.length; i++)
            helper.append("}\n");
        return result;
    }

    public void generateCode(BCELCodeGenerationHelper helper, CodeGenerationTracker tracker, String targetTupleRef,
                             InstructionHandle target, InstructionListBuilder builder)
    {
        ArrayList stops = new ArrayList();
        CodeGenerationTracker current = tracker;
        for (int i = 0; i < m_parameters.length; i++) {
            current.generateConventionally(m_parameters[i], helper, null, builder);
            // Each operand leaves an int 0 or 1 that the branch pops. A value equal to stopValue
            // jumps to the shared stopped code, so nothing of the operand is left on the stack.
            stops.add(stopValue() ? builder.appendIfne() : builder.appendIfeq());
            // Trackers are chained: operand i+1 is generated with a clone of the tracker used for
            // operand i, since it runs only when i did not stop.
            current = current.cloneBranch();
        }
        // Reached only when no operand stopped; it pushes true for and and jumps past the stopped
        // constant. With no operands this is the only path, and the stopped constant is never
        // reached.
        builder.appendConstant(!stopValue());
        BranchInstruction toEnd = builder.appendGoto();
        InstructionHandle stopped = builder.appendConstant(stopValue());
        for (int i = 0; i < stops.size(); i++)
            ((BranchInstruction) stops.get(i)).setTarget(stopped);
        // The NOP joins both paths, each of which leaves one boolean as int on the stack.
        toEnd.setTarget(builder.appendNOP());
    }

    public String innerToString()
    {
        return "and";
    }
}
