/*
 * Holds a scrutinee, an ordered list of pattern/handler pairs and an optional default handler.
 * Type checking gives each pattern a child binding environment, unifies the type the pattern
 * destructures with the scrutinee's type, and unifies every handler's type with the default's
 * type. Reduction replaces the whole form with lets, chooses, delays and forces, built by each
 * pattern's desugarDestruction and chained right to left. Most methods that would run after
 * reduction throw UnsupportedOperationException. Child indices put the default first when there is
 * one, then the scrutinee, then the handlers in order.
 */
package com.ibm.xylem.instructions;

import org.apache.bcel.generic.InstructionHandle;
import com.ibm.xylem.BindingEnvironment;
import com.ibm.xylem.IBinding;
import com.ibm.xylem.IMatchDestructable;
import com.ibm.xylem.INewNameGenerator;
import com.ibm.xylem.ISpecialForm;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.PrettyPrinter;
import com.ibm.xylem.ReductionHelper;
import com.ibm.xylem.Type;
import com.ibm.xylem.TypeCheckException;
import com.ibm.xylem.TypeEnvironment;
import com.ibm.xylem.codegen.CodeGenerationTracker;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Represents compound pattern-matching form:
 * <blockquote><code>match2 <i>scrutinee</i> (case <i>pattern handler</i>)* 
          (otherwise <i>default_handler</i>)?</code></blockquote>
 * During reduction it is <b>removed</b>, and replaced with <code>let</code>,
 * <code>choose</code> and deep equality instructions.  Therefore it is not
 * supported past reduction.  <I>However,</I> the <b>type of the match2</b>
 * is defined by its type check: all handlers must agree on one type.
 */
public class Match2Instruction extends Instruction implements ISpecialForm {

	protected Instruction m_toMatch;
	protected Match m_matches[];
	/**
	 * Null when there is no otherwise clause; this shifts every child index by one.
	 */
	protected Instruction m_default;

	public Match2Instruction(Instruction toMatch, Match matches[],
                           Instruction mayBeMissingDefault) {
		m_toMatch = toMatch;
		m_matches = matches;
		m_default = mayBeMissingDefault;
	}

	public Match2Instruction(Instruction toMatch, List matches,
                           Instruction mayBeMissingDefault) {
		this(toMatch, (Match[])matches.toArray(new Match[matches.size()]), mayBeMissingDefault);
	}

	public Instruction getToMatch() {
		return m_toMatch;
	}

	public Instruction getDefault() {
		return m_default;
	}

	public Match[] getMatches() {
		return m_matches;
	}

	public int getChildInstructionCount() {
		// Patterns are not counted as children; for example, 3 matches plus a default give 5
		// children, and without the default they give 4.
		return m_matches.length + (m_default == null? 1 : 2);
	}

	public Instruction getChildInstruction(int index) {
		// With a default, index 0 is the default and the remaining indices are shifted down by
		// one; for example, index 3 becomes 2, which selects m_matches[1].m_handler.
		if (m_default != null) {
			if (index-- == 0) {
				return m_default;
			}
		}
		if (index == 0) {
			return m_toMatch;
		}
		return m_matches[index-1].m_handler;
	}

	public void setChildInstruction(int index, Instruction newKid) {
		// Uses the same index layout as getChildInstruction; a handler is replaced inside its
		// Match object.
		if (m_default != null) {
			if (index-- == 0) {
				m_default = newKid;
				return;
			}
		}
		if (index == 0) {
			m_toMatch = newKid;
			return;
		}
		m_matches[index-1].m_handler = newKid;
	}

	/**
	 * Type check each match, treating its pattern as a destructor
	 * applied to the matched instruction.
	 */
	public Type typeCheck(TypeEnvironment typeEnvironment,
	                      BindingEnvironment bindingEnvironment,
	                      LinkedList unificationStack)
			throws TypeCheckException {
		// The scrutinee is checked first so that its type is available when each pattern is
		// unified against it.
		final Type toMatchType = m_toMatch.typeCheck(typeEnvironment, bindingEnvironment, unificationStack);
		Type agreeingMatchType = null;
		if (m_default != null) {
			// The default is checked in the outer environment, and its type becomes the reference
			// type that every handler must unify with.
			agreeingMatchType =
				m_default.typeCheck(typeEnvironment, bindingEnvironment, unificationStack);
		}
		for (int i = 0; i < m_matches.length; i++) {
			final Match match = m_matches[i];
			final IMatchDestructable d = (IMatchDestructable)match.m_pattern;
			// Each case gets its own child environment, so the bindings a pattern creates are
			// visible only to its own handler.
			BindingEnvironment newBinding = new BindingEnvironment(bindingEnvironment);
			Type matchDataType = d.typeCheckDestruction(typeEnvironment, newBinding);
			// constrain the pattern to the type of the scrutinee
			typeEnvironment.unify(toMatchType, matchDataType, match.m_pattern);
			final Type handlerType = match.m_handler.typeCheck(typeEnvironment,
                     newBinding, unificationStack);
			// With no default, the first handler sets the reference type; with no default and no
			// matches, a null type is cached.
			if (agreeingMatchType == null) {
				agreeingMatchType = handlerType;
			} else {
				typeEnvironment.unify(agreeingMatchType, handlerType, match.m_pattern);
			}
		}
		return setCachedType(agreeingMatchType);
	}

	public Type getType(TypeEnvironment typeEnvironment, BindingEnvironment bindingEnvironment) {
		throw new UnsupportedOperationException("match2 not supported past reduction");
	}

	public String generateCodeBasedOnDataFlow(final DataFlowCodeGenerationHelper helper,
	                                          final CodeGenerationTracker tracker,
	                                          final String targetTupleRef,
	                                          final boolean isOpt) {
		throw new UnsupportedOperationException("match2 not supported past reduction");
	}

	public Instruction cloneWithoutTypeInformation() {
		// Patterns and handlers are deep-cloned, but each new Match has no m_bindings.
		Match cloned[] = new Match[m_matches.length];
		for (int i = 0; i < cloned.length; i++) {
			Match m = m_matches[i];
			cloned[i] = new Match(m.m_pattern.cloneWithoutTypeInformation(),
                            m.m_handler.cloneWithoutTypeInformation());
		}
		return new Match2Instruction(m_toMatch.cloneWithoutTypeInformation(),
                                 cloned,
                                 (m_default == null? null : m_default.cloneWithoutTypeInformation()));
	}

	public Instruction cloneShallow() {
		// Only the array is copied and its Match objects are shared, so replacing a handler
		// through either instance changes both.
		Match cloned[] = m_matches.clone();
		return new Match2Instruction(m_toMatch, cloned, m_default);
	}

	public void generateReducedForm(final ReductionHelper helper,
                                  final Instruction[] where,
                                  final BindingEnvironment benv) {
		// The scrutinee is reduced once, and that single result is passed to every pattern's
		// desugaring.
		Instruction reducedToMatch = helper.reduceToBasicInstruction(where, m_toMatch, benv);
		IMatchDestructable.Generator fallthroughThunk;
		if (m_default != null) {
			// The default is reduced with its own cloned helper and wrapped in a delay, then bound
			// by one let, so its code appears only once however many failure branches use it.
			final ReductionHelper defaultHelper = (ReductionHelper)helper.clone();
			final Object identifier = defaultHelper.generateReducedIdentifier("");
			// bind the delayed default once; each failed match forces it
			final LetInstruction let =
				new LetInstruction(identifier, new DelayInstruction(defaultHelper.reduce(m_default, benv)), null);
			// where[1] holds the head of the let chain and where[2] its tail; the new let is
			// appended as the tail's body, or it starts the chain.
			if (where[2] != null) {
				((LetInstruction)where[2]).setBody(let);
			} else {
				where[1] = let;
			}
			where[2] = let;
			fallthroughThunk =
				new IMatchDestructable.Generator() {
					public Instruction generate() {
						return new ForceInstruction(new IdentifierInstruction(identifier));
					}
				};
		} else {
			// With no default, the final fallthrough generates null.
			fallthroughThunk = new IMatchDestructable.FixedGenerator(null);
		}
		// climb the match list right-to-left, each match falling through
		// to the one after it
		for (int i = m_matches.length - 1; i >= 0; i--) {
			final Match match = m_matches[i];
			final ReductionHelper handlerHelper = (ReductionHelper)helper.clone();
			IMatchDestructable.Generator preexistingFallthrough = fallthroughThunk;
			fallthroughThunk =
				new IMatchDestructable.FixedGenerator(((IMatchDestructable)match.m_pattern).desugarDestruction(reducedToMatch,
                       handlerHelper,
                       new IMatchDestructable.Generator() {
                         public Instruction generate() {
	                         return handlerHelper.reduce(match.m_handler, benv);
	                       }
	                     },
                       preexistingFallthrough,
                       benv));
		}
		where[0] = fallthroughThunk.generate();
		m_bindingEnvironment = null; // indicate reduced-form
	}

	public void generateCode(final BCELCodeGenerationHelper helper,
                           final CodeGenerationTracker tracker,
                           final String targetTupleRef,
                           final InstructionHandle target,
                           final InstructionListBuilder builder) {
		throw new UnsupportedOperationException("match2 not supported past reduction");
	}

	/*
	 * true for the default and each match handler, false for toMatch.
	 */
	public boolean isChildInstructionBody(int index) {
		// With a default, index 0 is a body; after that shift, index 0 is the scrutinee and every
		// higher index is a handler.
		if (m_default != null) {
			if (index-- == 0) {
				return true;
			}
		}
		return index != 0;
	}

  /**
   * returns default & each match expr, but not toMatch which is in non-tail
   */
  public boolean isChildInstructionInTailPosition(int childIndex) {
  	// Tail positions are exactly the body children: the default and the handlers.
  	return isChildInstructionBody(childIndex);
  }

	
  /**
   * the bindings that occur in this child's scope
   * @param childIndex  index of this child
   * @return array of bindings
   */
  public IBinding[] getChildInstructionBindings(int childIndex) {
		throw new UnsupportedOperationException("match2 not supported past reduction");
	}
	
	public void toString(PrettyPrinter pp, int sophistry) {
		// The scrutinee prints one level deeper than the form, and each case's pattern and handler
		// print two levels deeper.
		pp.printFormOpen("match2", sophistry);
		m_toMatch.toString(pp, sophistry+1);
		for (int i = 0; i < m_matches.length; i++) {
			final Match match = m_matches[i];
			pp.printFormOpen("case", sophistry + 1);
			match.m_pattern.toString(pp, sophistry + 2);
			match.m_handler.toString(pp, sophistry + 2);
			pp.printFormClose(sophistry+1);
		}
		if (m_default != null) {
			pp.printFormOpen("otherwise", sophistry + 1);
			m_default.toString(pp, sophistry+2);
			pp.printFormClose(sophistry+1);
		}
		pp.printFormClose(sophistry);	
	}

	public Instruction assignNewNames(Map execBindingMap,
                                    INewNameGenerator nameGenerator) {
  	return super.assignNewNames(execBindingMap, nameGenerator);
  }

	// auxiliary class used to represent each matched pattern
	public static class Match {
		/**
		 * The pattern must implement IMatchDestructable, because typeCheck and generateReducedForm
		 * cast it to that interface.
		 */
		Instruction m_pattern;
		Instruction m_handler;
		IBinding m_bindings[];

		public Match(Instruction pattern, Instruction handler) {
			m_pattern = pattern;
			m_handler = handler;
		}

		public Instruction getPattern() {
			return m_pattern;
		}

		public void setPattern(Instruction pattern) {
			m_pattern = pattern;
		}

		public Instruction getHandler() {
			return m_handler;
		}
	}

}
