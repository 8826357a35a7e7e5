/*
 * Represents a reference to a variable by name and resolves that name to a binding in one of two
 * ways: a lookup in a binding environment, or the binding cached in m_binding when the instruction
 * is type checked. Type checking and typeCheckDestruction fill the cache, while
 * clearTypeInformation and generateReducedForm empty it, so later lookups go through an
 * environment again. Code generation hands the instruction to the tracker, and the fused
 * stream-in-ADT path delegates to the instruction whose result the variable holds. As a match
 * pattern, an identifier either binds a fresh variable or becomes a deep-equality test against an
 * earlier binding.
 */
package com.ibm.xylem.instructions;

import org.apache.bcel.generic.InstructionHandle;
import com.ibm.xylem.Binding;
import com.ibm.xylem.BindingDependencyInfo;
import com.ibm.xylem.BindingEnvironment;
import com.ibm.xylem.Function;
import com.ibm.xylem.IBinding;
import com.ibm.xylem.IDebuggerInterceptor;
import com.ibm.xylem.IMatchDestructable;
import com.ibm.xylem.INewNameGenerator;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.Logger;
import com.ibm.xylem.PrettyPrinter;
import com.ibm.xylem.ReadObjectFileHelper;
import com.ibm.xylem.ReductionHelper;
import com.ibm.xylem.Type;
import com.ibm.xylem.TypeCheckException;
import com.ibm.xylem.TypeEnvironment;
import com.ibm.xylem.WriteObjectFileHelper;
import com.ibm.xylem.codegen.CodeGenerationOptimizationStyle;
import com.ibm.xylem.codegen.CodeGenerationTracker;
import com.ibm.xylem.codegen.ConventionalGenerationState;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.GenerationState;
import com.ibm.xylem.codegen.IStreamInADTOptimizationInstruction;
import com.ibm.xylem.codegen.IStreamOptimizationInstruction;
import com.ibm.xylem.codegen.StreamInADTOptimizationStyle;
import com.ibm.xylem.codegen.StreamInADTOptimizedGenerationState;
import com.ibm.xylem.codegen.StreamOptimizationStyle;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;
import com.ibm.xylem.interpreter.Debugger;
import com.ibm.xylem.interpreter.Environment;
import com.ibm.xylem.res.XylemMsg;
import com.ibm.xylem.types.StreamType;
import com.ibm.xylem.types.TypeVariable;
import com.ibm.xylem.utils.XylemError;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

public final class IdentifierInstruction extends Instruction
  implements IStreamInADTOptimizationInstruction, IStreamOptimizationInstruction, IMatchDestructable {
	/**
	 * The name looked up in binding environments; the argument constructors, read and
	 * generateReducedForm all reject a null name.
	 */
	private Object m_variable;
	/**
	 * Cached binding set by typeCheck, typeCheckKnownBinding or typeCheckDestruction and cleared
	 * by clearTypeInformation and generateReducedForm; equals compares it by identity.
	 */
	private IBinding m_binding;
	private static final Logger s_logger = Logger.getInstance(IdentifierInstruction.class);

	/**
	 * Leaves m_variable null; read is expected to fill it in.
	 */
	public IdentifierInstruction() {
	}

	public IdentifierInstruction(final Object variable) {
		// The wrapped name may not be null, another instruction or a binding object, so an
		// identifier always holds a plain name.
		if (variable == null
		        || variable instanceof Instruction
		        || variable instanceof Binding) {
			throw new IllegalArgumentException("" + variable);
		}

		m_variable = variable;
		if (null == m_variable) {
			throw new Error("II.<init>: null m_variable");
		}
	}

	/**
	 * Takes the name from the binding and caches that binding without any environment lookup; a
	 * TypeCheckException is rethrown as an unchecked XylemError.
	 */
	public IdentifierInstruction(final BindingEnvironment bindingEnvironment, final IBinding binding) {
		m_variable = binding.getName();

		try {
			typeCheckKnownBinding(bindingEnvironment, binding);
		} catch (TypeCheckException e) {
			throw new XylemError("ERR_SYSTEM",
			                     "Type Check Exception: " + e);
		}
	}

	public Object getVariable() {
		return m_variable;
	}

	public IBinding getBinding() {
		return m_binding;
	}

	/**
	 * Always does a fresh lookup in the given environment and ignores the cached m_binding.
	 */
	public IBinding getBinding(BindingEnvironment bindingEnvironment) {
		return bindingEnvironment.getVariableBinding(m_variable);
	}

	@Override
	public Type typeCheck(final TypeEnvironment typeEnvironment,
	                      final BindingEnvironment bindingEnvironment,
	                      final LinkedList unificationStack) throws TypeCheckException {
		super.doDefaultTypeCheck(typeEnvironment, bindingEnvironment, unificationStack);

		// The binding found here is cached, so later calls such as evaluate and
		// determineDataDependencies can skip the lookup.
		m_binding =
		  bindingEnvironment.getVariableBinding(m_variable);
		// An unbound name is reported as a TypeCheckException that carries this instruction.
		if (m_binding == null) {
			throw new TypeCheckException(XylemMsg.createXylemMessage("ERR_SYSTEM", "Unbound variable: " +
			                             m_variable),
			                             this);
		}

		// The identifier's type is simply the binding's declared type, and it is stored as the
		// cached type.
		return setCachedType(m_binding.getBindingType());
	}

	private Type typeCheckKnownBinding(final BindingEnvironment bindingEnvironment, final IBinding binding)
	  throws TypeCheckException {
		// Runs with no type environment and an empty unification stack, because the binding is
		// already known and no lookup or unification is needed.
		super.doDefaultTypeCheck(null, bindingEnvironment, new LinkedList());

		m_binding = binding;
		return setCachedType(m_binding.getBindingType());
	}

	@Override
	public Type getType(final TypeEnvironment typeEnvironment,
	                    final BindingEnvironment bindingEnvironment) {
		// Always resolves through the environment rather than the cache; a missing environment,
		// binding or type each raises a XylemError.
		if (bindingEnvironment == null) {
			throw new XylemError("ERR_SYSTEM", "no binding environment: " + m_variable + " " +
				m_variable.getClass());
		}
		final IBinding binding = bindingEnvironment.getVariableBinding(m_variable);
		if (binding == null) {
			throw new XylemError("ERR_SYSTEM", "cannot find binding: " + m_variable + " " +
				m_variable.getClass());
		}
		final Type ret = binding.getBindingType(typeEnvironment, bindingEnvironment);
		if (ret == null) {
			throw new XylemError("ERR_SYSTEM", "ii:" + this);
		}
		return ret;
	}

	@Override
	public Instruction cloneWithoutTypeInformation() {
		// The copy carries only the name, so it has no binding until it is type checked again.
		return new IdentifierInstruction(m_variable);
	}

	@Override
	public void clearTypeInformation() {
		super.clearTypeInformation();
		m_binding = null;
	}

	@Override
	public void accumulateNonLiteralFreeBindings(final Set freeVariableSet, final BindingEnvironment bindingEnvironment) {
		// An explicit environment takes priority; otherwise the cached binding is used, and having
		// neither is an error.
		final IBinding binding = bindingEnvironment != null ? getBinding(bindingEnvironment) : getBinding();
		if (binding != null) {
			// Bindings whose let value is a literal are left out; bindings with no let at all are
			// always counted as free.
			if ((binding.getLet() == null) || !(binding.getLet().getValue() instanceof LiteralInstruction)) {
				freeVariableSet.add(binding);
			}
		} else {
		  throw new XylemError("ERR_SYSTEM", "no binding for " + this);
		}
	}

	@Override
	public void accumulateFreeBindings(final Set freeVariableSet, final BindingEnvironment bindingEnvironment) {
		// Unlike the non-literal variant, this adds the binding whatever its let value is.
		final IBinding binding = bindingEnvironment != null ? getBinding(bindingEnvironment) : getBinding();

		if (binding == null) {
			throw new XylemError("ERR_SYSTEM", "no binding for " + this);
		}
		freeVariableSet.add(binding);
	}

	public void dump(final PrettyPrinter pp, final int sophistry) {
		pp.space();
		pp.print(m_variable);
	}

	@Override
	public boolean equals(final Object obj) {
		// Two identifiers are equal when their names are equal and they cache the same binding
		// object; two unchecked identifiers with equal names are equal because both bindings are
		// null.
		if ((obj == null) || !(obj instanceof IdentifierInstruction)) {
			return false;
		}
		final IdentifierInstruction other = (IdentifierInstruction)obj;
		if (!m_variable.equals(other.m_variable)) {
			return false;
		}
		return getBinding() == other.getBinding();
	}

	public String generateCodeBasedOnDataFlow(final DataFlowCodeGenerationHelper helper,
	                                          final CodeGenerationTracker tracker,
	                                          final String targetTupleRef,
	                                          final boolean isOpt) {
		// The identifier emits no code of its own; the tracker generates it in the conventional
		// style.
		return tracker.generateConventionally(this, helper, isOpt);
	}

	@Override
	public void generateCode(final BCELCodeGenerationHelper helper,
                           final CodeGenerationTracker tracker,
                           final String targetTupleRef,
                           final InstructionHandle target,
                           final InstructionListBuilder builder) {
		tracker.generateConventionally(this, helper, target, builder);
	}

	//
	// fused instruction optimizations, depending on child to output directly
	public void generateCode(final BCELCodeGenerationHelper helper,
	                         final int[] targetTupleRefIndex,
	                         final Binding targetBinding,
		                       final CodeGenerationTracker tracker,
		                       final boolean isTail,
		                       final InstructionHandle target,
		                       final InstructionListBuilder builder) {
		// The fused path works only when the variable's producer is in a conventional generation
		// state, has exactly one dependency and supports the stream-in-ADT style; in that case the
		// producer writes directly into the target, and in any other case the call throws
		// UnsupportedOperationException.
		final GenerationState gs = tracker.getGenerationState(getBinding(tracker.m_bindingEnvironment));
		if ((gs instanceof StreamInADTOptimizedGenerationState) ||
		    ((ConventionalGenerationState)gs).getNumDependencies() != 1 ||
		    !(((ConventionalGenerationState)gs).getInstruction().supportsCodeGenerationOptimization(
		        StreamInADTOptimizationStyle.s_streamInADTOptimizationStyle,
		          tracker.m_typeEnvironment, tracker.m_bindingEnvironment))) {
			throw new UnsupportedOperationException();
		}

		((IStreamInADTOptimizationInstruction)
		  ((ConventionalGenerationState)gs).getInstruction()).
		    generateCode(helper, targetTupleRefIndex, targetBinding, tracker, isTail, target, builder);
	}
	//
	// stream in adt optimization
	//
	public String generateCodeBasedOnDataFlow(final DataFlowCodeGenerationHelper helper,
		                                        final String streamRef,
		                                        final Binding binding,
		                                        final CodeGenerationTracker tracker,
		                                        final boolean isOpt,
		                                        final boolean isNested) {
		return tracker.generateAddToStreamInADT(this, streamRef, binding, helper, isNested);
	}
	//
	// stream optimization
	//
	public void generateCodeWithStreamOptimization(final DataFlowCodeGenerationHelper helper,
	                                               final String streamRef,
	                                               final CodeGenerationTracker tracker,
	                                               final boolean isOpt) {
		// The cast assumes the tracker resolves this identifier to a StreamType; a
		// ClassCastException from the cast propagates unchanged.
		final Type type = tracker.resolveType(this);
		try {
			tracker.generateAddToStream(this, streamRef, (StreamType)type, helper, isOpt);
		} catch (ClassCastException cce) {
			throw cce;
		}
	}
	//
	// fused instruction optimization
	public void generateCodeWithStreamOptimization(final BCELCodeGenerationHelper helper,
	                                               final InstructionListBuilder builder,
	                                               final int[] streamIndex,
	                                               final CodeGenerationTracker tracker,
	                                               final InstructionHandle streamHandle) {
		// As in the data-flow variant, the resolved type must be a StreamType for the cast to
		// succeed.
		final Type type = tracker.resolveType(this);

		tracker.generateAddToStream(this, streamIndex, builder, (StreamType)type, helper, streamHandle);
	}

	@Override
	public void determineDataDependencies(final Binding[] targetBindings,
	                                      final HashMap dependencies,
	                                      final Instruction parentInstruction,
	                                      final int whichChild,
	                                      final BindingEnvironment bindingEnv) {
		BindingEnvironment actualBindingEnv = bindingEnv;

		// With no environment passed in, the instruction's own binding environment is used, and
		// having neither is an error.
		if (bindingEnv == null) {
			actualBindingEnv = getBindingEnvironment();
			if (actualBindingEnv == null) {
				throw new XylemError("ERR_SYSTEM", "???" + this);
			}
		}

		// The cached binding is preferred; the environment is consulted only when the instruction
		// has not been type checked.
		final IBinding binding = (getBinding() == null ? actualBindingEnv.getVariableBinding(m_variable) : getBinding());
		// When target bindings are given, a use is recorded only if its binding is one of them by
		// identity; a null array records every binding.
		if (null != targetBindings) {
			boolean found = false;
			for (int i = 0; i < targetBindings.length; i++) {
				if (targetBindings[i] == binding) {
					found = true;
					break;
				}
			}
			if (!found) {
				return;
			}
		}

		// Each binding maps to a list with one BindingDependencyInfo per use; for example, x used
		// as child 1 of its parent adds (this, parent, 1) to x's list.
		ArrayList dependentInstructions = (ArrayList)dependencies.get(binding);
		if (dependentInstructions == null) {
			dependentInstructions = new ArrayList();
			dependencies.put(binding, dependentInstructions);
		}

		dependentInstructions.add(new BindingDependencyInfo(this, parentInstruction, whichChild));
	}

	@Override
	public void determineDataDependencies(Set allBindings) {
		// This overload gathers names rather than binding objects.
		allBindings.add(m_variable);
	}

	@Override
	public void generateReducedForm(final ReductionHelper helper, final Instruction[] where,
	  final BindingEnvironment bindingEnv) {

		// Needs the binding cached by type checking; the helper maps it to the binding it was
		// converted into, and the identifier adopts that binding's name in place.
		IBinding newBinding =
		  helper.lookupConvertedBinding(getBinding());

		// Clearing the binding and the environment marks the instruction as reduced, so it is
		// resolved again by name later.
		m_binding = null;
		m_variable = newBinding.getName();
		if (null == m_variable) {
			throw new Error("generateReduced: null m_variable");
		}
		where[0] = this;
		m_bindingEnvironment = null;
	}

	@Override
	protected boolean supportsCodeGenerationOptimizationInternal(CodeGenerationOptimizationStyle style,
																															 TypeEnvironment typeEnvironment,
																															 BindingEnvironment bindingEnvironment) {
		// For both stream styles, an identifier qualifies only if its variable is let-bound and
		// the let's value itself qualifies; a binding missing from the environment is logged and
		// raised as an Error.
		if (style instanceof StreamOptimizationStyle) {
			final IBinding binding = getBinding(bindingEnvironment);
			if (null == binding) {
				s_logger.debug("II(): this=" + this + "\n" +
					             "  Null binding for " + m_variable + "\n" +
					             "  in " + bindingEnvironment);
				throw new Error("null binding (" + m_variable + ") exception...");
			}
			if (binding.getLet() == null) {
				return false;
			}
			return binding.getLet().getValue().supportsCodeGenerationOptimization(style, typeEnvironment, bindingEnvironment);
		} else if (style instanceof StreamInADTOptimizationStyle) {
			final IBinding binding = getBinding(bindingEnvironment);
			if (null == binding) {
				s_logger.debug("II(): this=" + this + "\n" +
					             "  Null binding for " + m_variable + "\n" +
					             "  in " + bindingEnvironment);
				throw new Error("null binding (" + m_variable + ") exception...");
			}
			if (binding.getLet() == null) {
				return false;
			}
			return binding.getLet().getValue().supportsCodeGenerationOptimization(style, typeEnvironment, bindingEnvironment);
		} else {
			return super.supportsCodeGenerationOptimizationInternal(style, typeEnvironment, bindingEnvironment);
		}
	}

	public boolean canGenerateObjectless(TypeEnvironment typeEnvironment) {
		return false;
	}

	@Override
	public void toString(PrettyPrinter pp, int sophistry) {
		pp.printIdentifier(m_variable, sophistry);
	}

	@Override
	public Object evaluate(final Environment env,
	                       final Function func,
	                       final IDebuggerInterceptor debugger,
	                       final boolean disableSafeRegion) {
		// The debugger is told about entry and exit only at verbosity level 0, and the value
		// returned by Debugger.leave replaces the result.
		if ((null != debugger) && (debugger.getVerbosityLevel() == 0)) {
			debugger.enter(this, env, func);
		}

		// The runtime value is fetched by binding object: the cached binding if present, otherwise
		// the one found in the function's binding environment.
		final Object ret = env.lookupBinding((m_binding == null) ? getBinding(func.getBindingEnvironment()) : m_binding);
		if ((null != debugger) && (debugger.getVerbosityLevel() == 0)) {
			return Debugger.leave(debugger, this, env, func, ret);
		}

		return ret;
	}

	public boolean isStatic(final BindingEnvironment bindingEnvironment) {
		// Uses the cached binding when no environment is given; an unresolved variable is treated
		// as not static.
		IBinding binding = (bindingEnvironment == null? 
				                getBinding() : getBinding(bindingEnvironment));
		if (binding != null) {
			// Static only when the variable is let-bound and the let's value is static.
			return (binding.getLet() != null &&
				      binding.getLet().getValue().isStatic(bindingEnvironment));
		} else {
			return false;
		}
	}

	/**
	 * The map goes from old name to new name; a mapped name gives a fresh, unchecked identifier,
	 * and an unmapped one returns this same instance.
	 */
	public Instruction replaceBindings(Map bindingMap) {
		Object newVar = bindingMap.get(m_variable);
		if (newVar != null) {
			return new IdentifierInstruction(newVar);
		} else {
			return this;
		}
	}

	public Instruction assignNewNames(Map execBindingMap, INewNameGenerator nameGenerator) {
		// Here the map goes from name to a complete replacement instruction, which is returned as
		// it is.
		Instruction newInstruction = (Instruction)execBindingMap.get(m_variable);
		if (newInstruction != null) {
			return newInstruction;
		} else {
			return this;
		}
	}

	@Override
	public Instruction cloneShallow() {
		// Returns the same instance rather than a copy, so every holder shares its cached binding.
		return this;
	}

  public Instruction removeAliases(java.util.HashMap aliasMap) {
		// The alias map goes from name to the name to substitute, in the same way as
		// replaceBindings.
		Object node = aliasMap.get(m_variable);
		if (node != null) {
			return new IdentifierInstruction(node);
		} else {
			return this;
		}
  }
	
	@Override
	public void read(ReadObjectFileHelper roa, BindingEnvironment be) 
		throws Exception {
		// Only the name is serialized; the binding has to be resolved again after reading.
		m_variable = roa.readBindingName();
		if (null == m_variable) {
			throw new Error("read: null m_variable");
		}
	}

	@Override
	public void write(WriteObjectFileHelper wa) 
		throws IOException {
		wa.writeBindingName(m_variable);
	}

	//
	// Destructable interface
	//

	//
	// Type check the destructable and matching id
	// Produce the type of the selected object, and register captured bindings
	// Side effect on the binding environment by creating bindings for fresh variable
	//
	public Type typeCheckDestruction(TypeEnvironment tenv,
		                               BindingEnvironment benv)
			throws TypeCheckException {
		// Declared in an enclosing scope: a name that does not yet resolve becomes a new binding
		// typed by a fresh type variable, and m_bindingEnvironment is left unchanged; a name that
		// already resolves keeps its binding, and setting m_bindingEnvironment marks it as already
		// bound for desugarDestruction.
		Object id = getVariable();
		IBinding existingBinding = benv.getVariableBinding(id);
		if (existingBinding == null) {
			TypeVariable tv = new TypeVariable();
			benv.setVariableBinding(m_binding = new Binding(id, tv));
			return tv;
		} else {
			m_bindingEnvironment = benv;
			m_binding = existingBinding;
			return existingBinding.getBindingType();
		}
	}
	
	public Instruction desugarDestruction(Instruction binding,
                                        ReductionHelper helper,
                                        IMatchDestructable.Generator matchedThunk,
                                        IMatchDestructable.Generator failedMatchThunk,
                                        BindingEnvironment bindingEnvironment) {
		// The flag set by typeCheckDestruction chooses the form: for a bound x it builds let t =
		// deepEquality(scrutinee, x') in choose(t, matched, failed), where x' is x's converted
		// name.
		if (m_bindingEnvironment != null) {
			// The variable has already been bound; emit a test checking deep equality
			IBinding theConverted = helper.lookupConvertedBinding(getBinding());
			// The test result gets a fresh name generated from an empty prefix.
			Object temp = helper.generateReducedIdentifier("");
			return new LetInstruction(temp,
        // emit a test to check equality of the two subtrees
                                new DeepEqualityInstruction(binding, new IdentifierInstruction(theConverted.getName())),
                                new ChooseInstruction(new IdentifierInstruction(temp),
                                                      matchedThunk.generate(),
                                                      failedMatchThunk.generate()));
		} else {
			// fresh variable, so just bind this variable to the incoming expr
			Object theId = helper.generateReducedIdentifier(getVariable());
			// The body starts out null and is set only after the converted binding is registered
			// and added to the environment, because generating the matched branch reduces the
			// handler, and identifiers in the handler look up this conversion.
			LetInstruction l = new LetInstruction(theId, binding, null);
			helper.registerConvertedBinding(m_binding, l);
			bindingEnvironment.setVariableBinding(l);
			l.setBody(matchedThunk.generate());
			return l;
		}
	}
	
	/**
	 * Both reduced-form hooks are no-ops: cloning returns this instance, and type checking does
	 * nothing.
	 */
	public Instruction cloneReduced() {
		return this;
	}
	
	public void typeCheckReduced(TypeEnvironment typeEnvironment,
	                             BindingEnvironment bindingEnvironment,
	                             LinkedList unificationStack) {}

}
