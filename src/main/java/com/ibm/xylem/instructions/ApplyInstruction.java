/*
 * Applies a closure-valued expression to operand expressions in every stage of the compiler. Type
 * checking unifies the lambda's type with a LambdaType built from the operand types, a fresh
 * result variable and the purity flag. The interpreter evaluates the lambda, then the operands
 * from left to right, and then calls the closure. Java source and bytecode generation either call
 * the lambda's invoke method or, once a loop has marked the node through setTailLoopApply, store
 * the new values in the loop parameters and jump back to the start of the loop. Child index 0 is
 * the lambda and the operands follow, and the child accessors and serialization both depend on
 * that layout.
 */
package com.ibm.xylem.instructions;

import org.apache.bcel.generic.InstructionHandle;

import com.ibm.xylem.Binding;
import com.ibm.xylem.BindingEnvironment;
import com.ibm.xylem.Function;
import com.ibm.xylem.IDebuggerInterceptor;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.PrettyPrinter;
import com.ibm.xylem.ReadObjectFileHelper;
import com.ibm.xylem.Type;
import com.ibm.xylem.TypeCheckException;
import com.ibm.xylem.TypeEnvironment;
import com.ibm.xylem.WriteObjectFileHelper;
import com.ibm.xylem.codegen.CodeGenerationTracker;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.ExtantGenerationState;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;
import com.ibm.xylem.interpreter.Closure;
import com.ibm.xylem.interpreter.Debugger;
import com.ibm.xylem.interpreter.Environment;
import com.ibm.xylem.res.XylemMsg;
import com.ibm.xylem.types.LambdaType;
import com.ibm.xylem.types.TypeVariable;

import java.io.IOException;
import java.util.LinkedList;

/**
 * Applies a lambda (a closure value) to operands, (apply f a b ...); apply! marks an
 * application that may have effects (not pure). An application of the lambda of a loop in tail
 * position of the loop's body is marked by the loop (setTailLoopApply): its code assigns the
 * loop parameters and jumps back to the start of the loop body.
 */
public class ApplyInstruction extends Instruction
{
    public ApplyInstruction()
    {
    }

    /**
     * The operand array is kept by reference, so setChildInstruction on this node writes into the
     * caller's array.
     */
    public ApplyInstruction(Instruction lambda, Instruction[] operands, boolean isPure)
    {
        m_lambda = lambda;
        m_operands = operands;
        m_isPure = isPure;
    }

    public Instruction getLambda()
    {
        return m_lambda;
    }

    public Instruction[] getOperands()
    {
        return m_operands;
    }

    public boolean isPure()
    {
        return m_isPure;
    }

    /**
     * Marks this application as the tail call of a loop: target is where the loop body starts
     * (the loop's name in generated source, an InstructionHandle in byte code) and parameters
     * are the loop's parameters. Null unmarks it.
     */
    public void setTailLoopApply(Object target, Binding[] parameters)
    {
        m_tailLoopTarget = target;
        m_tailLoopParameters = parameters;
    }

    public int getChildInstructionCount()
    {
        // For example, (apply f a b) has three children: index 0 is f, index 1 is a and index 2 is
        // b.
        return 1 + m_operands.length;
    }

    public Instruction getChildInstruction(int index)
    {
        return index == 0 ? m_lambda : m_operands[index - 1];
    }

    public void setChildInstruction(int index, Instruction instruction)
    {
        if (index == 0)
            m_lambda = instruction;
        else
            m_operands[index - 1] = instruction;
    }

    public Type typeCheck(TypeEnvironment env, BindingEnvironment bindings, LinkedList stack) throws TypeCheckException
    {
        doDefaultTypeCheck(env, bindings, stack);
        Type lambdaType = m_lambda.typeCheck(env, bindings, stack);
        Type[] operandTypes = new Type[m_operands.length];
        for (int i = 0; i < m_operands.length; i++)
            operandTypes[i] = m_operands[i].typeCheck(env, bindings, stack);
        // The arity check runs only when the lambda's type already resolves to a LambdaType. For
        // instance, a two-parameter lambda applied to three operands throws here, before
        // unification can report a less specific error.
        Type resolved = lambdaType.resolveTypeAsMuchAsPossible(env, new java.util.HashSet());
        if (resolved instanceof LambdaType && ((LambdaType) resolved).getElementTypes().length != m_operands.length)
            throw new TypeCheckException(XylemMsg.createXylemMessage("ERR_SYSTEM",
                    "a lambda of " + ((LambdaType) resolved).getElementTypes().length + " parameters applied to "
                    + m_operands.length + " operands"), this);
        TypeVariable result = new TypeVariable();
        // Purity is part of the expected LambdaType, and the fresh result variable becomes the
        // type of the whole application.
        env.unify(lambdaType, new LambdaType(operandTypes, result, m_isPure), this);
        return setCachedType(result);
    }

    public Type getType(TypeEnvironment env, BindingEnvironment bindings)
    {
        Type t = m_lambda.getType(env, bindings);
        Type resolved = t.resolveTypeAsMuchAsPossible(env, new java.util.HashSet());
        // Once the lambda's type is known, its return type is more resolved than the cached type
        // variable; otherwise the result falls back to what typeCheck cached.
        if (resolved instanceof LambdaType)
            return ((LambdaType) resolved).getReturnType();
        return getCachedType();
    }

    public Instruction cloneWithoutTypeInformation()
    {
        Instruction[] operands = new Instruction[m_operands.length];
        for (int i = 0; i < operands.length; i++)
            operands[i] = m_operands[i].cloneWithoutTypeInformation();
        // The copy is built with the constructor, so any tail-loop marking is not carried over and
        // the enclosing loop must mark it again.
        return new ApplyInstruction(m_lambda.cloneWithoutTypeInformation(), operands, m_isPure);
    }

    public Instruction cloneShallow()
    {
        ApplyInstruction copy = (ApplyInstruction) super.cloneShallow();
        // Copying the array stops setChildInstruction on the copy from replacing operands in this
        // node.
        copy.m_operands = m_operands.clone();
        return copy;
    }

    public Object evaluate(Environment env, Function function, IDebuggerInterceptor debugger, boolean last)
    {
        if (debugger != null)
            debugger.enter(this, env, function);
        // The lambda is evaluated before its operands, and all of them are evaluated with last set
        // to false. The closure's result is then passed through Debugger.leave.
        Closure closure = (Closure) m_lambda.evaluate(env, function, debugger, false);
        Object[] arguments = new Object[m_operands.length];
        for (int i = 0; i < arguments.length; i++)
            arguments[i] = m_operands[i].evaluate(env, function, debugger, false);
        return Debugger.leave(debugger, this, env, function, closure.evaluate(env, arguments, debugger));
    }

    public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper helper, CodeGenerationTracker tracker, String prefix, boolean dataflowRequired)
    {
        String[] values = new String[m_operands.length];
        // The operands are generated before the branch, so the tail-loop path and the call path
        // both use the same value expressions.
        for (int i = 0; i < values.length; i++)
            values[i] = tracker.generateConventionally(m_operands[i], helper);
        if (m_tailLoopTarget != null) {
            // copy first, so that a parameter passed to another one keeps its old value
            String[] copies = new String[values.length];
            for (int i = 0; i < values.length; i++) {
                copies[i] = helper.generateNewLocalVariableName();
                helper.appendAssignment(copies[i], tracker.resolveType(m_operands[i]), values[i], tracker);
            }
            // For example, with loop parameters x = 1 and y = 2 and a tail call (f y x), the
            // copies are 2 and 1, and then x = 2 and y = 1. Assigning directly would give x = 2
            // and then y = 2.
            for (int i = 0; i < values.length; i++)
                helper.append(tracker.generateConventionally(m_tailLoopParameters[i], helper, false) + " = " + copies[i] + ";\n");
            // Wrapping continue in if (true) stops the Java compiler from rejecting any statements
            // generated after it as unreachable.
            helper.append("if (true) continue __tailrecurse_loop_" + m_tailLoopTarget + "__;\n");
            // No value reaches this point at run time, because control continues the labelled
            // loop. The loop's result variable name is returned so the caller still has a valid
            // expression.
            return "__tailrecurse_loop_" + m_tailLoopTarget + "_result__";
        }
        String lambda = tracker.generateConventionally(m_lambda, helper);
        StringBuffer sb = new StringBuffer(lambda).append(".invoke(");
        for (int i = 0; i < values.length; i++)
            sb.append(i == 0 ? "" : ", ").append(values[i]);
        String result = helper.generateNewLocalVariableName(prefix);
        // Non-tail calls become lambda.invoke(a, b, ...), assigned to a new local named from
        // prefix and declared with this node's resolved type.
        helper.appendAssignment(result, tracker.resolveType(this), sb.append(")").toString(), tracker);
        return result;
    }

    public void generateCode(BCELCodeGenerationHelper helper, CodeGenerationTracker tracker, String targetTupleRef,
                             InstructionHandle target, InstructionListBuilder builder)
    {
        // Only a bytecode mark (an InstructionHandle) takes this path; a source-code target name
        // falls through to an ordinary invoke.
        if (m_tailLoopTarget instanceof InstructionHandle) {
            // All new values are pushed before any store, which gives the same old-value guarantee
            // as the copies in the source path.
            for (int i = 0; i < m_operands.length; i++)
                tracker.generateConventionally(m_operands[i], helper, null, builder);
            // The stores run from last to first because the last operand is on top of the stack.
            for (int i = m_operands.length - 1; i >= 0; i--) {
                ExtantGenerationState state = (ExtantGenerationState) tracker.getGenerationState(m_tailLoopParameters[i]);
                builder.appendStore(state.getRegisterType(), state.getRegister());
            }
            // Nothing is left on the stack for this expression, because control jumps back to the
            // loop start.
            builder.appendGoto((InstructionHandle) m_tailLoopTarget);
            return;
        }
        // The lambda must already resolve to a LambdaType, which supplies the parameter types, the
        // return type and the implementation class for the invoke call.
        LambdaType type = (LambdaType) tracker.resolveType(m_lambda);
        tracker.generateConventionally(m_lambda, helper, null, builder);
        Type[] elementTypes = type.getElementTypes();
        org.apache.bcel.generic.Type[] types = new org.apache.bcel.generic.Type[elementTypes.length];
        // The loop over the operands fills a parameter-type array sized by the lambda's
        // parameters, so it relies on the arity check done in typeCheck.
        for (int i = 0; i < m_operands.length; i++) {
            tracker.generateConventionally(m_operands[i], helper, null, builder);
            types[i] = elementTypes[i].getImplementationType(helper);
        }
        // The stack holds the lambda reference followed by every operand, matching the receiver
        // and arguments that invoke expects.
        builder.appendInvokeMethod(type.getImplementationName(helper), "invoke", type.getReturnType().getImplementationType(helper), types);
    }

    public void toString(PrettyPrinter printer, int level)
    {
        printer.printFormOpen(innerToString(), level);
        m_lambda.toString(printer, level + 1);
        for (int i = 0; i < m_operands.length; i++)
            m_operands[i].toString(printer, level + 1);
        printer.printFormClose(level);
    }

    public String innerToString()
    {
        return m_isPure ? "apply" : "apply!";
    }

    public boolean equals(Object other)
    {
        // Two applications that differ only in purity are unequal; the tail-loop marking plays no
        // part in equality.
        return super.equals(other) && ((ApplyInstruction) other).m_isPure == m_isPure;
    }

    public void write(WriteObjectFileHelper helper) throws IOException
    {
        // The fields are written in the order purity, operand count, lambda, operands, and read
        // must consume them in that same order.
        helper.writeBoolean(m_isPure);
        helper.writeInt(m_operands.length);
        helper.writeInstruction(m_lambda);
        for (int i = 0; i < m_operands.length; i++)
            helper.writeInstruction(m_operands[i]);
    }

    public void read(ReadObjectFileHelper helper, BindingEnvironment bindings) throws Exception
    {
        m_isPure = helper.readBoolean();
        // The count comes before the lambda in the stream, so the array is sized before the lambda
        // is read.
        m_operands = new Instruction[helper.readInt()];
        m_lambda = helper.readInstruction(bindings);
        for (int i = 0; i < m_operands.length; i++)
            m_operands[i] = helper.readInstruction(bindings);
    }

    public Instruction m_lambda;
    protected Instruction[] m_operands;
    protected boolean m_isPure;
    /**
     * These two fields are marked transient and are left out of write and read, so a node that has
     * been read back starts unmarked.
     */
    protected transient Object m_tailLoopTarget;
    protected transient Binding[] m_tailLoopParameters;
}
