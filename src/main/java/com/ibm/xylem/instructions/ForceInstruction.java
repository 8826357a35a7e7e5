/*
 * Unwraps a promise. Type checking unifies the operand with a promise of a fresh type variable and
 * returns that variable, so the body type is learned from how the promise was made. The
 * interpreter returns the operand's value as it is. Both code generators call force on the promise
 * object, and the BCEL path does so through the promise type's implementation class.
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
import com.ibm.xylem.types.PromiseType;
import com.ibm.xylem.types.TypeVariable;

import java.util.LinkedList;

/**
 * The value of a promise made by delay, (force p). The interpreter evaluates a delay at once,
 * so there the promise is its value; generated code calls the promise's force method, which
 * computes the value once.
 */
public class ForceInstruction extends UnaryPrimopInstruction
{
    public ForceInstruction()
    {
    }

    public ForceInstruction(Instruction operand)
    {
        super(operand);
    }

    public Type typeCheck(TypeEnvironment env, BindingEnvironment bindings, LinkedList stack) throws TypeCheckException
    {
        doDefaultTypeCheck(env, bindings, stack);
        // A fresh variable is created on each check. After unification it stands for the promise's
        // body type: a promise of int, for example, makes it int.
        TypeVariable body = new TypeVariable();
        env.unify(m_operand.typeCheck(env, bindings, stack), new PromiseType(body), this);
        return setCachedType(body);
    }

    public Type getType(TypeEnvironment env, BindingEnvironment bindings)
    {
        // The operand type is first resolved through the environment, so a type variable bound to
        // a promise yields that promise's body. The unresolved type is tried next. The type cached
        // by typeCheck is the last resort when neither is a promise.
        Type t = m_operand.getType(env, bindings);
        Type resolved = t.resolveType(env);
        if (resolved instanceof PromiseType)
            return ((PromiseType) resolved).getBodyType();
        if (t instanceof PromiseType)
            return ((PromiseType) t).getBodyType();
        return getCachedType();
    }

    public Instruction cloneWithoutTypeInformation()
    {
        return new ForceInstruction(m_operand.cloneWithoutTypeInformation());
    }

    public Object evaluate(Environment env, Function function, IDebuggerInterceptor debugger, boolean last)
    {
        if (debugger != null)
            debugger.enter(this, env, function);
        // There is no force step here: the operand's value is returned unchanged, and false is
        // passed because the value still goes through leave.
        return Debugger.leave(debugger, this, env, function, m_operand.evaluate(env, function, debugger, false));
    }

    public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper helper, CodeGenerationTracker tracker, String prefix, boolean dataflowRequired)
    {
        return tracker.generateConventionally(m_operand, helper) + ".force()";
    }

    public void generateCode(BCELCodeGenerationHelper helper, CodeGenerationTracker tracker, String targetTupleRef,
                             InstructionHandle target, InstructionListBuilder builder)
    {
        // The cast requires the operand's type to resolve to a promise, which typeCheck unifies it
        // with. The invoked force returns the body's implementation type, so the result is left on
        // the stack in that form.
        PromiseType type = (PromiseType) tracker.resolveType(m_operand);
        tracker.generateConventionally(m_operand, helper, null, builder);
        builder.appendInvokeMethod(type.getImplementationName(helper), "force", type.getBodyType().getImplementationType(helper));
    }

    public String innerToString()
    {
        return "force";
    }
}
