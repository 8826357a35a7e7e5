/*
 * Pins an operand's type to a given type during type checking and otherwise behaves as that
 * operand. Type checking unifies the operand's checked type with the stored type, and every code
 * generation path and evaluation simply forwards to the operand. The stored type is the one type
 * parameter and is kept in step with the cached type by the constructor, substitution and reading.
 * It is written after the superclass data, and read back in the same order.
 */
package com.ibm.xylem.instructions;

import org.apache.bcel.generic.InstructionHandle;
import com.ibm.xylem.BindingEnvironment;
import com.ibm.xylem.Function;
import com.ibm.xylem.IDebuggerInterceptor;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.ReadObjectFileHelper;
import com.ibm.xylem.ReductionHelper;
import com.ibm.xylem.Type;
import com.ibm.xylem.TypeCheckException;
import com.ibm.xylem.TypeEnvironment;
import com.ibm.xylem.WriteObjectFileHelper;
import com.ibm.xylem.codegen.CodeGenerationOptimizationStyle;
import com.ibm.xylem.codegen.CodeGenerationTracker;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.IStreamOptimizationInstruction;
import com.ibm.xylem.codegen.StreamOptimizationStyle;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;
import com.ibm.xylem.interpreter.Debugger;
import com.ibm.xylem.interpreter.Environment;

import java.io.IOException;
import java.util.LinkedList;
import java.util.Map;

/**
 * Unifies the type of its operand with a given type; code generation
 * and evaluation are delegated to the operand.
 */
public class AssertTypeInstruction
    extends UnaryPrimopInstruction
    implements IStreamOptimizationInstruction
    {

    public AssertTypeInstruction() {}

    public void setType(Type t) {
        m_type = t;
    }

    public AssertTypeInstruction(Instruction operand, Type type) {
        super(operand);
        // Sets the cached type up front so it is available before any type check runs.
        setCachedType(type);
        m_type = type;
    }

    /**
     * Get the return type of the operation
     *
     * @param env The type environment under which to typecheck the function
     * @param bindings The binding environment in which the function will execute
     */
    public Type getType(TypeEnvironment env, BindingEnvironment bindings) {
        // Gives the asserted type whatever the environments hold.
        return m_type;
    }

    public Type getType() {
        return m_type;
    }

    public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper cgh, CodeGenerationTracker cgt, String iletFactRef, boolean memoBoxingFact) {
        // Forwards with a null fact reference instead of the one passed in.
        return m_operand.generateCodeBasedOnDataFlow(cgh, cgt, null, memoBoxingFact);
    }

    public void generateCode(BCELCodeGenerationHelper cgh, CodeGenerationTracker cgt, String iletFactRef, InstructionHandle tailExit, InstructionListBuilder ilb) {
        m_operand.generateCode(cgh, cgt, iletFactRef, tailExit, ilb);
    }

    /**
     * The cast relies on supportsCodeGenerationOptimizationInternal having confirmed the operand
     * supports stream optimization.
     */
    public void generateCodeWithStreamOptimization(BCELCodeGenerationHelper cgh, InstructionListBuilder ilb, int[] microProgram, CodeGenerationTracker cgt, InstructionHandle tailExit) {
        ((IStreamOptimizationInstruction)m_operand).generateCodeWithStreamOptimization(cgh, ilb, microProgram, cgt, tailExit);
    }

    public Instruction cloneWithoutTypeInformation() {
        // The clone keeps the same asserted type, since that type is the instruction's own input
        // and not inferred information.
        return new AssertTypeInstruction(m_operand.cloneWithoutTypeInformation(), m_type);
    }

    public Type typeCheck(TypeEnvironment env, BindingEnvironment bindings, LinkedList stack)
        throws TypeCheckException {
        super.doDefaultTypeCheck(env, bindings, stack);
        // Unifying binds type variables on either side, so the operand's inferred type is
        // constrained to match, and a mismatch is reported against this instruction.
        env.unify(m_operand.typeCheck(env, bindings, stack), m_type, this);
        return m_type;
    }

    public int getTypeParameterCount() {
        // The asserted type is the only type parameter; other indices read as null and are ignored
        // on write.
        return 1;
    }

    public Type getTypeParameter(int index) {
        return index == 0 ? m_type : null;
    }

    public void setTypeParameter(int index, Type t) {
        if (index == 0)
            m_type = t;
    }

    public String innerToString() {
        return "assert-type " + m_type.prettyPrint();
    }

    public Instruction cloneWithoutTypeInformation(Instruction clonedOperand) {
        return new AssertTypeInstruction(clonedOperand, m_type);
    }

    /**
     * Evaluate the instruction by directly interpreting
     *
     * @param env The runtime environment to be used during execution
     * @param topLevelFunction The function that is being evaluated
     * @param iDebugger The debugger to consult
     *
     * @return The result of execution
     */
    public Object evaluate(Environment env, Function topLevelFunction, IDebuggerInterceptor iDebugger, boolean isInTailPosition)
    {
        if (null != iDebugger) iDebugger.enter(this, env, topLevelFunction);
        // The operand runs with isInTailPosition false, so its result returns here and the
        // debugger's leave hook sees it.
        return Debugger.leave(iDebugger, this, env, topLevelFunction, m_operand.evaluate(env, topLevelFunction, iDebugger, false));
    }

    /**
     * replaces type variables stored internally
     *
     * @param  tvEnv table of type substitutions
     */
    public void replaceTypeVariables(Map tvEnv)
    {
        super.replaceTypeVariables(tvEnv);
        // Substitutes into the asserted type and refreshes the cached type so both stay identical.
        setCachedType(m_type = this.m_type.replaceType(tvEnv));
    }

    protected boolean supportsCodeGenerationOptimizationInternal(CodeGenerationOptimizationStyle cgos, TypeEnvironment typeEnvironment, BindingEnvironment bindings)
    {
        // Supported only for stream optimization, and only when the operand supports it as well.
        return ((cgos instanceof StreamOptimizationStyle) && (m_operand.supportsCodeGenerationOptimization(cgos, typeEnvironment, bindings)));
    }

    public void generateCodeWithStreamOptimization(DataFlowCodeGenerationHelper cgh, String iletFactRef, CodeGenerationTracker cgt, boolean memoBoxing)
    {
        ((IStreamOptimizationInstruction)m_operand).generateCodeWithStreamOptimization(cgh, iletFactRef, cgt, memoBoxing);
    }

    public boolean equals(Object other)
    {
        // The cast runs only after super.equals has accepted other, because of the short-circuit.
        return ((super.equals(other))
                && (((AssertTypeInstruction)other).m_type.equals(m_type)));
    }

    public void generateReducedForm(ReductionHelper rh, Instruction[] reducedOperands, BindingEnvironment bindings) {
        super.generateReducedForm(rh, reducedOperands, bindings);
    }

    public void read(ReadObjectFileHelper rofh, BindingEnvironment bindings)
        throws Exception
    {
        super.read(rofh, bindings);
        // Reads the type after the superclass data, matching the order write uses, and resets the
        // cached type from it.
        setCachedType(m_type = rofh.readType());
    }

    public void write(WriteObjectFileHelper wofh)
        throws IOException
    {
        super.write(wofh);
        // Must stay after super.write so that read consumes the fields in the same order.
        wofh.writeType(m_type);
    }

    /**
     * The asserted type; it also serves as the cached type and type parameter 0.
     */
    protected Type m_type;
    }
