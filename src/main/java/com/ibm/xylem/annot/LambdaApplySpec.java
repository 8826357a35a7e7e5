package com.ibm.xylem.annot;

import com.ibm.xylem.Binding;
import com.ibm.xylem.IBinding;
import com.ibm.xylem.ISpecialForm;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.NavigationUtilities;
import com.ibm.xylem.instructions.ApplyInstruction;
import com.ibm.xylem.instructions.IdentifierInstruction;

/**
 * A call specifier that provides type and annotation information for a lambda
 * call (i.e., application). Lambdas can be called multiple times. The lambda and
 * the informations needed to make the call are stored here.
 */
public class LambdaApplySpec implements ICallSpec {

	private IAnnotation[] m_paramAnnotations;
	private Binding[] m_lambdaBindings;
	private Instruction m_lambda;
	private String m_identifier;
	private boolean m_isPure;

	/**
	 * Creates a call specifier from the lambda, its parameter bindings and their
	 * annotations.
	 * 
	 * @param modifierString  is the identifier of the lambda, or null to build one
	 * @param lambda  is the lambda instruction
	 * @param bindings  is the array of parameter bindings
	 * @param paramAnnotations  is the annotations of the parameters
	 * @param isPure  is a boolean that is set to true if lambda is pure
	 */
	public LambdaApplySpec(String modifierString, Instruction lambda, IBinding[] bindings, IAnnotation[] paramAnnotations, boolean isPure) {
		m_paramAnnotations = paramAnnotations;
		// The runtime array must really be a Binding[]; any other IBinding[] throws
		// ClassCastException here.
		m_lambdaBindings = (Binding[])bindings;
		m_lambda = lambda;
		m_identifier = modifierString;
		// Without an explicit name, one is built from the lambda's identity hash, e.g. hash
		// 12345678 gives "lambda$12345678". Identity hashes can collide, so distinct lambdas may
		// share such a name.
		if (m_identifier == null) {
			m_identifier = "lambda$" + System.identityHashCode(m_lambda);
		}
		m_isPure = isPure;
	}

	/**
	 * Creates a call specifier using the bindings of the first child of the
	 * special form.
	 * 
	 * @param modifierString  is the identifier of the lambda, or null to build one
	 * @param modifier  is a special form instruction.
	 * @param paramAnnotations  is an array of ready-to-use annotations.
	 * @param isPure  when true tags lambda as a pure function.
	 */
	public LambdaApplySpec(String modifierString, Instruction modifier, IAnnotation[] paramAnnotations, boolean isPure) {
		// The modifier must implement ISpecialForm. The bindings of its child 0 become the
		// lambda's parameters.
		this(modifierString, modifier, ((ISpecialForm)modifier).getChildInstructionBindings(0), paramAnnotations, isPure);
	}

	/**
	 * create a lambda call specifier from the current lambda.
	 * 
	 * @param applyInstruction  is the call as written in the program
	 * @param annotationEnvironment  "contains" the current lambda instruction
	 */
	public LambdaApplySpec(ApplyInstruction applyInstruction, AnnotationEnvironment annotationEnvironment) {
		// The applied lambda must be an IdentifierInstruction, else ClassCastException. Variable f
		// gives the name "lambda$f". The instruction itself is resolved through the binding
		// environment, and the operands' annotations become the parameter annotations.
		this("lambda$" + (((IdentifierInstruction)applyInstruction.getLambda()).getVariable()), NavigationUtilities.resolveReducedIdentifier(applyInstruction.getLambda(), annotationEnvironment.getBindingEnvironment()), annotationEnvironment.get(applyInstruction.getOperands()), applyInstruction.isPure());
	}

	/**
	 * Check if the lambda is pure.
	 * 
	 * @return  true if lambda is pure
	 */
	public boolean isPure() {
		return m_isPure;
	}

	/**
	 * Get the modifier annotation. the modifier annotation is used by the lambda to
	 * determine it type. It thus gives information about the types of arguments
	 * that the lambda accepts.
	 */
	public IAnnotation[] getParamAnnotations() {
		return m_paramAnnotations;
	}

	/**
	 * Get the parameter bindings of the lambda.
	 */
	public Binding[] getParamBindings() {
		return m_lambdaBindings;
	}

	/**
	 * get the modifier instruction for this lambda. The modifier instruction is
	 * a representation of the lambda in the form of and instruction. It contains
	 * the lambda code
	 */
	public Instruction getLambda() {
		return m_lambda;
	}

	/**
	 * get a name for the lambda instruction. This is a constructed name (in the
	 * absence of an explicit) just to have something to use when navigating through
	 * the annotations and calls.
	 */
	public String getName() {
		return m_identifier;
	}

	/**
	 * create a new informational annotation for a lambda operator
	 */
	public IFunctionAnnotationInfo newInfo(AnnotationTable annotationTable, AnnotationEnvironment ae) {
		// The info keeps a reference to this spec and to the given environment.
		return new LambdaAnnotationInfo(this, ae);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof LambdaApplySpec)) {
			return false;
		}
		LambdaApplySpec as = (LambdaApplySpec)o;
		// fast determination that the declaration was the same
		if (m_lambda != as.m_lambda) {
			return false;
		}
		// Both annotation arrays must be non-null; a null array throws NullPointerException here.
		if (getParamAnnotations().length != as.getParamAnnotations().length) {
			return false;
		}
		for (int i = 0; i < getParamAnnotations().length; i++) {
			// A null annotation matches only a null annotation at the same position.
			if (getParamAnnotations()[i] == null) {
				if (as.getParamAnnotations()[i] != null) {
					return false;
				}
				continue;
			}
			if (!getParamAnnotations()[i].equals(as.getParamAnnotations()[i])) {
				return false;
			}
		}
		return true;
	}

	@Override
	public int hashCode() {
		// The hash uses only the lambda's identity. Equal specs always share the same lambda, so
		// this stays consistent with equals.
		return System.identityHashCode(m_lambda);
	}

	/**
	 * print lambda call spec as a string
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer("LAS: " + m_identifier);
		sb.append("(");
		IAnnotation[] mods = getParamAnnotations();
		// The loop runs over the bindings, not the annotations. Positions without an annotation
		// print "UNDEF!", and a trailing ", " stays, e.g. "LAS: lambda$f(x@A, )".
		for (int i = 0; i < getParamBindings().length; i++) {
			sb.append(getParamBindings()[i].getName());
			sb.append("@");
			sb.append(i < mods.length ? getParamAnnotations()[i] + "" : ("UNDEF!"));
			sb.append(", ");
		}
		sb.append(")");
		return sb.toString();
	}
}
