/*
 * Builds a tuple value from an ordered list of parameter instructions. Type checking yields a
 * TupleType of the parameter types in order. Evaluation evaluates each parameter from left to
 * right and wraps the results in a Tuple. Both code generators throw, so tuple forms have to be
 * removed before code generation. As a match pattern, typeCheckDestruction requires each element
 * to be a pattern itself, and desugarDestruction expands the pattern into a TupleMatchInstruction
 * whose body tests the element patterns through a chain of nested Generators.
 */
package com.ibm.xylem.instructions;

import org.apache.bcel.generic.InstructionHandle;
import com.ibm.xylem.Binding;
import com.ibm.xylem.BindingEnvironment;
import com.ibm.xylem.Function;
import com.ibm.xylem.IDebuggerInterceptor;
import com.ibm.xylem.IMatchDestructable;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.ReductionHelper;
import com.ibm.xylem.Type;
import com.ibm.xylem.TypeCheckException;
import com.ibm.xylem.TypeEnvironment;
import com.ibm.xylem.codegen.CodeGenerationTracker;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;
import com.ibm.xylem.interpreter.Debugger;
import com.ibm.xylem.interpreter.Environment;
import com.ibm.xylem.interpreter.Tuple;
import com.ibm.xylem.res.XylemMsg;
import com.ibm.xylem.types.TupleType;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Builds a tuple from its parameters.
 * It is a subclass of NaryPrimopInstruction, so it handles most of the composite
 * instruction interface, such as returning the number of parameters,
 * getting and setting parameters, etc. 
 */
public class TupleInstruction extends NaryPrimopInstruction implements IMatchDestructable {

	public TupleInstruction() {
	}
	
	public TupleInstruction(Instruction[] args) {
		super(args);
	}
	
	public TupleInstruction(List args) {
		super(args);
	}
	
	public Type typeCheck(TypeEnvironment typeEnvironment, BindingEnvironment bindingEnvironment, LinkedList typeCheckStack) throws TypeCheckException {
		super.doDefaultTypeCheck(typeEnvironment, bindingEnvironment, typeCheckStack);
		// One type per parameter, in parameter order; zero parameters give a zero-element tuple
		// type.
		Type[] types = new Type[m_parameters.length];
		for(int i = 0; i < m_parameters.length; i++) {
			types[i] = m_parameters[i].typeCheck(typeEnvironment, bindingEnvironment, typeCheckStack);
		}
		return setCachedType(new TupleType(types));
	}
	
	/**
	 * @see com.ibm.xylem.Instruction#getType(TypeEnvironment,BindingEnvironment)
	 */
	public Type getType(TypeEnvironment typeEnvironment, BindingEnvironment bindingEnvironment) {
		// Works out the same tuple type as typeCheck, but from getType on each parameter and
		// without caching it.
		Type[] types = new Type[m_parameters.length];
		for(int i = 0; i < m_parameters.length; i++) {
			types[i] = m_parameters[i].getType(typeEnvironment, bindingEnvironment);
		}
		return new TupleType(types);
	}
	
	/**
	 * @see com.ibm.xylem.Instruction#cloneWithoutTypeInformation()
	 */
	public Instruction cloneWithoutTypeInformation() {
		Instruction[] clones = new Instruction[m_parameters.length];
		for(int i = 0; i < m_parameters.length; i++) {
			clones[i] = m_parameters[i].cloneWithoutTypeInformation();
		}
		return new TupleInstruction(clones);
	}
	
	public Instruction cloneShallow() {
		// Only the array is copied: the new tuple has its own parameter array, but it shares the
		// parameter instructions.
		Instruction[] clones = m_parameters.clone();
		return new TupleInstruction(clones);
	}	

	public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper state, CodeGenerationTracker tracker, String parentName, boolean endScope) {
		throw new UnsupportedOperationException("tuple is syntactic sugar and must be removed prior to codegen");
	}
	
	/** 
	 * @see com.ibm.xylem.Instruction#generateCode(BCELCodeGenerationHelper, CodeGenerationTracker, String, InstructionHandle, InstructionListBuilder)
	 */
	public void generateCode(
		BCELCodeGenerationHelper state,
		CodeGenerationTracker tracker,
		String parentName,
		InstructionHandle tailCallLabel,
		InstructionListBuilder instructionBuilder) {
		throw new UnsupportedOperationException("tuple is syntactic sugar and must be removed prior to codegen");			
	}
	
	public boolean isStatic(BindingEnvironment bindingEnvironment) {
		// The tuple is static only if every element is static, so a tuple with no parameters
		// counts as static.
		for(int i = 0; i < m_parameters.length; i++) {
			if(!m_parameters[i].isStatic(bindingEnvironment)) {
				return false;
			}
		}
		return true;
	}
	
	public Object evaluate(Environment environment, Function function, IDebuggerInterceptor interceptor, boolean tailCallAllowed) {
		if (null != interceptor) {
			interceptor.enter(this, environment, function);
		}
		Object[] r = new Object[m_parameters.length];
		for(int i = 0; i < m_parameters.length; i++) {
			// Tail calls are disallowed here because each element value is needed to build the
			// tuple, not returned directly.
			r[i] = m_parameters[i].evaluate(environment, function, interceptor, false);
		}
		return Debugger.leave(interceptor, this, environment, function, new Tuple(r));
	}
	
	/** 
	 * @see com.ibm.xylem.Instruction#innerToString()
	 */
	public String innerToString() {
		return "tuple";
	}
	
	public Type typeCheckDestruction(TypeEnvironment typeEnvironment, BindingEnvironment bindingEnvironment) throws TypeCheckException {
		Type[] types = new Type[m_parameters.length];
		for(int i = 0; i < m_parameters.length; i++) {
			Instruction instruction = m_parameters[i];
			// Each element must itself be usable as a pattern; an element that is not stops the
			// check with a TypeCheckException.
			if(!(instruction instanceof IMatchDestructable)) {
				throw new TypeCheckException(XylemMsg.createXylemMessage("ERR_SYSTEM", 
						instruction + " not supported in match2 pattern"), this);
			}
			types[i] = ((IMatchDestructable)instruction).typeCheckDestruction(typeEnvironment, bindingEnvironment);
		}
		return setCachedType(new TupleType(types));
	}
	
	public Instruction desugarDestruction(
			final Instruction inputTerm, 
			final ReductionHelper rh,
			Generator trueCode, 
			final Generator falseCode, 
			final BindingEnvironment benv) {
		// One fresh identifier per element, made with an empty prefix, names the tuple's
		// components during matching.
		Object[] temps = new Object[m_parameters.length];
		for(int i = 0; i < temps.length; i++) {
			temps[i] = rh.generateReducedIdentifier("");
		}
		
		// The body starts as null and is filled in once the whole chain of generators is built.
		TupleMatchInstruction match = new TupleMatchInstruction(inputTerm, temps, null);
		final Binding[] realBindings = match.getBindings();
		
		//do this in reverse order to generate the if's in the same order as the bindings
		for(int i = realBindings.length - 1; i >= 0; i--) {
			// This cast relies on typeCheckDestruction having already confirmed that every element
			// is a pattern.
			final IMatchDestructable md = (IMatchDestructable)m_parameters[i];
			final int index = i;
			// Captures the continuation built so far. For two elements, the loop wraps the
			// original trueCode in G1 for element 1, then wraps G1 in G0 for element 0; generating
			// G0 tests element 0 first and continues into element 1.
			final Generator oldTrueCode = trueCode;
			
			// Every component binding is registered in benv before any generator runs, so the
			// desugared sub-patterns can resolve all the temporaries.
			benv.setVariableBinding(realBindings[i]);
			
			trueCode = new Generator() {
				public Instruction generate() {
					// Each sub-pattern is matched against an identifier that refers to its
					// component binding, not against the original input term.
					return md.desugarDestruction(new IdentifierInstruction(realBindings[index].getName()), 
							rh, 
							oldTrueCode, 
							falseCode,
							benv).assignNewNames(new HashMap()).assignNewNames(new HashMap());
				}
			};
		}
		// Generating the outermost Generator runs the whole chain once and yields the nested match
		// code for the body.
		match.m_body = trueCode.generate();
		
		return match;
	}
	
}
