/*
 * Wraps one operand instruction so that all code generated for it runs between DTMPopulator.enter
 * and DTMPopulator.exit, each passed the translet's XDMManagerFactory. Typing, type checking,
 * reduction and optimization support all come from the operand, so the wrapper adds no type of its
 * own. Each code path (data-flow source, stream optimization, stream-in-ADT and BCEL bytecode)
 * emits enter, then the operand's code, then exit, in that order. The interface-specific paths
 * cast the operand to the matching optimization interface.
 */
package com.ibm.xtq.xslt.xylem.output.nodeset;

import org.apache.bcel.generic.BasicType;
import org.apache.bcel.generic.InstructionHandle;
import org.apache.bcel.generic.ObjectType;
import com.ibm.xtq.xml.xdm.XDMManagerFactory;
import com.ibm.xtq.xslt.runtime.AbstractTranslet;
import com.ibm.xylem.Binding;
import com.ibm.xylem.BindingEnvironment;
import com.ibm.xylem.IBinding;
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
import com.ibm.xylem.instructions.UnaryPrimopInstruction;

import java.util.LinkedList;

public class DTMPushPopInstruction extends UnaryPrimopInstruction implements
		ISpecialForm, IStreamInADTOptimizationInstruction,
		IStreamOptimizationInstruction {

	public DTMPushPopInstruction() {
	}

	public DTMPushPopInstruction(Instruction operand) {
		super(operand);
	}

	public Type getType(TypeEnvironment gamma,
			BindingEnvironment bindingEnvironment) {
		// The wrapper has the operand's type, so wrapping does not change how the value is typed.
		return m_operand.getType(gamma, bindingEnvironment);
	}

	public Type typeCheck(TypeEnvironment gamma,
			BindingEnvironment bindingEnvironment,
			LinkedList parentInstructionList) throws TypeCheckException {
		// The default check runs first; the operand's checked type is then cached as this
		// instruction's type.
		doDefaultTypeCheck(gamma, bindingEnvironment, parentInstructionList);
		return setCachedType(m_operand.typeCheck(gamma, bindingEnvironment,
				parentInstructionList));
	}

	public String generateCodeBasedOnDataFlow(
			DataFlowCodeGenerationHelper helper, CodeGenerationTracker tracker,
			String resultName, boolean tailCall) {
		// The generated source refers to __this__, so the surrounding generated method must have
		// the translet in a variable with that name.
		helper.append(DTMPopulator.class.getName()
				+ ".enter(__this__.getXDMManagerFactory());\n");
		// The operand is generated with tailCall false, whatever this call was given, so it
		// returns here and the exit line appended next is reached.
		String type = m_operand.generateCodeBasedOnDataFlow(helper, tracker,
				resultName, false);
		helper.append(DTMPopulator.class.getName()
				+ ".exit(__this__.getXDMManagerFactory());\n");
		return type;
	}

	public Instruction cloneWithoutTypeInformation() {
		return new DTMPushPopInstruction(m_operand
				.cloneWithoutTypeInformation());
	}

	public void generateReducedForm(ReductionHelper helper,
			Instruction[] result,
			BindingEnvironment bindingEnvironment) {
		// Reduction uses a clone of the helper, so state the reduction changes stays off the
		// caller's helper; the wrapper itself remains as the single result.
		ReductionHelper helper2 = ((ReductionHelper) helper.clone());

		m_operand = helper2.reduce(m_operand, bindingEnvironment);
		result[0] = this;

	}

	protected boolean supportsCodeGenerationOptimizationInternal(
			CodeGenerationOptimizationStyle optimizationStyle,
			TypeEnvironment gamma, BindingEnvironment theta) {
		// Optimization support is exactly the operand's, since the wrapper only adds the enter and
		// exit calls around it.
		return m_operand.supportsCodeGenerationOptimization(optimizationStyle,
				gamma, theta);
	}

	public boolean canGenerateObjectless(TypeEnvironment gamma) {
		// The cast throws ClassCastException if the operand does not implement
		// IStreamInADTOptimizationInstruction.
		return ((IStreamInADTOptimizationInstruction) m_operand)
				.canGenerateObjectless(gamma);
	}

	public String innerToString() {
		return "dtm-push-pop";
	}

	public String generateCodeBasedOnDataFlow(
			DataFlowCodeGenerationHelper helper, String argName,
			Binding binding, CodeGenerationTracker tracker,
			boolean needsObjRepresentation, boolean tailCall) {

		helper.append(DTMPopulator.class.getName()
				+ ".enter(__this__.getXDMManagerFactory());\n");

		// The needsObjRepresentation flag passes through unchanged, but tailCall is forced to
		// false so control comes back for the exit line.
		String rep = ((IStreamInADTOptimizationInstruction) m_operand)
				.generateCodeBasedOnDataFlow(helper, argName, binding, tracker,
						needsObjRepresentation, false);

		helper.append(DTMPopulator.class.getName()
				+ ".exit(__this__.getXDMManagerFactory());\n");

		return rep;
	}

	public void generateCode(BCELCodeGenerationHelper helper, int[] args,
			Binding binding, CodeGenerationTracker tracker,
			boolean needsObjRepresentation, InstructionHandle endHandle,
			InstructionListBuilder l) {
		// Pushes this and calls getXDMManagerFactory, leaving the factory on the stack as the
		// single argument that the static void enter call consumes.
		l.appendThis();
		l.appendInvokeMethod(AbstractTranslet.class.getName(),
				"getXDMManagerFactory", new ObjectType(XDMManagerFactory.class
						.getName()));
		l.appendInvokeStatic(DTMPopulator.class.getName(), "enter",
				BasicType.VOID, new ObjectType(XDMManagerFactory.class
						.getName()));

		((IStreamInADTOptimizationInstruction) m_operand).generateCode(helper,
				args, binding, tracker, needsObjRepresentation, null, l);

		// The factory is fetched again because the enter call consumed the earlier one from the
		// stack.
		l.appendThis();
		l.appendInvokeMethod(AbstractTranslet.class.getName(),
				"getXDMManagerFactory", new ObjectType(XDMManagerFactory.class
						.getName()));
		l.appendInvokeStatic(DTMPopulator.class.getName(), "exit",
				BasicType.VOID, new ObjectType(XDMManagerFactory.class
						.getName()));
	}

	public void generateCode(BCELCodeGenerationHelper helper,
			CodeGenerationTracker tracker, String varName,
			InstructionHandle endHandle, InstructionListBuilder l) {
		l.appendThis();
		l.appendInvokeMethod(AbstractTranslet.class.getName(),
				"getXDMManagerFactory", new ObjectType(XDMManagerFactory.class
						.getName()));
		l.appendInvokeStatic(DTMPopulator.class.getName(), "enter",
				BasicType.VOID, new ObjectType(XDMManagerFactory.class
						.getName()));

		// Both the variable name and the end handle are passed as null, whatever this method was
		// given.
		m_operand.generateCode(helper, tracker, null, null, l);

		l.appendThis();
		l.appendInvokeMethod(AbstractTranslet.class.getName(),
				"getXDMManagerFactory", new ObjectType(XDMManagerFactory.class
						.getName()));
		l.appendInvokeStatic(DTMPopulator.class.getName(), "exit",
				BasicType.VOID, new ObjectType(XDMManagerFactory.class
						.getName()));

	}

	public IBinding[] getChildInstructionBindings(int k) {
		// Child 0 is a body that introduces no bindings and gets an empty array; any other index
		// yields null.
		return isChildInstructionBody(k) ? NO_BINDINGS : null;
	}

	public boolean isChildInstructionBody(int index) {
		// The operand at index 0 is the only child treated as a body.
		return (index == 0);
	}

	public void generateCodeWithStreamOptimization(
			DataFlowCodeGenerationHelper helper, String argName,
			CodeGenerationTracker tracker, boolean needsObjRepresentation) {
		// The caller's needsObjRepresentation is ignored; the operand is always asked for code
		// with false.
		helper.append(DTMPopulator.class.getName()
				+ ".enter(__this__.getXDMManagerFactory());\n");
		((IStreamOptimizationInstruction) m_operand)
				.generateCodeWithStreamOptimization(helper, argName, tracker,
						false);
		helper.append(DTMPopulator.class.getName()
				+ ".exit(__this__.getXDMManagerFactory());\n");

	}

	public void generateCodeWithStreamOptimization(
			BCELCodeGenerationHelper helper, InstructionListBuilder l,
			int[] args, CodeGenerationTracker tracker, InstructionHandle end) {
		l.appendThis();
		l.appendInvokeMethod(AbstractTranslet.class.getName(),
				"getXDMManagerFactory", new ObjectType(XDMManagerFactory.class
						.getName()));
		l.appendInvokeStatic(DTMPopulator.class.getName(), "enter",
				BasicType.VOID, new ObjectType(XDMManagerFactory.class
						.getName()));

		((IStreamOptimizationInstruction) m_operand)
				.generateCodeWithStreamOptimization(helper, l, args, tracker,
						null);

		l.appendThis();
		l.appendInvokeMethod(AbstractTranslet.class.getName(),
				"getXDMManagerFactory", new ObjectType(XDMManagerFactory.class
						.getName()));
		l.appendInvokeStatic(DTMPopulator.class.getName(), "exit",
				BasicType.VOID, new ObjectType(XDMManagerFactory.class
						.getName()));
	}

	public boolean isChildInstructionInTailPosition(int index) {
		// No child is in tail position, because the exit call must still run after the operand.
		return false;
	}

	public Instruction cloneWithoutTypeInformation(Instruction operand) {
		// Wraps the given operand directly, without cloning it.
		return new DTMPushPopInstruction(operand);
	}

	public Instruction cloneReduced() {
		// Reduced cloning recurses into the operand and wraps the copy.
		return new DTMPushPopInstruction(m_operand.cloneReduced());
	}

	public void typeCheckReduced(TypeEnvironment gamma,
			BindingEnvironment bindingEnvironment,
			LinkedList parentInstructionList) {
		// Only the operand is checked here; unlike typeCheck, no type is cached on the wrapper.
		m_operand.typeCheckReduced(gamma, bindingEnvironment,
				parentInstructionList);
	}

}
