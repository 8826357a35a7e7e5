/*
 * Chooses one of several case handlers by comparing the resolved type of the m_toMatch expression
 * with each case's declared binding type, taking the first equal one and falling back to
 * m_default. The chosen case binds the matched value to its name inside its handler. Type checking
 * unifies all handler types and the default into one result type. Code generation, reduction and
 * evaluation all select the branch through getEffectiveMatch, so only the chosen branch is emitted
 * or run. When the type is known during reduction, the node is replaced by its branch. write and
 * read use one fixed field order, which must match.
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
import com.ibm.xylem.codegen.CodeGenerationOptimizationStyle;
import com.ibm.xylem.codegen.CodeGenerationTracker;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.IStreamInADTOptimizationInstruction;
import com.ibm.xylem.codegen.IStreamOptimizationInstruction;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;
import com.ibm.xylem.interpreter.Debugger;
import com.ibm.xylem.interpreter.Environment;
import com.ibm.xylem.res.XylemMsg;
import com.ibm.xylem.utils.XylemError;

import java.io.IOException;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

public class TypeMatchInstruction extends Instruction implements IStreamOptimizationInstruction, IStreamInADTOptimizationInstruction, ISpecialForm {
    /**
     * Counts the default (if present), then m_toMatch, then one handler per case; with a default
     * and three cases this gives 5.
     */
    public int getChildInstructionCount() {
        return (m_default == null ? 1 : 2)+m_matches.length;
    }
    
    /**
     * With a default, index 0 is the default, 1 is m_toMatch and 2 onward are handlers; without
     * one, everything shifts down by one. For example, with a default, index 3 becomes 2 after the
     * decrement and yields m_matches[1].m_handler.
     */
    public Instruction getChildInstruction(int index) {
        if (m_default != null) {
            if (index == 0) return m_default;
            index--;
        }
        switch(index) {
        case 0: return m_toMatch;
        default: return m_matches[index-1].m_handler;
        }
    }
    
    /**
     * Uses the same index layout as getChildInstruction; the two methods and
     * getChildInstructionBindings must stay in step.
     */
    public void setChildInstruction(int index, Instruction instruction) {
        if (m_default != null) {
            if (index == 0) {
                m_default = instruction;
                return;
            }
            index--;
        }
        switch(index) {
        case 0: m_toMatch = instruction; break;
        default: m_matches[index-1].m_handler = instruction; break;
        }
    }

	/**
	 * One case of the match: a declared type plus a name that is bound to the matched value while
	 * the handler runs.
	 */
	public static class Match
	{
		@Override
		public String toString()
		{
			return "(case ("+m_binding.getBindingType()+' '+m_binding.getName()+") "+m_handler+')';
		}

		/**
		 * Package-private so the enclosing class can read and replace the handler directly during
		 * reduction and renaming.
		 */
		Instruction m_handler;

		public Instruction getHandler()
		{
			return m_handler;
		}

		public void setHandler(Instruction handler)
		{
			m_handler = handler;
		}

		public Binding getBinding()
		{
			return m_binding;
		}

		protected Binding m_binding;

		public Match(Type bindingType,
			  Object name,
			  Instruction handler)
		{
			m_handler = handler;
			// Each Match owns a fresh Binding, so clones built through this constructor never
			// share a binding object with the source.
			m_binding = new Binding(name, bindingType, (ISpecialForm) null);
		}
		
		/**
		 * The binding receives the type environment and is then made visible only in a child scope
		 * for the handler; the handler's type is returned for unification.
		 */
		Type doTypeCheck(TypeEnvironment typeEnvironment,
						 BindingEnvironment scope,
						 LinkedList accumulateErrorBuffer)
			throws TypeCheckException
		{
			m_binding.setTypeEnvironment(typeEnvironment);

			BindingEnvironment childEnvironment = new BindingEnvironment(scope, m_binding);

			return m_handler.typeCheck(typeEnvironment, childEnvironment, accumulateErrorBuffer);
		}

		/**
		 * In reduced form the handler is not checked again; the case binding is only registered in
		 * the scope.
		 */
		void doTypeCheckReduced(TypeEnvironment typeEnvironment,
						 BindingEnvironment scope)
		{
			scope.setVariableBinding(m_binding);
		}

		/**
		 * Deep copy: a new binding with the same type and name, and a handler cloned without type
		 * information.
		 */
		Match cloneWithoutTypeInformation()
		{
			return new Match(m_binding.getBindingType(),
							 m_binding.getName(),
							 m_handler.cloneWithoutTypeInformation());
		}
		
		/**
		 * Shares the handler but not the binding, so renaming the clone's binding leaves this
		 * Match unchanged.
		 */
		Match cloneShallow()
		{
			return new Match(m_binding.getBindingType(),
							 m_binding.getName(),
							 m_handler);
		}
		
		/**
		 * Prints the shape (case (type name) handler).
		 */
		void toString(PrettyPrinter printer, int indentation)
		{
			printer.printFormOpen("case", indentation);
			printer.printFormOpen(m_binding.getBindingType().prettyPrint(), indentation+1);
			printer.printIdentifier(m_binding.getName(), indentation+2);
			printer.printFormClose(indentation+1);
			
			m_handler.toString(printer, indentation+1);
			printer.printFormClose(indentation);
		}
	}
    
	public TypeMatchInstruction() {}
    
    /**
     * The matches array is stored as given, not copied.
     */
    public TypeMatchInstruction(Instruction toMatch,
								Match[] matches,
								Instruction defaultInst)
    {
        m_toMatch = toMatch;
		m_matches = matches;
        m_default = defaultInst;
    }
	
    public Instruction cloneWithoutTypeInformation()
    {
		Match[] matches = new Match[m_matches.length];
		for (int i = 0; i < matches.length; i++)
			matches[i] = m_matches[i].cloneWithoutTypeInformation();

		return new TypeMatchInstruction(m_toMatch.cloneWithoutTypeInformation(),
										matches,
										m_default == null ? null : m_default.cloneWithoutTypeInformation());
    }

    /**
     * The new node shares m_toMatch, the default and every handler; only the Match objects and
     * their bindings are new.
     */
    public Instruction cloneShallow()
    {
		Match[] matches = new Match[m_matches.length];
		for (int i = 0; i < matches.length; i++)
			matches[i] = m_matches[i].cloneShallow();
		
		return new TypeMatchInstruction(m_toMatch, matches, m_default);
	}

	/**
	 * After the default checks, each handler is checked in its own case scope. The first handler's
	 * type becomes commonType and every later handler, then the default, is unified with it.
	 * m_toMatch is checked last, and its type is not part of the result.
	 */
	public Type typeCheck(TypeEnvironment typeEnvironment,
                          BindingEnvironment scope,
                          LinkedList accumulateErrorBuffer)
        throws TypeCheckException
    {
        super.doDefaultTypeCheck(typeEnvironment, scope, accumulateErrorBuffer);
        
        Type commonType = null;
        for (int i = 0; i < m_matches.length; i++)
		{
			Type type = m_matches[i].doTypeCheck(typeEnvironment, scope, accumulateErrorBuffer);

			if (commonType == null)
			{
				commonType = type;
			}
			else
			{
				typeEnvironment.unify(type, commonType, this);
			}
		}		

		// A match with zero cases has no common type and is rejected here.
		if (commonType == null)
			throw new TypeCheckException(XylemMsg.createXylemMessage("ERR_SYSTEM","tuple-match requires at least one case"),
										 this);
		
		if (m_default != null)
			typeEnvironment.unify(commonType, m_default.typeCheck(typeEnvironment, scope, accumulateErrorBuffer), this);

		m_toMatch.typeCheck(typeEnvironment, scope, accumulateErrorBuffer);
		
		return setCachedType(commonType);
    }
    
    /**
     * Case bindings are registered in the scope before the superclass handles the children, so
     * handlers can resolve their names.
     */
    public void typeCheckReduced(TypeEnvironment typeEnvironment,
					 BindingEnvironment scope,
					 LinkedList accumulateErrorBuffer)
	{
        for (int i = 0; i < m_matches.length; i++)
		{
			m_matches[i].doTypeCheckReduced(typeEnvironment, scope);
		}		

		super.typeCheckReduced(typeEnvironment, scope, accumulateErrorBuffer);
	}
    
    /**
     * Relies on typeCheck having unified the default and all handlers, so any one of them gives
     * the result type.
     */
    public Type getType(TypeEnvironment typeEnvironment,
                        BindingEnvironment scope) {
		return m_default != null ? m_default.getType(typeEnvironment, scope) :
			m_matches[0].getHandler().getType(typeEnvironment, scope);
    }
    
	/**
	 * The branch is fixed at generation time, so only one handler is emitted. In the cloned
	 * tracker the case binding is registered against m_toMatch, so references to the case name
	 * generate the matched expression. The branch gets null instead of the caller's
	 * terminationLabel. With no matching case and no default, a XylemError is thrown.
	 */
	public String generateCodeBasedOnDataFlow(
			DataFlowCodeGenerationHelper codeGenerationHelper,
			CodeGenerationTracker tracker, String terminationLabel,
			boolean wantResult) {

		Match targetMatch = getEffectiveMatch(tracker.m_typeEnvironment, tracker.m_bindingEnvironment);

		if (targetMatch != null) {
			CodeGenerationTracker tailTracker = tracker.cloneBranch();
			tailTracker.registerBinding(targetMatch.m_binding, m_toMatch);
			return targetMatch.m_handler.generateCodeBasedOnDataFlow(
					codeGenerationHelper, tailTracker, null, wantResult);
		} else if (m_default != null) {
			return m_default.generateCodeBasedOnDataFlow(
					codeGenerationHelper, tracker.cloneBranch(), null, wantResult);
		} else {
			throw new XylemError("ERR_SYSTEM","type-match never matched any type");
		}
    }
	
	/**
	 * Same static branch selection as the data-flow variant, emitting bytecode into ilb for the
	 * chosen branch only.
	 */
	public void generateCode(BCELCodeGenerationHelper helper,
			CodeGenerationTracker tracker, String terminationLabel,
			InstructionHandle exceptionHandler, InstructionListBuilder ilb) {
		
		Match targetMatch = getEffectiveMatch(tracker.m_typeEnvironment, tracker.m_bindingEnvironment);

		if (targetMatch != null) {
			CodeGenerationTracker tailTracker = tracker.cloneBranch();
			tailTracker.registerBinding(targetMatch.m_binding, m_toMatch);
			targetMatch.m_handler.generateCode(helper, tailTracker, null, exceptionHandler, ilb);
		} else if (m_default != null) {
			m_default.generateCode(helper, tracker.cloneBranch(), null, exceptionHandler, ilb);
		} else {
			throw new XylemError("ERR_SYSTEM","type-match never matched any type");
		}
	}
	
	/**
	 * The chosen handler or default is cast to IStreamInADTOptimizationInstruction, so a branch
	 * that does not implement it fails with ClassCastException.
	 */
	@Override
	public String generateCodeBasedOnDataFlow(
			DataFlowCodeGenerationHelper codeBuffer, String instructionResult,
			Binding targetBinding, CodeGenerationTracker tracker,
			boolean isTailPosition, boolean isObjectless) {

		Match targetMatch = getEffectiveMatch(tracker.m_typeEnvironment, tracker.m_bindingEnvironment);

		if (targetMatch != null) {
			CodeGenerationTracker tailTracker = tracker.cloneBranch();
			tailTracker.registerBinding(targetMatch.m_binding, m_toMatch);
			return ((IStreamInADTOptimizationInstruction) targetMatch.m_handler).generateCodeBasedOnDataFlow(
					codeBuffer, instructionResult, targetBinding, tailTracker.cloneBranch(), isTailPosition, isObjectless);
		} else if (m_default != null) {
			return ((IStreamInADTOptimizationInstruction) m_default).generateCodeBasedOnDataFlow(
					codeBuffer, instructionResult, targetBinding, tracker.cloneBranch(), isTailPosition, isObjectless);
		} else {
			throw new XylemError("ERR_SYSTEM","type-match never matched any type");
		}
	}
	
	/**
	 * BCEL form of the stream-in-ADT path; the chosen branch receives candidateSlots and
	 * targetBinding unchanged.
	 */
	public void generateCode(BCELCodeGenerationHelper codeGenerationHelper,
			int[] candidateSlots, Binding targetBinding,
			CodeGenerationTracker tracker, boolean isTailPosition,
			InstructionHandle exceptionHandler, InstructionListBuilder ilb) {

		Match targetMatch = getEffectiveMatch(tracker.m_typeEnvironment, tracker.m_bindingEnvironment);

		if (targetMatch != null) {
			CodeGenerationTracker tailTracker = tracker.cloneBranch();
			tailTracker.registerBinding(targetMatch.m_binding, m_toMatch);
			((IStreamInADTOptimizationInstruction) targetMatch.m_handler).generateCode(
					codeGenerationHelper, candidateSlots, targetBinding, tailTracker.cloneBranch(),
					isTailPosition, exceptionHandler, ilb);
		} else if (m_default != null) {
			((IStreamInADTOptimizationInstruction) m_default).generateCode(
					codeGenerationHelper, candidateSlots, targetBinding, tracker.cloneBranch(),
					isTailPosition, exceptionHandler, ilb);
		} else {
			throw new XylemError("ERR_SYSTEM","type-match never matched any type");
		}
	}
	
	/**
	 * Stream-optimized data-flow generation; the handler or default is cast to
	 * IStreamOptimizationInstruction.
	 */
	public void generateCodeWithStreamOptimization(
			DataFlowCodeGenerationHelper codeBuffer, String instructionResult,
			CodeGenerationTracker tracker, boolean isTailPosition) {

		Match targetMatch = getEffectiveMatch(tracker.m_typeEnvironment, tracker.m_bindingEnvironment);

		if (targetMatch != null) {
			CodeGenerationTracker tailTracker = tracker.cloneBranch();
			tailTracker.registerBinding(targetMatch.m_binding, m_toMatch);
			((IStreamOptimizationInstruction) targetMatch.m_handler)
					.generateCodeWithStreamOptimization(codeBuffer, instructionResult, tailTracker, isTailPosition);
		} else if (m_default != null) {
			((IStreamOptimizationInstruction) m_default)
					.generateCodeWithStreamOptimization(codeBuffer, instructionResult, tracker.cloneBranch(), isTailPosition);
		} else {
			throw new XylemError("ERR_SYSTEM","type-match never matched any type");
		}
	}
	
	/**
	 * Bytecode counterpart of the stream-optimized path, with the same branch choice and binding
	 * registration.
	 */
	@Override
	public void generateCodeWithStreamOptimization(
			BCELCodeGenerationHelper codeGenerationHelper,
			InstructionListBuilder ilb, int[] candidateSlots,
			CodeGenerationTracker tracker, InstructionHandle exceptionHandler) {

		Match targetMatch = getEffectiveMatch(tracker.m_typeEnvironment, tracker.m_bindingEnvironment);

		if (targetMatch != null) {
			CodeGenerationTracker tailTracker = tracker.cloneBranch();
			tailTracker.registerBinding(targetMatch.m_binding, m_toMatch);
			((IStreamOptimizationInstruction) targetMatch.m_handler)
					.generateCodeWithStreamOptimization(codeGenerationHelper, ilb, candidateSlots, tailTracker, exceptionHandler);
		} else if (m_default != null) {
			((IStreamOptimizationInstruction) m_default)
					.generateCodeWithStreamOptimization(codeGenerationHelper, ilb, candidateSlots, tracker.cloneBranch(), exceptionHandler);
		} else {
			throw new XylemError("ERR_SYSTEM","type-match never matched any type");
		}
	}

    /**
     * m_toMatch is reduced first in both paths. If its type is still unresolved, the node is kept
     * and each branch is reduced in place. If the type is known, the whole node is replaced by the
     * reduced matching branch, or by the default.
     */
    public void generateReducedForm(ReductionHelper reductionHelper,
									Instruction[] targetInstructionWrapper,
									BindingEnvironment scope)
    {
		Type toMatchType = m_toMatch.getCachedType();
		Instruction reducedMatchInstruction =
			reductionHelper.reduceToBasicInstruction(targetInstructionWrapper, m_toMatch, scope);

		// Reduction requires typeCheck to have cached the type of m_toMatch.
		if (toMatchType == null)
			throw new RuntimeException(); // Should never happen
		
		Type type = toMatchType.resolveType(reductionHelper.m_typeEnvironment);
		if (type == null)
		{
			// Type not resolved yet: keep the match and reduce every branch
			m_toMatch = reducedMatchInstruction;

			int numMatches = m_matches.length;
			
			for (int i = 0; i < numMatches; i++)
			{
				Match currentMatch = m_matches[i];
				// Each case gets its own helper clone, so one case's upgraded binding does not
				// leak into the other cases or the default.
				ReductionHelper newHelper = (ReductionHelper)reductionHelper.clone();
				newHelper.upgradeBinding(currentMatch.m_binding);
				scope.setVariableBinding(currentMatch.m_binding);
				currentMatch.m_handler = newHelper.reduce(currentMatch.m_handler, scope);
			}

			ReductionHelper newHelper = (ReductionHelper)reductionHelper.clone();
			if (m_default != null)
				m_default = newHelper.reduce(m_default, scope);

			// Clearing this makes evaluate fall back to the function's binding environment for
			// case selection.
			m_bindingEnvironment = null;
			
			targetInstructionWrapper[0] = this;
		}
		else
		{
			// Type is known: reduce directly to the matching branch
			Match targetMatch = getEffectiveMatch(reductionHelper.m_typeEnvironment, scope);

			if (targetMatch != null)
			{
				ReductionHelper newHelper = (ReductionHelper)reductionHelper.clone();
				// The case binding is converted to the binding of the reduced match expression,
				// which must be an IdentifierInstruction here, so the handler refers to that
				// variable directly.
				newHelper.registerConvertedBinding(targetMatch.m_binding,
												   ((IdentifierInstruction)reducedMatchInstruction)
												   .getBinding(scope));
				targetInstructionWrapper[0] = newHelper.reduceToBasicInstruction(targetInstructionWrapper,
																				 targetMatch.getHandler(),
																				 scope);
			}
			else
			{
				targetInstructionWrapper[0] =
					((ReductionHelper)reductionHelper.clone())
					.reduceToBasicInstruction(targetInstructionWrapper, m_default, scope);
			}
		}
	}
    
	/**
	 * Optimization support is decided by whichever branch getEffectiveMatch selects; no case and
	 * no default raises XylemError.
	 */
	protected boolean supportsCodeGenerationOptimizationInternal(
			CodeGenerationOptimizationStyle kind,
			TypeEnvironment typeEnvironment,
			BindingEnvironment bindingEnvironment)
    {
		Match targetMatch = getEffectiveMatch(typeEnvironment, bindingEnvironment);

		if (targetMatch != null) {
			return targetMatch.m_handler
					.supportsCodeGenerationOptimization(kind, typeEnvironment, bindingEnvironment);
		} else if (m_default != null) {
			return m_default.supportsCodeGenerationOptimization(kind, typeEnvironment, bindingEnvironment);
		} else {
			throw new XylemError("ERR_SYSTEM","type-match has no matching case");
		}
    }

    /**
     * Rejects objects that are not TypeMatchInstruction before the superclass comparison.
     */
    public boolean equals(Object object)
    {
    	if (!(object instanceof TypeMatchInstruction)) return false;
    	return super.equals(object);
    }

	/**
	 * Objectless generation needs every handler and the default (if any) to support it, because
	 * this check does not select a branch.
	 */
	public boolean canGenerateObjectless(TypeEnvironment typeEnvironment) {
		for (int i = 0; i < m_matches.length; i++) {
			if (!((IStreamInADTOptimizationInstruction) m_matches[i].m_handler).canGenerateObjectless(typeEnvironment)) {
				return false;
			}
		}
		return m_default == null || ((IStreamInADTOptimizationInstruction) m_default).canGenerateObjectless(typeEnvironment);
	}
	
	public Instruction getToMatch()
	{
		return m_toMatch;
	}

	public Match[] getMatches()
	{
		return m_matches;
	}

	public Instruction getDefault()
	{
		return m_default;
	}

	public void setDefault(Instruction defaultInst)
	{
		m_default = defaultInst;
	}
	
	/**
	 * Uses the cached type of m_toMatch if there is one, otherwise computes it, then resolves it.
	 * Cases are tried in array order and the first whose resolved type is equal wins; for cases
	 * [A, B, A] and a match type of A, the first case is returned. Null means the default applies.
	 */
	public Match getEffectiveMatch(TypeEnvironment typeEnvironment,
									  BindingEnvironment bindingEnvironment)
	{
		Type t = m_toMatch.getCachedType();
		if (t == null) t = m_toMatch.getType(typeEnvironment, bindingEnvironment);

		t = t.resolveType(typeEnvironment);
		int numMatches = m_matches.length;
		
		for (int i = 0; i < numMatches; i++)
		{
			Match match = m_matches[i];
			if (match.m_binding.getBindingType().resolveType(typeEnvironment).equals(t))
			{
				return match;
			}
		}

		return null;
	}
	
    /**
     * The case is chosen at run time with the same type comparison. The matched value is bound
     * only while the handler runs, and the previous value of the binding is restored afterward.
     * The default runs without any binding. With no matching case and no default, a
     * RuntimeException is thrown.
     */
    public Object evaluate(Environment env,
                           Function currentFunction,
						   IDebuggerInterceptor debugInterceptor,
						   boolean tailCallMode) {        
        if (null != debugInterceptor) {
            debugInterceptor.enter(this, env, currentFunction);
        }

		Match match =
			getEffectiveMatch(currentFunction.getTypeEnvironment(),
							  getBindingEnvironment() == null ? currentFunction.getBindingEnvironment() : getBindingEnvironment());

		if (match != null)
		{
			// Tail-call mode is off because the value must be bound before the handler runs.
			Object value = m_toMatch.evaluate(env, currentFunction, debugInterceptor,false);
		
			Object oldBinding = env.bind(match.m_binding, value);
			Object returnValue = null;
			
			try
			{
				returnValue = match.getHandler().evaluate(env, currentFunction, debugInterceptor, tailCallMode);
			}
			catch (FunctionCallInstruction.TailCallEvent tce)
			{
				// Restoring before the rethrow keeps the case binding from staying set while the
				// tail call unwinds to its caller.
				env.bind(match.m_binding, oldBinding);
				throw tce;
			}
		
			env.bind(match.m_binding, oldBinding);

			return Debugger.leave(debugInterceptor, this, env, currentFunction, returnValue);
		}
		else if (m_default != null)
			return Debugger.leave(debugInterceptor,
								  this,
								  env,
								  currentFunction,
								  m_default.evaluate(env, currentFunction, debugInterceptor, tailCallMode));
		else
			throw new RuntimeException();
    }
    
    /**
     * Prints (type-match expr case... (otherwise default)), with the otherwise form only when a
     * default exists.
     */
    public void toString(PrettyPrinter printer, int indentation) {
        printer.printFormOpen("type-match", indentation);
		m_toMatch.toString(printer, indentation+1);
		for (int i = 0; i < m_matches.length; i++)
			m_matches[i].toString(printer, indentation+1);
		if (m_default != null)
		{
			printer.printFormOpen("otherwise", indentation+1);
			m_default.toString(printer, indentation+2);
			printer.printFormClose(indentation+1);
		}
		printer.printFormClose(indentation);
    }
    
	/**
	 * Case bindings are bound by this node, so they are removed from the free set the superclass
	 * collected from the children.
	 */
	public void accumulateNonLiteralFreeBindings(Set result, BindingEnvironment scope) {
		super.accumulateNonLiteralFreeBindings(result, scope);

		for (int i = 0; i < m_matches.length; i++)
			result.remove(m_matches[i].m_binding);
    }

	/**
	 * Same removal as above, applied to every free binding rather than only non-literal ones.
	 */
	public void accumulateFreeBindings(Set result, BindingEnvironment scope) {
		super.accumulateFreeBindings(result, scope);
		
		for (int i = 0; i < m_matches.length; i++)
			result.remove(m_matches[i].m_binding);
    }
    
	/**
	 * Each case gets a fresh name. The map entry is added before its handler is renamed, so
	 * references inside the handler follow it. Each entry is undone after its handler, so m_toMatch
	 * and the default are renamed with only the outer entries present.
	 */
	public Instruction assignNewNames(Map namesToRenameMap, INewNameGenerator nameGenerator) {
		Match[] matches = new Match[m_matches.length];
		
		for (int i = 0; i < m_matches.length; i++)
		{
			// cloneShallow gives the copy its own Binding, so the setName below renames only the
			// copy.
			Match m = matches[i] = m_matches[i].cloneShallow();

			// Assign the new binding names before recursing the handler
			Object newBoundName = nameGenerator.getNewName();

			// Update the renaming map, keeping any outer entry for the same name.
			Object oldName = m.m_binding.getName();
			Object previous = namesToRenameMap.put(oldName, new IdentifierInstruction(newBoundName));
			// Update the binding itself.
			m.m_binding.setName(newBoundName);

			// Now recurse the handler
			m.m_handler = m.m_handler.assignNewNames(namesToRenameMap, nameGenerator);

			// The case binding is out of scope after its handler.
			if (previous == null) namesToRenameMap.remove(oldName);
			else namesToRenameMap.put(oldName, previous);
		}
		
		// m_toMatch and the default are renamed after the loop, once every case entry has been
		// undone.
		return new TypeMatchInstruction(m_toMatch.assignNewNames(namesToRenameMap, nameGenerator),
										matches,
										m_default == null ? null : m_default.assignNewNames(namesToRenameMap, nameGenerator));
    }
    
    /**
     * Instructs this <code>Instruction</code> to write its data to the specified <code>WriteObjectFileHelper</code>.
	 *
	 * @param helper the <code>WriteObjectFileHelper</code> to perform the writing
     */
    public void write(WriteObjectFileHelper helper) throws IOException {
        // Order: match expression, default flag, optional default, case count, then type, name and
        // handler for each case; read must consume the same order.
        helper.writeInstruction(m_toMatch);
        helper.writeBoolean(m_default != null);
        if (m_default != null) helper.writeInstruction(m_default);
		int count = m_matches.length;
		helper.writeInt(count);
        for(int i = 0; i < count; i++)
		{
			helper.writeType(m_matches[i].m_binding.getBindingType());
			helper.writeBindingName(m_matches[i].m_binding.getName());
			helper.writeInstruction(m_matches[i].m_handler);
		}
    }
    
    /**
     * Mirrors write field by field; every instruction, handlers included, is read with the same
     * environment be.
     */
    public void read(ReadObjectFileHelper helper, BindingEnvironment be) throws Exception {
        m_toMatch = helper.readInstruction(be);
        if (helper.readBoolean()) {
            m_default = helper.readInstruction(be);
        }
		int count = helper.readInt();
        m_matches = new Match[count];
        for(int i = 0; i < count; i++) {
			m_matches[i] = new Match(helper.readType(), helper.readBindingName(), helper.readInstruction(be));
        }
    }

    /**
     * The expression whose type selects the case; it is also evaluated for the bound value.
     */
    protected Instruction m_toMatch;
	/**
	 * Cases in priority order; typeCheck requires at least one.
	 */
	protected Match[] m_matches;
    /**
     * Branch used when no case type is equal; may be null.
     */
    protected Instruction m_default;

	/* (non-Javadoc)
	 * @see com.ibm.xylem.Instruction#isChildInstructionBody(int)
	 */
	public boolean isChildInstructionBody(int index) {
		// True for every child except m_toMatch, the only index for which
		// getChildInstructionBindings returns null.
		return getChildInstructionBindings(index) != null;
	}

	/* (non-Javadoc)
	 * @see com.ibm.xylem.Instruction#getChildInstructionBindings(int)
	 */
	public IBinding[] getChildInstructionBindings(int index) {
        // After shifting, a default maps to -1 (no bindings), m_toMatch to 0 (null) and handlers
        // to 1 onward; with a default, index 2 becomes 1 and returns the binding of m_matches[0].
        if (m_default != null) index--;
        switch(index) {
        case 0: return null;
        case -1: return NO_BINDINGS;
        default: return new Binding[] {m_matches[index-1].m_binding};
        }
	}
	
	/**
	 * m_toMatch is not in tail position, which matches evaluate running it with tail-call mode
	 * off; handlers and the default are.
	 */
	public boolean isChildInstructionInTailPosition(int index) {
		return getChildInstructionBindings(index) != null;
	}
}
