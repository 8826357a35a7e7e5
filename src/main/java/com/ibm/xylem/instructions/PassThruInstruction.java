package com.ibm.xylem.instructions;

import org.apache.bcel.generic.InstructionHandle;
import com.ibm.xylem.BindingEnvironment;
import com.ibm.xylem.Function;
import com.ibm.xylem.IDebuggerInterceptor;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.Type;
import com.ibm.xylem.TypeCheckException;
import com.ibm.xylem.TypeEnvironment;
import com.ibm.xylem.codegen.CodeGenerationOptimizationStyle;
import com.ibm.xylem.codegen.CodeGenerationTracker;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.IStreamOptimizationInstruction;
import com.ibm.xylem.codegen.StreamOptimizationStyle;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;
import com.ibm.xylem.interpreter.Debugger;
import com.ibm.xylem.interpreter.Environment;

import java.util.LinkedList;

/**
 * <code>PassThruInstruction</code> is an abstract extension of
 * <code>Instruction</code> provided as a convenience base class for
 * <code>Instruction</code> subclasses that can reuse the type, evaluation,
 * etc. code of another <code>Instruction</code>.
 *
 */
public abstract class PassThruInstruction extends UnaryPrimopInstruction implements
		IStreamOptimizationInstruction {

	/**
	 * Constructs a new <code>PassThruInstruction</code>.
	 *
	 */
	public PassThruInstruction() {
		super();
	}

	/**
	 * Constructs a new <code>PassThruInstruction</code> out of an
	 * <code>Instruction</code>.
	 *
	 * @param annInstruction
	 *            annotated inner <code>Instruction</code>
	 */
	public PassThruInstruction(Instruction annInstruction) {
		super(annInstruction);
	}

	/**
	 * Reports a body for any index.
	 */
	public boolean isChildInstructionBody(int index) {
		return true;
	}

    /**
     * The wrapper has exactly the operand's type.
     */
    public Type getType(TypeEnvironment typeEnvironment,
            BindingEnvironment bindingEnvironment) {
        return m_operand.getType(typeEnvironment, bindingEnvironment);
    }
    
    public String generateCodeBasedOnDataFlow(
    		DataFlowCodeGenerationHelper codeGenerationHelper,
    		CodeGenerationTracker tracker,
    		String terminationLabel,
    		boolean wantResult) {
		// The caller's terminationLabel is forwarded to the operand, as in the BCEL generateCode below.
		return 	m_operand.generateCodeBasedOnDataFlow(
    					codeGenerationHelper, tracker, terminationLabel, wantResult);
    }

	public void generateCode(BCELCodeGenerationHelper helper,
			CodeGenerationTracker tracker, String terminationLabel,
			InstructionHandle exceptionHandler, InstructionListBuilder ilb) {
		m_operand.generateCode(helper, tracker, terminationLabel, exceptionHandler, ilb);
	}
	
	/**
	 * Assumes the operand implements IStreamOptimizationInstruction; otherwise this throws
	 * ClassCastException. Call it only after supportsCodeGenerationOptimizationInternal reported
	 * stream support, which requires the operand's support.
	 */
	public void generateCodeWithStreamOptimization(
			BCELCodeGenerationHelper codeGenerationHelper,
			InstructionListBuilder ilb, int[] candidateSlots,
			CodeGenerationTracker tracker, InstructionHandle exceptionHandler) {
		((IStreamOptimizationInstruction) m_operand)
				.generateCodeWithStreamOptimization(codeGenerationHelper, ilb, candidateSlots, tracker, exceptionHandler);
	}
    
    /**
     * {@inheritDoc}
     *
     * Type checks a <code>PassThruInstruction</code> by verifying its constraints
     * using the default <code>Instruction</code> type check method, and calling
     * the passed-through <code>Instruction</code>'s type check method.
     * 
     * @throws TypeCheckException
     *             if inner <code>Instruction</code> type checking fails
     *          
     * @see Instruction#typeCheck(TypeEnvironment, BindingEnvironment, LinkedList)
     */
    public Type typeCheck(TypeEnvironment typeEnvironment,
                          BindingEnvironment scope,
                          LinkedList accumulateErrorBuffer) throws TypeCheckException {
    	// The default checks on this wrapper run first. The result is always the operand's type,
    	// so a pass-through never changes the type it wraps.
    	super.doDefaultTypeCheck(typeEnvironment, scope, accumulateErrorBuffer);
    	return m_operand.typeCheck(typeEnvironment, scope, accumulateErrorBuffer);
    }
    
		
	/**
	 * Enter is reported before the operand runs, and leave receives the operand's result, so a
	 * debugger sees this wrapper around the operand's own enter/leave. If the operand throws, for
	 * example a tail-call event under tailCallMode, leave is never called for this wrapper.
	 */
	public Object evaluate(Environment env, Function currentFunction, IDebuggerInterceptor debugInterceptor, boolean tailCallMode) {
		if (null != debugInterceptor) {
			debugInterceptor.enter(this, env, currentFunction);
		}
		return Debugger.leave(
				debugInterceptor, 
				this,
				env, 
				currentFunction,
				m_operand.evaluate(env, currentFunction, debugInterceptor, tailCallMode));
	}
	
	/**
	 * Only stream optimization is offered, and only when the operand supports the same kind.
	 */
	protected boolean supportsCodeGenerationOptimizationInternal(
			CodeGenerationOptimizationStyle kind, TypeEnvironment typeEnvironment,
			BindingEnvironment bindingEnvironment) {
        return kind instanceof StreamOptimizationStyle
                && m_operand.supportsCodeGenerationOptimization(kind, typeEnvironment, bindingEnvironment);
	}

	/**
	 * Same cast precondition as the BCEL variant above.
	 */
	public void generateCodeWithStreamOptimization(
			DataFlowCodeGenerationHelper codeBuffer, String instructionResult,
			CodeGenerationTracker tracker, boolean isTailPosition) {
		((IStreamOptimizationInstruction) m_operand)
				.generateCodeWithStreamOptimization(codeBuffer, instructionResult, tracker, isTailPosition);
	}

}
