/*
 * Wraps a single operand instruction and passes every request through to it. Type checking, type
 * lookup, interpretation and all the code generation paths go to the operand and return its result
 * unchanged. The stream-optimization entry points cast the operand to the matching optimization
 * interface, so those paths work only when the operand implements that interface. Cloning and
 * reduction rebuild or keep the wrapper around the operand rather than dropping it.
 */
package com.ibm.xylem.instructions;

import org.apache.bcel.generic.InstructionHandle;
import com.ibm.xylem.Binding;
import com.ibm.xylem.BindingEnvironment;
import com.ibm.xylem.Function;
import com.ibm.xylem.IBinding;
import com.ibm.xylem.IDebuggerInterceptor;
import com.ibm.xylem.IImperativeInstruction;
import com.ibm.xylem.ISpecialForm;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.ReductionHelper;
import com.ibm.xylem.Type;
import com.ibm.xylem.TypeCheckException;
import com.ibm.xylem.TypeEnvironment;
import com.ibm.xylem.codegen.CodeGenerationOptimizationStyle;
import com.ibm.xylem.codegen.CodeGenerationTracker;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.IStreamInADTOptimizationInstruction;
import com.ibm.xylem.codegen.IStreamOptimizationInstruction;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;
import com.ibm.xylem.interpreter.Debugger;
import com.ibm.xylem.interpreter.Environment;

import java.util.LinkedList;

/**
 * Has exactly one child, the operand at index 0, and that child introduces no bindings.
 */
public class OnceInstruction extends Instruction implements ISpecialForm, IStreamOptimizationInstruction, IStreamInADTOptimizationInstruction, IImperativeInstruction
{
	public OnceInstruction(Instruction operand)
	{
		m_operand = operand;
	}
	
	/**
	 * Leaves the operand null, so it must be set through setOperand or setChildInstruction before
	 * any other method is used.
	 */
	public OnceInstruction()
	{
	}


	public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper helper, CodeGenerationTracker tracker, String nameHint, boolean needName)
	{
		return m_operand.generateCodeBasedOnDataFlow(helper, tracker, nameHint, needName);
	}


	protected boolean supportsCodeGenerationOptimizationInternal(CodeGenerationOptimizationStyle style, TypeEnvironment env, BindingEnvironment bindings)
	{
		return m_operand.supportsCodeGenerationOptimization(style, env, bindings);
	}

	/**
	 * The cast requires the operand to implement IStreamInADTOptimizationInstruction, or a
	 * ClassCastException is thrown; the other stream-optimizing overloads below carry the same
	 * requirement for their interfaces.
	 */
	public boolean canGenerateObjectless(TypeEnvironment env)
	{
		return ((IStreamInADTOptimizationInstruction)m_operand).canGenerateObjectless(env);
	}

	public void generateCodeWithStreamOptimization(DataFlowCodeGenerationHelper helper, String destination, CodeGenerationTracker genTracker, boolean needName)
	{
		((IStreamOptimizationInstruction)m_operand).generateCodeWithStreamOptimization(helper, destination, genTracker, needName);
	}

	public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper helper, String scopeBindingName, Binding scopeBinding, CodeGenerationTracker tracker, boolean needName, boolean needItem)
	{
		return ((IStreamInADTOptimizationInstruction)m_operand).generateCodeBasedOnDataFlow(helper, scopeBindingName, scopeBinding, tracker, needName, needItem);
	}

	public void generateCode(BCELCodeGenerationHelper helper, CodeGenerationTracker tracker, String destination, InstructionHandle continueLabel, InstructionListBuilder builder)
	{
		m_operand.generateCode(helper, tracker, destination, continueLabel, builder);
	}

	public void generateCode(BCELCodeGenerationHelper helper, int[] ref, Binding streamBinding, CodeGenerationTracker genTracker, boolean needName, InstructionHandle continueLabel, InstructionListBuilder il)
	{
		((IStreamInADTOptimizationInstruction)m_operand).generateCode(helper, ref, streamBinding, genTracker, needName, continueLabel, il);
	}

	public void generateCodeWithStreamOptimization(BCELCodeGenerationHelper helper, InstructionListBuilder il, int[] ref, CodeGenerationTracker genTracker, InstructionHandle continueLabel)
	{
		((IStreamOptimizationInstruction)m_operand).generateCodeWithStreamOptimization(helper, il, ref, genTracker, continueLabel);
		
	}

	public Type getType(TypeEnvironment env, BindingEnvironment bindings)
	{
		return m_operand.getType(env, bindings);
	}

	public Instruction cloneWithoutTypeInformation()
	{
		return new OnceInstruction(m_operand.cloneWithoutTypeInformation());
	}

	/**
	 * The new wrapper shares the same operand object rather than a copy of it.
	 */
	public Instruction cloneShallow()
	{
		return new OnceInstruction(m_operand);
	}

	public void generateReducedForm(ReductionHelper helper, Instruction[] container, BindingEnvironment bindings)
	{
		// The helper is cloned before reducing, so any state the reduction stores in the helper
		// lands in the clone and not in the caller's helper.
		m_operand = ((ReductionHelper)helper.clone()).reduce(m_operand, bindings);
		// Puts this wrapper, now holding the reduced operand, back as the result, so the wrapper
		// survives reduction.
		container[0] = this;
	}

	public String innerToString()
	{
		return "once!";
	}

	public Type typeCheck(TypeEnvironment env, BindingEnvironment bindings, LinkedList unresolvedTypeVariables) throws TypeCheckException
	{
		super.doDefaultTypeCheck(env, bindings, unresolvedTypeVariables);
		Type operandType;
		// The operand is checked against a new BindingEnvironment built from the caller's, not
		// against the caller's own object.
		bindings = new BindingEnvironment(bindings);
		operandType = m_operand.typeCheck(env, bindings, unresolvedTypeVariables);
		// The operand's type is cached and returned as this instruction's type.
		return setCachedType(operandType);
	}
	
	public Instruction getOperand()
	{
		return m_operand;
	}
	
	public void setOperand(Instruction operand)
	{
		m_operand = operand;
	}
	
	public Instruction getChildInstruction(int index)
	{
		return (index == 0) ? m_operand : null;
	}
	
	public int getChildInstructionCount()
	{
		return 1;
	}
	
	public void setChildInstruction(int index, Instruction child)
	{
		// Any index other than 0 is ignored without an error.
		if (index == 0)
		{
			m_operand = child;
		}
	}

	public Object evaluate(Environment env, Function caller, IDebuggerInterceptor inter, boolean isTailCall)
	{
		if (null != inter)
			inter.enter(this, env, caller);
		// The operand is always evaluated with isTailCall false, which matches
		// isChildInstructionInTailPosition returning false.
		return Debugger.leave(inter, this, env, caller, m_operand.evaluate(env, caller, inter, false));
	}
	
	public boolean equals(Object other)
	{
		// Equality is identity only, so two wrappers around the same operand are not equal.
		return (other == this);
	}

	public boolean isChildInstructionBody(int index)
	{
		return true;
	}

	public IBinding[] getChildInstructionBindings(int index)
	{
		return NO_BINDINGS;
	}

	public boolean isChildInstructionInTailPosition(int childIndex)
	{
		return false;
	}

	protected Instruction m_operand;
}
