/*
 * Binds the elements of a tuple value to variables for the scope of a body expression. Type
 * checking unifies a tuple type built from the binding types with the type of the matched
 * expression, then checks the body in an environment extended with the bindings. Evaluation binds
 * each element, runs the body, and restores the earlier values afterwards, including when a
 * tail-call event passes through. Both code generators throw, so this form has to be desugared
 * before code generation. Its bindings also serve as the form's type parameters, and
 * assignNewNames gives them fresh names, with the body's references renamed to match.
 */
package com.ibm.xylem.instructions;

import org.apache.bcel.generic.InstructionHandle;
import com.ibm.xylem.Binding;
import com.ibm.xylem.BindingEnvironment;
import com.ibm.xylem.Function;
import com.ibm.xylem.IBinding;
import com.ibm.xylem.IDebuggerInterceptor;
import com.ibm.xylem.INewNameGenerator;
import com.ibm.xylem.ISpecialForm;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.PrettyPrinter;
import com.ibm.xylem.ReadObjectFileHelper;
import com.ibm.xylem.ReductionHelper;
import com.ibm.xylem.Type;
import com.ibm.xylem.TypeCheckException;
import com.ibm.xylem.TypeEnvironment;
import com.ibm.xylem.WriteObjectFileHelper;
import com.ibm.xylem.codegen.CodeGenerationTracker;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;
import com.ibm.xylem.interpreter.Debugger;
import com.ibm.xylem.interpreter.Environment;
import com.ibm.xylem.interpreter.Tuple;
import com.ibm.xylem.optimizers.OptimizerUtilities;
import com.ibm.xylem.types.TupleType;
import com.ibm.xylem.utils.XylemError;

import java.io.IOException;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

public class TupleMatchInstruction extends Instruction implements ISpecialForm {
	
	/**
	 * The expression that produces the tuple; it is child 0 and lies outside the scope of the
	 * bindings.
	 */
	protected Instruction m_toMatch;
	
	/**
	 * One binding per tuple position, in position order; they are in scope only in m_body.
	 */
	protected Binding[] m_bindings;
	
	protected Instruction m_body;
	
	public TupleMatchInstruction() {
	}
	
	public TupleMatchInstruction(Instruction toMatch, Object[] variables, Instruction body) {
		m_toMatch = toMatch;
		m_bindings = Binding.getBindings(variables);
		m_body = body;
	}
	
	/**
	 * Makes a projection: the names share one generated prefix with the index appended, so three
	 * targets give prefix+"0", prefix+"1" and prefix+"2". bodyIndex must be below numberOfTargets.
	 */
	public TupleMatchInstruction(Instruction toMatch, int numberOfTargets, int bodyIndex) {
		m_bindings = new Binding[numberOfTargets];
		String prefix = OptimizerUtilities.generateIntermediateIdentifier() + "_";
		for(int i = 0; i < numberOfTargets; i++) {
			m_bindings[i] = new Binding(prefix + i);
		}
		// The body just returns the element at bodyIndex.
		m_body = new IdentifierInstruction(m_bindings[bodyIndex].getName());
		
		this.m_toMatch = toMatch;
	}
	
	public Instruction getToMatch() {
		return m_toMatch;
	}
	
	public Object[] getVariableNames() {
		return Binding.getNames(m_bindings);
	}
	
	public Instruction getBody() {
		return m_body;
	}
	
	public Binding[] getBindings() {
		return m_bindings;
	}

	@Override
	public int getChildInstructionCount() {
		return 2;
	}

	@Override
	public Instruction getChildInstruction(int index) {
		switch(index) {
		case 0:
			return m_toMatch;
		case 1:
			return m_body;
		default:
			return null;
		}
	}

	@Override
	public void setChildInstruction(int index, Instruction instruction) {
		switch(index) {
		case 0:
			m_toMatch = instruction;
			break;
		case 1:
			m_body = instruction;
			break;
		}
	}

	public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper state, CodeGenerationTracker tracker, String parentName, boolean endScope) {
		throw new UnsupportedOperationException("tuple-match is syntactic sugar and must be removed prior to codegen");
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
		throw new UnsupportedOperationException("tuple-match is syntactic sugar and must be removed prior to codegen");			
	}

	/**
	 * @see com.ibm.xylem.Instruction#cloneWithoutTypeInformation()
	 */
	public Instruction cloneWithoutTypeInformation() {
		// Passes binding names rather than Binding objects, so the copy builds new Bindings
		// without their type information.
		return new TupleMatchInstruction(
				m_toMatch.cloneWithoutTypeInformation(),
				Binding.getNames(m_bindings),
				m_body.cloneWithoutTypeInformation());
	}
	
	public Instruction cloneShallow() {
		return new TupleMatchInstruction(
				m_toMatch,
				Binding.getNames(m_bindings),
				m_body);
				
	}

	public void generateReducedForm(ReductionHelper rh, Instruction[] replacement, BindingEnvironment bindingEnvironment) {
		// The matched expression is reduced before the bindings are registered, so its reduction
		// cannot see them.
		m_toMatch = rh.reduceToBasicInstruction(replacement, m_toMatch, bindingEnvironment);
		
		// Binding upgrades are applied to a cloned helper, which is then used to reduce the body.
		ReductionHelper m = (ReductionHelper)rh.clone();
		for(int i = 0; i < m_bindings.length; i++) {
			m.upgradeBinding(m_bindings[i]);
			// Registers the bindings in the passed environment itself, whereas typeCheck uses a
			// new child environment.
			bindingEnvironment.setVariableBinding(m_bindings[i]);
		}
		m_body = m.reduce(m_body, bindingEnvironment);
		
		m_bindingEnvironment = null;
		replacement[0] = this;
	}

	public Type typeCheck(TypeEnvironment typeEnvironment, BindingEnvironment bindingEnvironment, LinkedList typeCheckStack) throws TypeCheckException {
		super.doDefaultTypeCheck(typeEnvironment, bindingEnvironment, typeCheckStack);
		
		Type[] types = new Type[m_bindings.length];
		// A child environment keeps the bindings out of the caller's environment.
		BindingEnvironment newBenv = new BindingEnvironment(bindingEnvironment);
		for(int i = 0; i < types.length; i++) {
			m_bindings[i].setTypeEnvironment(typeEnvironment);
			types[i] = m_bindings[i].getBindingType();
			newBenv.setVariableBinding(m_bindings[i]);
		}
		
		// The matched expression is checked in the outer environment; with two bindings its type
		// must unify with a two-element tuple of the bindings' types.
		typeEnvironment.unify(new TupleType(types), 
				m_toMatch.typeCheck(typeEnvironment, bindingEnvironment, typeCheckStack), this);
		
		// The form's cached type is the body's type.
		return setCachedType(m_body.typeCheck(typeEnvironment, newBenv, typeCheckStack));
	}
	
	public void typeCheckReduced(TypeEnvironment env, BindingEnvironment benv, LinkedList typeCheckStack) {
		try {
			m_toMatch.typeCheckReduced(env, benv, typeCheckStack);
			Type toMatchType = m_toMatch.getType(env, benv);
			
			Type[] types = new Type[m_bindings.length];
			for(int i = 0; i < types.length; i++) {
				types[i] = m_bindings[i].getBindingType();
				m_bindings[i].setType(types[i]);
				// In the reduced check, the bindings go straight into the passed environment.
				benv.setVariableBinding(m_bindings[i]);
			}
			
			env.unify(new TupleType(types), toMatchType, this);
			
			m_body.typeCheckReduced(env, benv, typeCheckStack);
		} catch(TypeCheckException tce) {
			s_logger.error("type check exception in tuple-match", tce);
			throw new XylemError("ERR_SYSTEM", "error in TupleMatch.typeCheckReduced");
		}
	}
	
	/**
	 * @see com.ibm.xylem.Instruction#getType(TypeEnvironment, BindingEnvironment)
	 */
	public Type getType(TypeEnvironment typeEnvironment, BindingEnvironment bindingEnvironment) {
		return m_body.getType(typeEnvironment, bindingEnvironment);
	}

	public Object evaluate(Environment environment, Function function, IDebuggerInterceptor interceptor, boolean tailCallAllowed) {
		if (null != interceptor) {
			interceptor.enter(this, environment, function);
		}
		
		// Tail calls are disallowed because the tuple is needed here, and a value that is not a
		// Tuple fails the cast.
		Tuple t = (Tuple)m_toMatch.evaluate(environment, function, interceptor, false);
		
		Object[] oldValues = new Object[m_bindings.length];
		// The tuple needs at least as many values as there are bindings; any extra values are
		// ignored.
		Object[] values = t.getValues();
		for(int i = 0; i < oldValues.length; i++) {
			// bind returns the previous value of each binding, which is saved so it can be
			// restored later.
			oldValues[i] = environment.bind(m_bindings[i], values[i]);
		}
		
		Object result;
		try {
			result = m_body.evaluate(environment, function, interceptor, tailCallAllowed);
		} catch(FunctionCallInstruction.TailCallEvent tce) {
			// When a tail call leaves through this form, the earlier values are restored before
			// the event is rethrown.
			for(int i = 0; i < oldValues.length; i++) {
				environment.bind(m_bindings[i], oldValues[i]);
			}
			throw tce;
		}
		
		// Restoring on the normal path lets an outer binding of the same name see its own value
		// again after the body.
		for(int i = 0; i < oldValues.length; i++) {
			environment.bind(m_bindings[i], oldValues[i]);
		}
		
		return Debugger.leave(interceptor, this, environment, function, result);
	}

	public void toString(PrettyPrinter printer, int prec) {
        printer.newline();
        printer.printFormOpen("tuple-match", prec);
		// A missing matched expression is printed as a marker instead of failing.
		if(m_toMatch == null) {
			printer.print(" !null!");
		} else {
			m_toMatch.toString(printer, prec + 1);
		}
		printer.print("(");
		for(int i = 0; i < m_bindings.length; i++) {
			printer.printIdentifier(m_bindings[i].getName(), prec + 2);
		}
		printer.printFormClose(prec);		
		m_body.toString(printer, prec + 1);
		printer.print(")");
	}
	
	/**
	 * @see com.ibm.xylem.Instruction#accumulateNonLiteralFreeBindings(Set, BindingEnvironment)
	 */
	public void accumulateNonLiteralFreeBindings(Set fb, BindingEnvironment env) {
		// The superclass collects the free bindings of the children; the bindings introduced here
		// are then removed.
		super.accumulateNonLiteralFreeBindings(fb, env);
		for (int i = 0; i < m_bindings.length; i++)
			fb.remove(m_bindings[i]);			
	}

	/**
	 * @see com.ibm.xylem.Instruction#accumulateFreeBindings(Set, BindingEnvironment)
	 */
	public void accumulateFreeBindings(Set fb, BindingEnvironment env) {
		super.accumulateFreeBindings(fb, env);
		for (int i = 0; i < m_bindings.length; i++)
			fb.remove(m_bindings[i]);			
	}
	
	public void write(WriteObjectFileHelper helper) throws IOException {
		helper.writeInstruction(m_toMatch);
		// This order must match read: matched expression, then bindings, then body.
		helper.writeTypeSpecificBindingSet(m_bindings);
		helper.writeInstruction(m_body);
	}

	public void read(ReadObjectFileHelper helper, BindingEnvironment bindingEnvironment) throws Exception {
		m_toMatch = helper.readInstruction(bindingEnvironment);
		m_bindings = helper.readTypeSpecificBindingSet();
		m_body = helper.readInstruction(bindingEnvironment);
	}

	public boolean isChildInstructionBody(int childIndex) {
		// Only child 1, the body, is within the bindings' scope.
		if (childIndex == 1)
			return true;
		return false;
	}
	
	public IBinding[] getChildInstructionBindings(int childIndex) {
		// The matched expression gets null, since it sees none of this form's bindings.
		if (childIndex != 1)
			return null;
		return m_bindings;
	}
	
	public boolean isChildInstructionInTailPosition(int i) {
		return false;
	}

	/**
	 * @see com.ibm.xylem.Instruction#assignNewNames(Map, INewNameGenerator)
	 */
	public Instruction assignNewNames(Map map, INewNameGenerator generator) {
		// The caller's map is changed in place, so the new-name entries added below remain in it
		// after this call returns.
		Instruction newToMatch = m_toMatch.assignNewNames(map, generator);
		Object[] newNames = new Object[m_bindings.length];
		for (int i = 0; i < m_bindings.length; i++) {
			// Each binding gets a fresh name from the generator, and the body's references to the
			// old names map to identifiers with the new ones.
			Object newName = generator.getNewName();
			newNames[i] = newName;
			// New names enter the map after toMatch and before the body is renamed, so references in the body
			// resolve to the fresh bindings.
			map.put(m_bindings[i].getName(), new IdentifierInstruction(newName));
		}

		return new TupleMatchInstruction(
				newToMatch,
				newNames,
				m_body.assignNewNames(map,  generator));
	}
	
	/** 
	 * @see com.ibm.xylem.Instruction#getTypeParameterCount()
	 */
	public int getTypeParameterCount() {
		// The types of the bindings serve as the type parameters, indexed in the same order as the
		// bindings.
		return m_bindings.length;
	}

	/** 
	 * @see com.ibm.xylem.Instruction#getTypeParameter(int)
	 */
	public Type getTypeParameter(int index) {
		return m_bindings[index].getBindingType();
	}

	/** 
	 * @see com.ibm.xylem.Instruction#setTypeParameter(int, com.ibm.xylem.Type)
	 */
	public void setTypeParameter(int index, Type type) {
		m_bindings[index].setType(type);
	}

}
