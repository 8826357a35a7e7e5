/*
 * Represents a pattern-match expression in the instruction tree. It holds a value to match, an
 * ordered array of clauses and an optional fallback; each clause either compares against a literal
 * or takes an algebraic data value apart into named fields. Type checking unifies every clause's
 * handler and pattern types and then ties the matched expression to the pattern type.
 * Deconstruction clauses resolve their constructor from its name at that point, and the later
 * stages depend on that. After type checking, the same tree can be run directly by evaluate,
 * emitted as JVM bytecode through the BCEL builders, or emitted as Java or C source text through
 * the data-flow helper, each with plain and stream-oriented variants. Serialization writes a 0 or
 * 1 tag before each clause so that read can rebuild the right subclass.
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
import com.ibm.xylem.Logger;
import com.ibm.xylem.PolymorphicADTDesugarer;
import com.ibm.xylem.PrettyPrinter;
import com.ibm.xylem.ReadObjectFileHelper;
import com.ibm.xylem.ReductionHelper;
import com.ibm.xylem.Type;
import com.ibm.xylem.TypeCheckException;
import com.ibm.xylem.TypeEnvironment;
import com.ibm.xylem.WriteObjectFileHelper;
import com.ibm.xylem.codegen.CodeGenerationOptimizationStyle;
import com.ibm.xylem.codegen.CodeGenerationTracker;
import com.ibm.xylem.codegen.ConventionalBasedOptimizationStyle;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.GenerationState;
import com.ibm.xylem.codegen.IStreamInADTOptimizationInstruction;
import com.ibm.xylem.codegen.IStreamOptimizationInstruction;
import com.ibm.xylem.codegen.StreamInADTOptimizationStyle;
import com.ibm.xylem.codegen.StreamInADTOptimizedGenerationState;
import com.ibm.xylem.codegen.StreamOptimizationStyle;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;
import com.ibm.xylem.codegen.bcel.SwitchBuilder;
import com.ibm.xylem.interpreter.AbstractDataObject;
import com.ibm.xylem.interpreter.Debugger;
import com.ibm.xylem.interpreter.Environment;
import com.ibm.xylem.interpreter.IAppendableStream;
import com.ibm.xylem.optimizers.OptimizerUtilities;
import com.ibm.xylem.res.XylemMsg;
import com.ibm.xylem.types.AbstractDataType;
import com.ibm.xylem.types.AbstractDataTypeLambda;
import com.ibm.xylem.types.BooleanType;
import com.ibm.xylem.types.ConstructorDataType;
import com.ibm.xylem.types.NamedType;
import com.ibm.xylem.types.StreamType;
import com.ibm.xylem.types.TypeVariable;
import com.ibm.xylem.utils.XylemError;

import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Defines pattern match instruction
 * 
 */
public class MatchInstruction extends Instruction implements
		IStreamOptimizationInstruction, IStreamInADTOptimizationInstruction,
		ISpecialForm {

	/**
	 * A clause that fires when the matched value equals a literal; it introduces no bindings, so
	 * its handler sees the same environment as the enclosing match.
	 */
	static public final class LiteralMatch extends Match {
		/**
		 * The literal compared against the matched value; the back ends also turn its value into a
		 * switch case label.
		 */
		protected LiteralInstruction m_literal;

		/**
		 * Left empty for read, which fills the literal and the handler from the object file.
		 */
		protected LiteralMatch() {
		}

		public LiteralMatch(LiteralInstruction literal, Instruction handler) {
			m_literal = literal;
			m_handler = handler;
		}

		public String toString() {
			return "(case " + m_literal + " " + m_handler + ")";
		}

		public void setLiteral(LiteralInstruction literal) {
			m_literal = literal;
		}

		/**
		 * The literal's own type; typeCheck unifies it with the other clauses' pattern types and
		 * with the matched expression.
		 */
		@Override
		Type getPatternType() {
			return m_literal.getType();
		}

		/**
		 * Only the handler needs checking here; the caller takes the literal's type through
		 * getPatternType and unifies it separately.
		 */
		@Override
		Type doTypeCheck(TypeEnvironment typeEnvironment,
				BindingEnvironment bindingEnvironment, LinkedList instructionQueue) throws TypeCheckException {
			return m_handler.typeCheck(typeEnvironment, bindingEnvironment,
					instructionQueue);
		}
		
		/**
		 * The literal instance is shared with the source clause and only the handler is
		 * deep-cloned without types.
		 */
		@Override
		Match cloneWithoutTypeInformation() {
			return new LiteralMatch(m_literal, m_handler
					.cloneWithoutTypeInformation());
		}

		/**
		 * Shares both the literal and the handler with the source clause.
		 */
		@Override
		Match cloneShallow() {
			return new LiteralMatch(m_literal, m_handler);
		}

		public LiteralInstruction getLiteral() {
			return m_literal;
		}

		/**
		 * Prints "(case literal handler)" but skips any part that is still null, so a half-built
		 * clause can still be printed.
		 */
		@Override
		void toString(PrettyPrinter printer, int depth) {
			printer.printFormOpen("case", depth);
			if (null != m_literal) {
				m_literal.toString(printer, depth + 1);
			}
			if (null != m_handler) {
				m_handler.toString(printer, depth + 1);
			}
			printer.printFormClose(depth);
		}

		/**
		 * Empty because a literal clause binds no variables and so has no types to assign.
		 */
		@Override
		void doTypeCheckReduced(TypeEnvironment typeEnvironment,
				BindingEnvironment bindingEnvironment, HashMap duplicateTypeVariables) {
		}

		/**
		 * Reads the literal and then the handler, the same order write uses; changing one side
		 * breaks files written by the other.
		 */
		@Override
		public void read(ReadObjectFileHelper helper, BindingEnvironment bindingEnvironment) throws Exception {
			m_literal = new LiteralInstruction();
			m_literal.read(helper, bindingEnvironment);
			m_handler = helper.readInstruction(bindingEnvironment);
		}
		
		@Override
		public void write(WriteObjectFileHelper helper) throws IOException {
			m_literal.write(helper);
			helper.writeInstruction(m_handler);
		}

		@Override
		Binding[] getBindings() {
			return ISpecialForm.NO_BINDINGS;
		}
	}

	/**
	 * A clause that fires when the matched value was built by a given constructor, binding each
	 * constructor field to a pattern variable for the handler.
	 */
	static public final class DeconstructionMatch extends Match {
		/**
		 * Null until doTypeCheck, doTypeCheckReduced or desugarADTLambdas resolves it;
		 * getConstructor, code generation and evaluate all read it and need it set.
		 */
		protected AbstractDataType.Constructor m_constructor;
		/**
		 * The name used to look the constructor up in the module; it is the identity that is
		 * serialized and compared in equals.
		 */
		public String m_constructorName;
		/**
		 * One binding per constructor parameter in declaration order, so index i names field i of
		 * the constructed value.
		 */
		protected Binding[] m_bindings;
		/**
		 * The ADT's named type, set during doTypeCheck; for a polymorphic ADT it is a fresh copy
		 * whose type variables are shared with the field bindings.
		 */
		protected NamedType m_patternType;

		/**
		 * Builds a clause that exposes one field. For a constructor with three parameters and
		 * index 1, the fields are the generated prefix plus 0, 1 and 2, and the handler is an
		 * identifier naming the second one.
		 */
		public DeconstructionMatch(AbstractDataType.Constructor constructor,
				int indexOfFieldToExpose) {
			this(constructor, MatchInstruction.makeFields(OptimizerUtilities
					.generateIntermediateIdentifier(), constructor
					.m_parameters.length), null);
			m_handler = new IdentifierInstruction(m_bindings[indexOfFieldToExpose]
					.getName());
		}

		/**
		 * Same field-exposing clause as above, but by constructor name and an explicit field
		 * count, for use before a Constructor object is at hand.
		 */
		public DeconstructionMatch(String constructorName, int numFields,
				int indexOfFieldToExpose) {
			this(constructorName, MatchInstruction.makeFields(OptimizerUtilities
					.generateIntermediateIdentifier(), numFields), null);
			m_handler = new IdentifierInstruction(m_bindings[indexOfFieldToExpose]
					.getName());
		}

		/**
		 * The constructor stays unresolved here; only the name is kept until type checking.
		 */
		public DeconstructionMatch(String constructorName,
				Object[] fieldNames, Instruction handler) {
			m_constructorName = constructorName;
			m_handler = handler;
			m_bindings = Binding.getBindings(fieldNames);
		}

		/**
		 * Keeps only the constructor's name, so m_constructor is still null after this constructor
		 * and is filled again by type checking.
		 */
		public DeconstructionMatch(AbstractDataType.Constructor constructor,
				Object[] fieldNames, Instruction handler) {
			m_constructorName = constructor.getName();
			m_handler = handler;
			m_bindings = Binding.getBindings(fieldNames);
		}

		/**
		 * Left empty for read, which fills the name, the bindings and the handler.
		 */
		protected DeconstructionMatch() {
		}

		public Binding[] getBindings() {
			return m_bindings;
		}

		public AbstractDataType.Constructor getConstructor() {
			return m_constructor;
		}

		/**
		 * Null before doTypeCheck has run on this clause.
		 */
		@Override
		Type getPatternType() {
			return m_patternType;
		}

		/**
		 * Resolves the constructor, types each field binding from the constructor's parameters,
		 * and checks the handler in a scope where those bindings are visible. The handler's type
		 * is returned.
		 */
		@Override
		Type doTypeCheck(TypeEnvironment typeEnvironment,
				BindingEnvironment bindingEnvironment, LinkedList instructionQueue) throws TypeCheckException {
			m_constructor = typeEnvironment
					.getModule().getConstructor(m_constructorName);
			// The module name is printed before the exception is thrown, so the console shows
			// which module lacked the constructor.
			if (m_constructor == null) {
				System.out.println("Module:"
								+ typeEnvironment.getModule().getName() + ":");
				throw new TypeCheckException(XylemMsg.createXylemMessage(
						"ERR_SYSTEM", "Unknown constructor: "
								+ m_constructorName), m_handler);
			}
			// The pattern must name exactly one variable per field. For example, a two-field
			// constructor matched with three names fails here rather than leaving a binding
			// untyped.
			if (m_constructor.m_parameters.length != m_bindings.length) {
				throw new TypeCheckException(XylemMsg.createXylemMessage(
						"ERR_SYSTEM", "Expected "
								+ m_constructor.m_parameters.length + " but got "
								+ m_bindings.length
								+ " in Deconstruction match " + this), m_handler);
			}
			// A child environment, so the pattern variables are visible only inside this clause's
			// handler and do not leak to sibling clauses.
			BindingEnvironment newBindingEnv = new BindingEnvironment(
					bindingEnvironment);
			m_patternType = m_constructor.getAbstractDataType().getNamedType();
			// For a polymorphic ADT, the named type and every field type are duplicated through
			// one shared map. Each clause therefore gets fresh type variables, and the same
			// variable in the pattern type and in a field type stays linked.
			if (m_constructor.getAbstractDataType() instanceof AbstractDataTypeLambda) {
				HashMap duplicateTypeVariables = new HashMap();
				m_patternType = (NamedType) m_patternType
						.duplicateType(duplicateTypeVariables);
				for (int i = 0; i < m_constructor.m_parameters.length; i++) {
					m_bindings[i]
							.setType(m_constructor.m_parameters[i]
									.getBindingType().duplicateType(
											duplicateTypeVariables));
					newBindingEnv.setVariableBinding(m_bindings[i]);
				}
			} else {
				for (int i = 0; i < m_constructor.m_parameters.length; i++) {
					m_bindings[i]
							.setType(m_constructor.m_parameters[i]
									.getBindingType());
					newBindingEnv.setVariableBinding(m_bindings[i]);
				}
			}
			return m_handler.typeCheck(typeEnvironment, newBindingEnv,
					instructionQueue);
		}

		/**
		 * The reduced-form counterpart of doTypeCheck. It uses the caller's duplication map, which
		 * typeCheckReduced shares across all clauses, and binds the fields straight into the given
		 * environment instead of a child one.
		 */
		@Override
		void doTypeCheckReduced(TypeEnvironment typeEnvironment,
				BindingEnvironment bindingEnvironment, HashMap duplicateTypeVariables) {
			m_constructor = typeEnvironment
					.getModule().getConstructor(m_constructorName);
			if (m_constructor == null) {
				throw new XylemError("ERR_SYSTEM", "Unknown constructor: "
								+ m_constructorName);
			}
			if (m_constructor.m_parameters.length != m_bindings.length) {
				throw new XylemError("ERR_SYSTEM", "Expected "
								+ m_constructor.m_parameters.length + " but got "
								+ m_bindings.length
								+ " in Deconstruction match " + this);
			}
			// The map may be null when the ADT is not polymorphic; only this branch uses it.
			if (m_constructor.getAbstractDataType() instanceof AbstractDataTypeLambda) {
				for (int i = 0; i < m_constructor.m_parameters.length; i++) {
					m_bindings[i]
							.setType(m_constructor.m_parameters[i]
									.getBindingType().duplicateType(
											duplicateTypeVariables));
					bindingEnvironment.setVariableBinding(m_bindings[i]);
				}
			} else {
				for (int i = 0; i < m_constructor.m_parameters.length; i++) {
					m_bindings[i]
							.setType(m_constructor.m_parameters[i]
									.getBindingType());
					bindingEnvironment.setVariableBinding(m_bindings[i]);
				}
			}
		}

		/**
		 * Rebuilds the bindings from their names alone, so the clone carries no field types and no
		 * resolved constructor until it is checked again.
		 */
		@Override
		Match cloneWithoutTypeInformation() {
			Object[] fieldNames = new Object[m_bindings.length];
			for (int i = 0; i < m_bindings.length; i++) {
				fieldNames[i] = m_bindings[i].getName();
			}
			return new DeconstructionMatch(m_constructorName, fieldNames,
					m_handler.cloneWithoutTypeInformation());
		}

		/**
		 * Rebuilds the bindings from their names but shares the handler with the source clause.
		 */
		@Override
		Match cloneShallow() {
			Object[] fieldNames = new Object[m_bindings.length];
			for (int i = 0; i < m_bindings.length; i++) {
				fieldNames[i] = m_bindings[i].getName();
			}
			return new DeconstructionMatch(m_constructorName, fieldNames,
					m_handler);
		}

		/**
		 * Prints the pattern only, e.g. "(Pair a b)"; the handler is left out.
		 */
		public String toString() {
			StringBuffer mfb = new StringBuffer();
			mfb.append("(" + m_constructorName);
			for (int i = 0; i < m_bindings.length; i++) {
				mfb.append(" ");
				mfb.append(m_bindings[i].getName());
			}
			mfb.append(")");
			return mfb.toString();
		}

		/**
		 * Prints the constructor and its field names as a nested form one level deeper than
		 * "case", followed by the handler.
		 */
		@Override
		void toString(PrettyPrinter printer, int depth) {
			printer.printFormOpen("case", depth);
			printer.printFormOpen(m_constructorName, depth + 1);
			for (int i = 0; i < m_bindings.length; i++) {
				printer
						.printIdentifier(m_bindings[i].getName(), depth + 2);
			}
			printer.printFormClose(depth + 1);
			m_handler.toString(printer, depth + 1);
			printer.printFormClose(depth);
		}

		/**
		 * Only names are stored for the bindings; their types come back when the clause is
		 * type-checked again.
		 */
		@Override
		public void read(ReadObjectFileHelper helper, BindingEnvironment bindingEnvironment) throws Exception {
			m_constructorName = helper.readString();
			m_bindings = Binding.getBindings(helper.readBindingNames());
			m_handler = helper.readInstruction(bindingEnvironment);
		}
		
		/**
		 * Writes name, binding names and handler in the order read expects.
		 */
		@Override
		public void write(WriteObjectFileHelper helper) throws IOException {
			helper.writeString(m_constructorName);
			helper.writeBindingNames(m_bindings);
			helper.writeInstruction(m_handler);
		}
	}

	/**
	 * Common base of the two clause kinds. Each kind supplies its pattern type, its type checking,
	 * cloning, printing, serialization and the bindings it introduces.
	 */
	static public abstract class Match {
		abstract Type getPatternType();

		abstract Type doTypeCheck(TypeEnvironment typeEnvironment,
				BindingEnvironment bindingEnvironment, LinkedList instructionQueue) throws TypeCheckException;

		abstract void doTypeCheckReduced(TypeEnvironment typeEnvironment,
				BindingEnvironment bindingEnvironment, HashMap duplicateTypeVariables);

		abstract Match cloneWithoutTypeInformation();

		abstract Match cloneShallow();

		abstract Binding[] getBindings();

		/**
		 * The expression evaluated when the clause fires; the enclosing instruction reaches it
		 * through getChildInstruction and setChildInstruction.
		 */
		Instruction m_handler;
		
		abstract void toString(PrettyPrinter printer, int depth);

		public Instruction getHandler() {
			return m_handler;
		}

		public void setHandler(Instruction handler) {
			m_handler = handler;
		}

		public abstract void read(ReadObjectFileHelper helper, BindingEnvironment bindingEnvironment) throws Exception;
		
		public abstract void write(WriteObjectFileHelper helper) throws IOException;
	}

	/**
	 * The expression whose value is tested; code generation on deconstruction clauses casts it to
	 * IdentifierInstruction.
	 */
	protected Instruction m_toMatch;

	/**
	 * Clauses in the order they are tested. The interpreter stops at the first match, and the code
	 * generators read the clause kind from element 0.
	 */
	protected Match[] m_matches;

	/**
	 * The fallback for values no clause matches; null means there is none.
	 */
	protected Instruction m_default;

	/**
	 * Set when a default exists or when completeness was requested.
	 */
	protected boolean m_assumeComplete;

	public MatchInstruction() {
	}

	/**
	 * Delegates with completeness off, so canAssumeComplete ends up true only if a default is
	 * given.
	 */
	public MatchInstruction(Instruction toMatch, Match[] matches,
			Instruction def) {
		this(toMatch, matches, def, false);
	}

	/**
	 * Copies the list into an array; every element must be a Match or the array store fails.
	 */
	public MatchInstruction(Instruction toMatch, List matches, Instruction def) {
		this(toMatch, (Match[]) matches.toArray(new Match[matches.size()]),
				def);
	}

	public MatchInstruction(Instruction toMatch, List matches, Instruction def,
			boolean assumeComplete) {
		this(toMatch, (Match[]) matches.toArray(new Match[matches.size()]),
				def, assumeComplete);
	}

	/**
	 * Completeness is forced to true whenever a default is present, whatever the flag says.
	 */
	public MatchInstruction(Instruction toMatch, Match[] matches,
			Instruction def, boolean assumeComplete) {
		m_toMatch = toMatch;
		m_matches = matches;
		m_default = def;
		m_assumeComplete = (def != null || assumeComplete);
	}

	/**
	 * Builds a single-clause match that extracts one field by position. No default is set and
	 * completeness stays false.
	 */
	public MatchInstruction(Instruction toMatch, String moduleName, String constructorName,
			int numFields, int indexOfFieldToExpose) {
		m_toMatch = toMatch;
		String base = OptimizerUtilities.generateIntermediateIdentifier();
		m_matches = new Match[1];
		m_matches[0] = new DeconstructionMatch(constructorName,
				makeFields(base, numFields), new IdentifierInstruction(base
						+ indexOfFieldToExpose));
	}

	public MatchInstruction(Instruction toMatch, AbstractDataType.Constructor constructor,
			int indexOfFieldToExpose) {
		this(toMatch, constructor, indexOfFieldToExpose, null);
	}

	/**
	 * Same single-field extraction, starting from a resolved constructor; completeness follows
	 * whether a default is passed.
	 */
	public MatchInstruction(Instruction toMatch, AbstractDataType.Constructor constructor,
			int indexOfFieldToExpose, Instruction defaultExp) {
		m_toMatch = toMatch;
		String base = OptimizerUtilities.generateIntermediateIdentifier();
		m_matches = new Match[1];
		m_matches[0] = new DeconstructionMatch(constructor,
				makeFields(base, constructor.m_parameters.length),
				new IdentifierInstruction(base + indexOfFieldToExpose));
		m_default = defaultExp;
		m_assumeComplete = (defaultExp != null);
	}

	/**
	 * Name-based single-field extraction with an optional default; this constructor leaves the
	 * completeness flag at its initial false.
	 */
	public MatchInstruction(Instruction toMatch, String moduleName, String constructorName,
			int numFields, int indexOfFieldToExpose, Instruction defaultExp) {
		m_toMatch = toMatch;
		String base = OptimizerUtilities.generateIntermediateIdentifier();
		m_matches = new Match[1];
		m_matches[0] = new DeconstructionMatch(constructorName,
				makeFields(base, numFields), new IdentifierInstruction(base
						+ indexOfFieldToExpose));
		m_default = defaultExp;
	}

	/**
	 * Whether the match may be assumed complete; true when a default is
	 * present or completeness was requested at construction.
	 */
	public boolean canAssumeComplete() {
		return m_assumeComplete;
	}

	/**
	 * Reads the default's type when there is one, otherwise the first clause's handler type;
	 * typeCheck has unified all of these.
	 */
	public Type getType(TypeEnvironment typeEnvironment,
			BindingEnvironment bindingEnvironment) {
		return ((m_default != null) ? (m_default.getType(typeEnvironment,
				bindingEnvironment)) : (m_matches[0].getHandler().getType(
				typeEnvironment, bindingEnvironment)));
	}

	/**
	 * Counts the matched expression and one handler per clause, plus one for the default. For
	 * example, two clauses and a default give 4.
	 */
	public int getChildInstructionCount() {
		return ((m_default == null) ? 1 : 2) + m_matches.length;
	}

	/**
	 * Child order is default (only if present), then the matched expression, then each handler.
	 * With a default and two clauses: 0 is default, 1 is the matched expression, 2 and 3 are the
	 * handlers.
	 */
	public Instruction getChildInstruction(int i) {
		if (m_default != null) {
			if (i == 0) {
				return m_default;
			}
			i--;
		}
		switch (i) {
		case 0:
			return m_toMatch;
		default:
			return m_matches[i - 1].getHandler();
		}
	}

	/**
	 * Uses the same index layout as getChildInstruction, so an index read there can be written
	 * back here.
	 */
	public void setChildInstruction(int i, Instruction child) {
		if (m_default != null) {
			if (i == 0) {
				m_default = child;
				return;
			}
			i--;
		}
		switch (i) {
		case 0:
			m_toMatch = child;
			break;
		default:
			m_matches[i - 1].setHandler(child);
			break;
		}
	}

	/**
	 * Rebuilt through the three-argument constructor, so the clone's completeness flag comes from
	 * whether it has a default.
	 */
	public Instruction cloneWithoutTypeInformation() {
		Match[] matches = new Match[m_matches.length];
		for (int i = 0; i < matches.length; i++) {
			matches[i] = m_matches[i].cloneWithoutTypeInformation();
		}
		return new MatchInstruction(m_toMatch
				.cloneWithoutTypeInformation(), matches,
				(m_default == null) ? null : m_default
						.cloneWithoutTypeInformation());
	}

	/**
	 * Clones the clause array but shares the matched expression and the default.
	 */
	public Instruction cloneShallow() {
		Match[] matches = new Match[m_matches.length];
		for (int i = 0; i < matches.length; i++) {
			matches[i] = m_matches[i].cloneShallow();
		}
		return new MatchInstruction(m_toMatch, matches, m_default);
	}

	private static final Logger s_logger = Logger.getInstance(MatchInstruction.class);

	
	/**
	 * Runs the default checks first, then types each clause, ties results and patterns together,
	 * then checks the default and the matched expression.
	 */
	public Type typeCheck(TypeEnvironment typeEnvironment,
			BindingEnvironment bindingEnvironment, LinkedList instructionQueue) throws TypeCheckException {
		super.doDefaultTypeCheck(typeEnvironment, bindingEnvironment, instructionQueue);
		Type patternType = null;
		Type matchType = null;
		TypeVariable retType = new TypeVariable();
		// Each handler's type is unified with one shared type variable, so all clauses must yield
		// the same type. Each pattern type is unified with the first clause's pattern type.
		for (int i = 0; i < m_matches.length; i++) {
			Match match = m_matches[i];
			matchType = match.doTypeCheck(typeEnvironment, bindingEnvironment,
					instructionQueue);
			typeEnvironment.unify(retType, matchType, this);
			if (patternType == null) {
				patternType = match.getPatternType();
			} else {
				typeEnvironment.unify(patternType, match.getPatternType(), this);
			}
		}
		// No clauses means no pattern type to unify the matched expression against, so an empty
		// match is rejected here.
		if (patternType == null) {
			throw new TypeCheckException(XylemMsg.createXylemMessage(
					"ERR_SYSTEM", "match needs at least one clause"), this);
		}
		if (m_default != null) {
			typeEnvironment.unify(retType, m_default.typeCheck(typeEnvironment,
					bindingEnvironment, instructionQueue), this);
		}
		// The matched expression is checked only after the clauses, and its type must unify with
		// the common pattern type.
		typeEnvironment.unify(m_toMatch.typeCheck(typeEnvironment,
				bindingEnvironment, instructionQueue), patternType, this);
		// The cached type is the last clause's handler type, which the unifications above have
		// tied to every clause and the default.
		return setCachedType(matchType);
	}

	/**
	 * Type assignment for the reduced form. When the first clause deconstructs a polymorphic ADT,
	 * one fresh copy of the ADT type is made, and its map is shared by all clauses so their field
	 * types use the same type variables.
	 */
	public void typeCheckReduced(TypeEnvironment typeEnvironment,
			BindingEnvironment bindingEnvironment, LinkedList instructionQueue) {
		HashMap duplicateTypeVariables = null;
		Type typeOfGoodThingToMatch = null;
		if (m_matches[0] instanceof DeconstructionMatch) {
			AbstractDataType adt = typeEnvironment
					.getModule().getConstructor(
							((DeconstructionMatch) m_matches[0]).m_constructorName)
					.getAbstractDataType();
			if (adt instanceof AbstractDataTypeLambda) {
				typeOfGoodThingToMatch = adt.getNamedType().duplicateType(
						duplicateTypeVariables = new HashMap());
			}
		}
		// Null clauses are skipped here.
		for (int i = 0; i < m_matches.length; i++) {
			Match match = m_matches[i];
			if (null != match) {
				match.doTypeCheckReduced(typeEnvironment, bindingEnvironment,
						duplicateTypeVariables);
			}
		}
		// The children are handled by the superclass only after the clause bindings are typed, so
		// handler identifiers can find their types.
		super.typeCheckReduced(typeEnvironment, bindingEnvironment,
				instructionQueue);
		// Ties the matched value's type to the fresh ADT copy; a failed unification is printed and
		// does not stop the pass.
		if (typeOfGoodThingToMatch != null) {
			try {
				typeEnvironment.unify(typeOfGoodThingToMatch, m_toMatch
						.getType(typeEnvironment, bindingEnvironment), this);
			} catch (TypeCheckException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Emits bytecode for the match. A deconstruction over a one-constructor ADT needs no test and
	 * runs its only handler directly. Otherwise the value's constructor is tested through a
	 * SwitchBuilder, and literals are switched on as int values.
	 */
	public void generateCode(BCELCodeGenerationHelper genHelper,
			CodeGenerationTracker tracker, String memberToExtract,
			InstructionHandle instHandle, InstructionListBuilder ilb) {
		BindingEnvironment bindingEnvironment = tracker.m_bindingEnvironment;
		if (m_matches[0] instanceof DeconstructionMatch) {
			AbstractDataType adt = ((DeconstructionMatch) m_matches[0])
					.getConstructor().getAbstractDataType();
			// The matched expression is cast to IdentifierInstruction on the next line to look up
			// its generation state, so this path requires it to be an identifier.
			boolean singleADT = adt.m_constructors.length == 1;
			// Is this a stream or stream in adt?
			GenerationState generationState = tracker.getGenerationState(
					((IdentifierInstruction)m_toMatch).getBinding(bindingEnvironment));
			// With a single constructor any value of the type matches, so only the first clause is
			// emitted and its handler runs in the tracker that holds the deconstructed fields.
			if (singleADT) {
				int localReg = tracker.generateConventionallyIntoRegister(m_toMatch,
						genHelper, ilb);
				DeconstructionMatch match = (DeconstructionMatch) m_matches[0];
				CodeGenerationTracker innerTracker = adt.generateConstructorDeconstructionCode(
						genHelper, localReg, tracker, 
						match.m_bindings, match.m_constructor,
						m_toMatch,
						(generationState instanceof StreamInADTOptimizedGenerationState?
									((StreamInADTOptimizedGenerationState)generationState).getMember():
									null),
						ilb);
				match.m_handler.generateCode(genHelper, innerTracker, null, instHandle, ilb);
			} else {
				// The value is stored in a local register once, so each case can reload it for
				// deconstruction without evaluating the expression again.
				int localReg = tracker.generateConventionallyIntoRegister(m_toMatch,
						genHelper, ilb);
				ilb.appendALoad(localReg);
				// Turns the loaded object into the value the switch tests; each case is keyed by
				// its constructor's index.
				adt.generateConstructorTypeDeconstructionCode(genHelper, ilb);
				SwitchBuilder sb = new SwitchBuilder(ilb, m_matches.length);
				for (int i = 0; i < m_matches.length; i++) {
					DeconstructionMatch match = (DeconstructionMatch) m_matches[i];
					sb.startTest(match.getConstructor().getIndex());
					CodeGenerationTracker innerTracker = adt.generateConstructorDeconstructionCode(
								genHelper, localReg, tracker, 
								match.m_bindings, match.m_constructor,
								m_toMatch,
								(generationState instanceof StreamInADTOptimizedGenerationState?
										((StreamInADTOptimizedGenerationState)generationState).getMember():
										null),
								ilb);
					match.m_handler.generateCode(genHelper, innerTracker, null, instHandle, ilb);
					sb.endTest();
				}
				// The else branch runs the default in its own branch tracker, or throws a runtime
				// error when there is no default.
				sb.startElse();
				if (m_default != null) {
					m_default.generateCode(genHelper, tracker.cloneBranch(), null, instHandle, ilb);
				} else {
					ilb.appendThrowRuntimeSystemError("unexpected match");
				}
				sb.endElse();			
			}
		} else if (m_matches[0] instanceof LiteralMatch) {
			// Literal clauses switch on an int: Integer as is, Character by its code, Short
			// widened, and any other value cast to Boolean with true as 1 and false as 0. For
			// example, 'A' tests 65.
			tracker.generateConventionally(m_toMatch, genHelper, null, ilb);			
			SwitchBuilder sb = new SwitchBuilder(ilb, m_matches.length);
			for (int i = 0; i < m_matches.length; i++) {
				LiteralMatch match = (LiteralMatch) m_matches[i];
				Object o = match.m_literal.getValue();
				sb.startTest(((o instanceof Integer)?
						((Integer) o).intValue():
						((o instanceof Character)?
								(int) ((Character) o).charValue():
								((o instanceof Short)?
										(int) ((Short) o).shortValue():
										((((Boolean) o).booleanValue())?1:0)))));
				// Each handler gets a cloned branch tracker so state recorded in one case does not
				// carry into the next.
				match.m_handler.generateCode(genHelper, tracker.cloneBranch(), null, instHandle, ilb);
				sb.endTest();
			}
			sb.startElse();
			if (m_default != null) {
				m_default.generateCode(genHelper, tracker.cloneBranch(), null, instHandle, ilb);
			} else {
				ilb.appendThrowRuntimeSystemError("unexpected match");
			}
			sb.endElse();			
		}
	}

	/**
	 * Stream-optimized bytecode. It first tries to append straight into a stream that sits inside
	 * an ADT, and otherwise emits the same shapes as generateCode with handlers cast to
	 * IStreamOptimizationInstruction.
	 */
	public void generateCodeWithStreamOptimization(
			BCELCodeGenerationHelper genHelper, InstructionListBuilder ilb,
			int[] streamInformation, CodeGenerationTracker tracker, InstructionHandle instHandle) {
		BindingEnvironment bindingEnvironment = tracker.m_bindingEnvironment;
		if (m_matches[0] instanceof DeconstructionMatch) {
			AbstractDataType adt = ((DeconstructionMatch) m_matches[0])
					.getConstructor().getAbstractDataType();
			boolean singleADT = adt.m_constructors.length == 1;
			// Is this a stream or stream in adt?
			GenerationState generationState = tracker.getGenerationState(
					((IdentifierInstruction)m_toMatch).getBinding(bindingEnvironment));
			// When the match exposes a single field of stream type, the tracker writes into that
			// stream directly and the usual deconstruction is skipped.
			Binding genExtractMember;
			// Stream in ADT optimization applies only when a single match
			// unwraps the stream member.
			if (((genExtractMember = getMemberToExtract(bindingEnvironment)) != null) &&
				(genExtractMember.getBindingType().resolveType(
						genExtractMember.getTypeEnvironment()) instanceof StreamType)) {
				try {
					tracker.generateAddToStreamInADT(m_toMatch, streamInformation, genExtractMember, genHelper, instHandle, ilb);
					return;
				} catch (ClassCastException e) {
					// A ClassCastException from that attempt is logged at debug level with the let
					// value when known, and code generation falls through to ordinary
					// deconstruction.
					String msg = ">> tried to do adt opt but couldn't\n";
					LetInstruction inst = ((IdentifierInstruction)m_toMatch).getBinding(bindingEnvironment).getLet();
					if (inst != null) {
						msg = msg + "value " + inst.getValue().toString();
					}
					msg = msg + this.toString() + "\n";
					s_logger.debug(msg);
				}
			} 
			// The handlers are cast to the stream-optimization interface;
			// supportsCodeGenerationOptimizationInternal checks that they support that style
			// first.
			if (singleADT) {
				int localReg = tracker.generateConventionallyIntoRegister(m_toMatch,
						genHelper, ilb);
				DeconstructionMatch match = (DeconstructionMatch) m_matches[0];
				CodeGenerationTracker innerTracker = adt.generateConstructorDeconstructionCode(
						genHelper, localReg, tracker, 
						match.m_bindings, match.m_constructor,
						m_toMatch,
						(generationState instanceof StreamInADTOptimizedGenerationState?
									((StreamInADTOptimizedGenerationState)generationState).getMember():
									null),
						ilb);
				((IStreamOptimizationInstruction)match.m_handler).
					generateCodeWithStreamOptimization(genHelper, ilb, streamInformation, innerTracker, instHandle);
			} else {
				int localReg = tracker.generateConventionallyIntoRegister(m_toMatch,
						genHelper, ilb);
				ilb.appendALoad(localReg);
				adt.generateConstructorTypeDeconstructionCode(genHelper, ilb);
				SwitchBuilder sb = new SwitchBuilder(ilb, m_matches.length);
				for (int i = 0; i < m_matches.length; i++) {
					DeconstructionMatch match = (DeconstructionMatch) m_matches[i];
					sb.startTest(match.getConstructor().getIndex());
					CodeGenerationTracker innerTracker = adt.generateConstructorDeconstructionCode(
								genHelper, localReg, tracker, 
								match.m_bindings, match.m_constructor,
								m_toMatch,
								(generationState instanceof StreamInADTOptimizedGenerationState?
										((StreamInADTOptimizedGenerationState)generationState).getMember():
										null),
								ilb);
					((IStreamOptimizationInstruction)match.m_handler).
						generateCodeWithStreamOptimization(genHelper, ilb, streamInformation, innerTracker, instHandle);
					sb.endTest();
				}
				sb.startElse();
				if (m_default != null) {
					((IStreamOptimizationInstruction)m_default).generateCodeWithStreamOptimization(genHelper, ilb, streamInformation, tracker.cloneBranch(), instHandle);
				} else {
					ilb.appendThrowRuntimeSystemError("unexpected match");
				}
				sb.endElse();			
			}
		} else if (m_matches[0] instanceof LiteralMatch) {
			tracker.generateConventionally(m_toMatch, genHelper, null, ilb);			
			SwitchBuilder sb = new SwitchBuilder(ilb, m_matches.length);
			for (int i = 0; i < m_matches.length; i++) {
				LiteralMatch match = (LiteralMatch) m_matches[i];
				Object o = match.m_literal.getValue();
				sb.startTest(((o instanceof Integer)?
						((Integer) o).intValue():
						((o instanceof Character)?
								(int) ((Character) o).charValue():
								((o instanceof Short)?
										(int) ((Short) o).shortValue():
										((((Boolean) o).booleanValue())?1:0)))));
				((IStreamOptimizationInstruction)match.m_handler).generateCodeWithStreamOptimization(genHelper, ilb, streamInformation, tracker.cloneBranch(), instHandle);
				sb.endTest();
			}
			sb.startElse();
			if (m_default != null) {
				((IStreamOptimizationInstruction)m_default).generateCodeWithStreamOptimization(genHelper, ilb, streamInformation, tracker.cloneBranch(), instHandle);
			} else {
				ilb.appendThrowRuntimeSystemError("unexpected match");
			}
			sb.endElse();			
		}
	}
	
	/**
	 * Appends each index to the given string. For "v" and 3 it yields "v0", "v1", "v2", the names
	 * the field-exposing constructors then refer to.
	 */
	static Object[] makeFields(String fieldSuffix, int count) {
		Object[] fields = new Object[count];
		for (int i = 0; i < count; i++) {
			fields[i] = fieldSuffix + i;
		}
		return fields;
	}
	
	/**
	 * Emits Java or C source for the match and returns the name of the variable or expression that
	 * holds its result.
	 */
	public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper genHelper,
			CodeGenerationTracker tracker, String completionTarget, boolean useHolder) {
		if (s_logger.isDebugEnabled()) {
			s_logger.debug("MatchInst...genCode..() match=" + this);
		}
		TypeEnvironment typeEnvironment = tracker.m_typeEnvironment;
		BindingEnvironment bindingEnvironment = tracker.m_bindingEnvironment;
		Type representationType =  tracker.resolveType(this);
		if (m_matches[0] instanceof DeconstructionMatch) {
			AbstractDataType adt = ((DeconstructionMatch) m_matches[0])
					.getConstructor().getAbstractDataType();
			boolean singleADT = adt.m_constructors.length == 1;
			// Is this a stream or stream in adt?
			GenerationState generationState = tracker.getGenerationState(
					((IdentifierInstruction)m_toMatch).getBinding(bindingEnvironment));
			// The matched value is generated once into a name that every case and the error
			// message reuse.
			String matchVal = tracker.generateConventionally(m_toMatch, genHelper);
			String targetName = genHelper.generateNewLocalVariableName(completionTarget);
			// Only multi-constructor ADTs need a result holder and a switch; the
			// single-constructor case returns its handler's result name directly.
			if (!singleADT) {
				representationType.appendHolderVariableDeclaration(genHelper, targetName, false, null, tracker);
				String typeQuery = adt.generateConstructorTypeDeconstructionCode(genHelper, matchVal);
				genHelper.append("switch ("+typeQuery+") { // match " + adt.getName() + "\n");
			}
			for (int i = 0; i < m_matches.length; i++) {
				DeconstructionMatch match = (DeconstructionMatch) m_matches[i];
				if (!singleADT) {
					genHelper.append("case "+match.getConstructor().getIndex()+": { // match case "+match.getConstructor().getName()+"\n");
				}
				CodeGenerationTracker innerTracker = adt.generateConstructorDeconstructionCode(
								genHelper, matchVal, tracker, 
								match.m_bindings, match.m_constructor,
								m_toMatch,
								(generationState instanceof StreamInADTOptimizedGenerationState?
										((StreamInADTOptimizedGenerationState)generationState).getMember():
										null));
				String memberName = match.m_handler.generateCodeBasedOnDataFlow(
						genHelper, innerTracker, null, useHolder);
				// A single-constructor ADT has exactly one reachable clause, so the first
				// handler's result is returned and the loop ends there.
				if (singleADT) { //eliminating special case
					return memberName;
				} else {
					representationType.appendHolderVariableAssignment(genHelper, targetName, memberName, 
							false, null, tracker);
				}
				genHelper.append("break;\n}\n");
			}
			// The default branch assigns the fallback's result, or throws a RuntimeException for
			// Java targets and calls longjmp for other targets.
			if (!singleADT) {
				genHelper.append("default: // match " + adt.getName() + "\n");
				if (m_default != null) {
					representationType.appendHolderVariableAssignment(genHelper, targetName,
							m_default.generateCodeBasedOnDataFlow(genHelper, tracker.cloneBranch(), null,
									useHolder), false, null, tracker);
					genHelper.append("break;\n");
				} else if (genHelper.isTargetJava()) {
					genHelper.append("throw new RuntimeException(\"Unexpected case: \"+"+matchVal+");\n");
				} else {
					genHelper.append("longjmp(ErrorJmp, -1);\n");
				}
				genHelper.append("}\n");
			}
			return targetName;
		} else if (m_matches[0] instanceof LiteralMatch) {
			String matchVal = tracker.generateConventionally(m_toMatch, genHelper);
			String targetName = genHelper.generateNewLocalVariableName(completionTarget);
			representationType.appendHolderVariableDeclaration(genHelper, targetName, false
					, null, tracker);
			Type toMatchType = m_toMatch.getType(typeEnvironment, tracker.m_bindingEnvironment).
				resolveType(typeEnvironment);
			// Java does not allow a switch on a boolean, so the value is mapped to 1 or 0. For
			// example, "flag" becomes "switch (flag ? 1 : 0)", and a true literal becomes "case
			// 1".
			String toSwitch = matchVal;
			if ((toMatchType.equals(BooleanType.s_booleanType)))
			{
				toSwitch = matchVal + " ? 1 : 0";
			}
			genHelper.append("switch ("+toSwitch+") { // match " + toMatchType.toString() + "\n");
			for (int i = 0; i < m_matches.length; i++) {
				LiteralMatch match = (LiteralMatch) m_matches[i];
				String caseString = match.m_literal.generateValue(genHelper);
				if ((toMatchType.equals(BooleanType.s_booleanType)))
				{
					boolean b = ((Boolean)match.m_literal.getValue()).booleanValue();
					caseString=  b ? "1" : "0";
				}
				genHelper.append("case "+ caseString + ": { // 1 match " + match.m_literal.toString() + "\n");
				representationType.appendHolderVariableAssignment(genHelper, targetName, 
						match.m_handler.generateCodeBasedOnDataFlow(genHelper, tracker.cloneBranch(), null,
								useHolder), false, null, tracker);
				genHelper.append("break;\n}\n");
			}
			genHelper.append("default: // match " + m_toMatch.getType(typeEnvironment, tracker.m_bindingEnvironment).toString() + "\n");
			if (m_default != null) {
				representationType.appendHolderVariableAssignment(genHelper, targetName,
						m_default.generateCodeBasedOnDataFlow(genHelper, tracker.cloneBranch(), null,
								useHolder), false, null, tracker);
				genHelper.append("break;\n");
			} else if (genHelper.isTargetJava()) {
				genHelper.append("throw new RuntimeException(\"Unexpected case: \"+"+matchVal+");\n");
			} else {
				genHelper.append("longjmp(ErrorJmp, -1);\n");
			}
			genHelper.append("}\n");
			return targetName;
		} else {
			throw new UnsupportedOperationException();
		}
	}
	
	/**
	 * Stream-in-ADT bytecode generation. It has the same structure as generateCode, but passes the
	 * existing stream to the deconstruction and casts every handler and the default to
	 * IStreamInADTOptimizationInstruction.
	 */
	public void generateCode(BCELCodeGenerationHelper genHelper,
			int[] streamInfo, Binding existingStream, 
			CodeGenerationTracker tracker, boolean useHolder,
			InstructionHandle nextInstruction,
			InstructionListBuilder ilb) {
		if (m_matches[0] instanceof DeconstructionMatch) {
			AbstractDataType adt = ((DeconstructionMatch) m_matches[0])
					.getConstructor().getAbstractDataType();
			boolean singleADT = adt.m_constructors.length == 1;
			// A single-constructor ADT is deconstructed without a test, as in generateCode.
			if (singleADT) {
				int localReg = tracker.generateConventionallyIntoRegister(m_toMatch,
						genHelper, ilb);
				DeconstructionMatch match = (DeconstructionMatch) m_matches[0];
				CodeGenerationTracker innerTracker = adt.generateConstructorDeconstructionCode(
						genHelper, localReg, tracker, 
						match.m_bindings, match.m_constructor,
						m_toMatch,
						existingStream,
						ilb);
				((IStreamInADTOptimizationInstruction)match.m_handler).
					generateCode(genHelper, streamInfo, existingStream, innerTracker, useHolder, nextInstruction, ilb);
			} else {
				int localReg = tracker.generateConventionallyIntoRegister(m_toMatch,
						genHelper, ilb);
				ilb.appendALoad(localReg);
				adt.generateConstructorTypeDeconstructionCode(genHelper, ilb);
				SwitchBuilder sb = new SwitchBuilder(ilb, m_matches.length);
				for (int i = 0; i < m_matches.length; i++) {
					DeconstructionMatch match = (DeconstructionMatch) m_matches[i];
					sb.startTest(match.getConstructor().getIndex());
					CodeGenerationTracker innerTracker = adt.generateConstructorDeconstructionCode(
								genHelper, localReg, tracker, 
								match.m_bindings, match.m_constructor,
								m_toMatch,
								existingStream,
								ilb);
					((IStreamInADTOptimizationInstruction)match.m_handler).
					generateCode(genHelper, streamInfo, existingStream, innerTracker, useHolder, nextInstruction, ilb);
					sb.endTest();
				}
				sb.startElse();
				if (m_default != null) {
					((IStreamInADTOptimizationInstruction)m_default).generateCode(genHelper, streamInfo, existingStream, tracker.cloneBranch(), useHolder, nextInstruction, ilb);
				} else {
					ilb.appendThrowRuntimeSystemError("unexpected match");
				}
				sb.endElse();			
			}
		} else if (m_matches[0] instanceof LiteralMatch) {
			// Literal values map to switch tests by the same Integer, Character, Short, Boolean
			// rule as generateCode.
			tracker.generateConventionally(m_toMatch, genHelper, null, ilb);			
			SwitchBuilder sb = new SwitchBuilder(ilb, m_matches.length);
			for (int i = 0; i < m_matches.length; i++) {
				LiteralMatch match = (LiteralMatch) m_matches[i];
				Object o = match.m_literal.getValue();
				sb.startTest(((o instanceof Integer)?
						((Integer) o).intValue():
						((o instanceof Character)?
								(int) ((Character) o).charValue():
								((o instanceof Short)?
										(int) ((Short) o).shortValue():
										((((Boolean) o).booleanValue())?1:0)))));
				((IStreamInADTOptimizationInstruction)match.m_handler).generateCode(genHelper, streamInfo, existingStream, tracker.cloneBranch(), useHolder, nextInstruction, ilb);
				sb.endTest();
			}
			sb.startElse();
			if (m_default != null) {
				((IStreamInADTOptimizationInstruction)m_default).generateCode(genHelper, streamInfo, existingStream, tracker.cloneBranch(), useHolder, nextInstruction, ilb);
			} else {
				ilb.appendThrowRuntimeSystemError("unexpected match");
			}
			sb.endElse();			
		}
	}

	/**
	 * Stream-in-ADT source generation. The result holder is declared before any branch, with the
	 * existing stream and holder flag, and every clause assigns its handler's result into it.
	 */
	public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper genHelper,
			String completionTarget, Binding existingStream, 
			CodeGenerationTracker tracker, boolean useHolder,
			boolean returnIsHolder) {
		TypeEnvironment typeEnvironment = tracker.m_typeEnvironment;
		Type representationType =  tracker.resolveType(this);
		String targetName = genHelper.generateNewLocalVariableName();
		representationType.appendHolderVariableDeclaration(genHelper, targetName, useHolder
				, existingStream, tracker);
		if (m_matches[0] instanceof DeconstructionMatch) {
			AbstractDataType adt = ((DeconstructionMatch) m_matches[0])
					.getConstructor().getAbstractDataType();
			boolean singleADT = adt.m_constructors.length == 1;
			String matchVal = tracker.generateConventionally(m_toMatch, genHelper);
			// For a single-constructor ADT no switch or break is written, and each clause's
			// deconstruction and assignment is emitted in sequence.
			if (!singleADT) {
				String typeQuery = adt.generateConstructorTypeDeconstructionCode(genHelper, matchVal);
				genHelper.append("switch ("+typeQuery+") { // match " + adt.getName() + "\n");
			}
			for (int i = 0; i < m_matches.length; i++) {
				DeconstructionMatch match = (DeconstructionMatch) m_matches[i];
				if (!singleADT) {
					genHelper.append("case "+match.getConstructor().getIndex()+": { // match case "+match.getConstructor().getName()+"\n");
				}
				CodeGenerationTracker innerTracker = adt.generateConstructorDeconstructionCode(
								genHelper, matchVal, tracker, 
								match.m_bindings, match.m_constructor,
								m_toMatch,
								existingStream);
				representationType.appendHolderVariableAssignment(genHelper, targetName, 
						((IStreamInADTOptimizationInstruction)match.m_handler).generateCodeBasedOnDataFlow(
								genHelper, completionTarget, existingStream,
								innerTracker, useHolder, returnIsHolder), useHolder, existingStream, tracker);
				if (!singleADT) {
					genHelper.append("break;\n}\n");
				}
			}
			if (!singleADT) {
				genHelper.append("default: // match " + adt.getName() + "\n");
				if (m_default != null) {
					representationType.appendHolderVariableAssignment(genHelper, targetName,
							((IStreamInADTOptimizationInstruction)m_default).generateCodeBasedOnDataFlow(genHelper, completionTarget, existingStream, tracker.cloneBranch(), useHolder, 
									returnIsHolder), useHolder,
									existingStream, tracker);
				} else if (genHelper.isTargetJava()) {
					genHelper.append("throw new RuntimeException(\"Unexpected case: \"+"+matchVal+");\n");
				} else {
					genHelper.append("longjmp(ErrorJmp, -1);\n");
				}
				genHelper.append("}\n");
			}
		} else if (m_matches[0] instanceof LiteralMatch) {
			// The literal here is switched on as generated, with no boolean-to-int mapping.
			String matchVal = tracker.generateConventionally(m_toMatch, genHelper);
			genHelper.append("switch ("+matchVal+") { // match " + m_toMatch.getType(typeEnvironment, tracker.m_bindingEnvironment).toString() + "\n");
			for (int i = 0; i < m_matches.length; i++) {
				LiteralMatch match = (LiteralMatch) m_matches[i];
				genHelper.append("case "+ match.m_literal.generateValue(genHelper)  + ": { // 2 match " + match.m_literal.toString() + "\n");
				representationType.appendHolderVariableAssignment(genHelper, targetName, 
						((IStreamInADTOptimizationInstruction)match.m_handler).generateCodeBasedOnDataFlow(genHelper, completionTarget, existingStream, tracker.cloneBranch(), useHolder, 
								returnIsHolder), useHolder,
								existingStream, tracker);
				genHelper.append("break;\n}\n");
			}
			genHelper.append("default: // match " + m_toMatch.getType(typeEnvironment, tracker.m_bindingEnvironment).toString() + "\n");
			if (m_default != null) {
				representationType.appendHolderVariableAssignment(genHelper, targetName,
						((IStreamInADTOptimizationInstruction)m_default).generateCodeBasedOnDataFlow(genHelper, completionTarget, existingStream, tracker.cloneBranch(), useHolder, 
								returnIsHolder), useHolder,
								existingStream, tracker);
			} else if (genHelper.isTargetJava()) {
				genHelper.append("throw new RuntimeException(\"Unexpected case: \"+"+matchVal+");\n");
			} else {
				genHelper.append("longjmp(ErrorJmp, -1);\n");
			}
			genHelper.append("}\n");
		}
		return targetName;
	}
	
	/**
	 * Stream-optimized source generation. Handlers write into completionTarget themselves, so no
	 * result holder is declared and nothing is returned.
	 */
	public void generateCodeWithStreamOptimization(
			DataFlowCodeGenerationHelper genHelper, String completionTarget,
			CodeGenerationTracker tracker, boolean useHolder) {
		TypeEnvironment typeEnvironment = tracker.m_typeEnvironment;
		BindingEnvironment bindingEnvironment = tracker.m_bindingEnvironment;
		if (m_matches[0] instanceof DeconstructionMatch) {
			AbstractDataType adt = ((DeconstructionMatch) m_matches[0])
					.getConstructor().getAbstractDataType();
			boolean singleADT = adt.m_constructors.length == 1;
			Binding genExtractMember;
			// Stream in ADT optimization applies only when a single match
			// unwraps the stream member.
			if (((genExtractMember = getMemberToExtract(bindingEnvironment)) != null) &&
				(genExtractMember.getBindingType().resolveType(
						genExtractMember.getTypeEnvironment()) instanceof StreamType)) {
				// The same stream-in-ADT shortcut as the bytecode variant; on a ClassCastException
				// it logs and falls back to plain deconstruction.
				try {
					tracker.generateAddToStreamInADT(m_toMatch, completionTarget, genExtractMember, genHelper, useHolder);
					return;
				} catch (ClassCastException e) {
					String msg = ">> tried to do adt opt but couldn't\n";
					LetInstruction inst = ((IdentifierInstruction)m_toMatch).getBinding(bindingEnvironment).getLet();
					if (inst != null) {
						msg = msg + "value " + inst.getValue().toString();
					}
					msg = msg + this.toString() + "\n";
					s_logger.debug(msg);
				}
			} 
			String matchVal = tracker.generateConventionally(m_toMatch, genHelper);
			if (!singleADT) {
					String typeQuery = adt.generateConstructorTypeDeconstructionCode(genHelper, matchVal);
				genHelper.append("switch ("+typeQuery+") { // match " + adt.getName() + "\n");
			}
			for (int i = 0; i < m_matches.length; i++) {
				DeconstructionMatch match = (DeconstructionMatch) m_matches[i];
				if (!singleADT) {
					genHelper.append("case "+match.getConstructor().getIndex()+": { // match case "+match.getConstructor().getName()+"\n");
				}
				// Passes no stream member, unlike the plain generator, which forwards the
				// generation state's member.
				CodeGenerationTracker innerTracker = adt.generateConstructorDeconstructionCode(
								genHelper, matchVal, tracker, 
								match.m_bindings, match.m_constructor,
								m_toMatch,
								null);
				((IStreamOptimizationInstruction)match.m_handler).generateCodeWithStreamOptimization(
						genHelper, completionTarget, innerTracker, useHolder);
				if (!singleADT) {
					genHelper.append("break;\n}\n");			
				}
			}
			if (!singleADT) {
				genHelper.append("default: // match " + adt.getName() + "\n");
				if (m_default != null) {
					((IStreamOptimizationInstruction)(m_default)).generateCodeWithStreamOptimization(genHelper, completionTarget, tracker.cloneBranch(), useHolder);
				} else if (genHelper.isTargetJava()) {
					genHelper.append("throw new RuntimeException(\"Unexpected case: \"+"+matchVal+");\n");
				} else {
					genHelper.append("longjmp(ErrorJmp, -1);\n");
				}
				genHelper.append("}\n");
			}
		} else if (m_matches[0] instanceof LiteralMatch) {
			String matchVal = tracker.generateConventionally(m_toMatch, genHelper);
			genHelper.append("switch ("+matchVal+") { // match " + m_toMatch.getType(typeEnvironment, tracker.m_bindingEnvironment).toString() + "\n");
			for (int i = 0; i < m_matches.length; i++) {
				LiteralMatch match = (LiteralMatch) m_matches[i];
				genHelper.append("case "+ match.m_literal.generateValue(genHelper)  + ": { // 3 match " + match.m_literal.toString() + "\n");
				((IStreamOptimizationInstruction)match.m_handler).generateCodeWithStreamOptimization(genHelper, completionTarget, tracker.cloneBranch(), useHolder);
				genHelper.append("break;\n}\n");
			}
			genHelper.append("default: // match " + m_toMatch.getType(typeEnvironment, tracker.m_bindingEnvironment).toString() + "\n");
			if (m_default != null) {
				((IStreamOptimizationInstruction)m_default).generateCodeWithStreamOptimization(genHelper, completionTarget, tracker.cloneBranch(), useHolder);
			} else if (genHelper.isTargetJava()) {
				genHelper.append("throw new RuntimeException(\"Unexpected case: \"+"+matchVal+");\n");
			} else {
				genHelper.append("longjmp(ErrorJmp, -1);\n");
			}
			genHelper.append("}\n");
		}
	}

	// Bindings introduced by deconstruction patterns are not free.
	public void accumulateNonLiteralFreeBindings(Set s, BindingEnvironment bindingEnv) {
		// The superclass gathers the free bindings of all children; the pattern variables are then
		// removed because this match binds them.
		super.accumulateNonLiteralFreeBindings(s, bindingEnv);
		for (int i = 0; i < m_matches.length; i++) {
			Match match = m_matches[i];
			if (match instanceof DeconstructionMatch) {
				DeconstructionMatch dMatch = (DeconstructionMatch)match;
				for (int j = 0; j < dMatch.getBindings().length; j++) {
					s.remove(dMatch.getBindings()[j]);
				}
			}
		}
	}
	
	// Bindings introduced by deconstruction patterns are not free.
	public void accumulateFreeBindings(Set s, BindingEnvironment bindingEnv) {
		// Same as above, for all free bindings rather than only the non-literal ones.
		super.accumulateFreeBindings(s, bindingEnv);
		for (int i = 0; i < m_matches.length; i++) {
			Match match = m_matches[i];
			if (match instanceof DeconstructionMatch) {
				DeconstructionMatch dMatch = (DeconstructionMatch)match;
				for (int j = 0; j < dMatch.getBindings().length; j++) {
					s.remove(dMatch.getBindings()[j]);
				}
			}
		}
	}

	/**
	 * Reduces the matched expression and each branch in place, then stores this instruction as the
	 * result in nRef[0].
	 */
	public void generateReducedForm(ReductionHelper helper,
			Instruction[] nRef, BindingEnvironment bindingEnvironment) {
		m_toMatch = helper.reduceToBasicInstruction(nRef, m_toMatch, bindingEnvironment);
		int numBranches = m_matches.length;
		for (int i = 0; i < numBranches; i++) {
			Match oPattern = m_matches[i];
			// Each branch gets its own clone of the helper, so substitutions made while reducing
			// one handler do not affect the others or the default.
			ReductionHelper duplicator = (ReductionHelper) helper.clone();
			if (oPattern instanceof DeconstructionMatch) {
				DeconstructionMatch dPattern = (DeconstructionMatch) oPattern;
				int numBindings = dPattern.m_bindings.length;
				// The pattern bindings are upgraded in the branch's helper and registered in the
				// environment before the handler is reduced, so references to them resolve.
				for (int j = 0; j < numBindings; j++) {
					duplicator.upgradeBinding(dPattern.m_bindings[j]);
					bindingEnvironment.setVariableBinding(dPattern.m_bindings[j]);
				}
				dPattern.m_handler = duplicator.reduce(dPattern.m_handler,
						bindingEnvironment);
			} else {
				LiteralMatch lPattern = (LiteralMatch) oPattern;
				lPattern.m_handler = duplicator.reduce(lPattern.m_handler,
						bindingEnvironment);
			}
		}
		ReductionHelper duplicator = (ReductionHelper) helper.clone();
		if (m_default != null) {
			m_default = duplicator.reduce(m_default, bindingEnvironment);
		}
		// Clears the cached binding environment after the handlers have been rewritten.
		m_bindingEnvironment = null;
		nRef[0] = this;
	}
	
		
	/**
	 * Says whether a code-generation style can handle this match. The stream style accepts at once
	 * when the stream-in-ADT shortcut applies; otherwise, and for the other styles, every handler
	 * and the default must support it.
	 */
	protected boolean supportsCodeGenerationOptimizationInternal(
			CodeGenerationOptimizationStyle optimizationStyle,
			TypeEnvironment typeEnvironment, BindingEnvironment bindingEnvironment) {
		if (optimizationStyle instanceof StreamOptimizationStyle) { 
			Binding genExtractMember;
			// Stream in ADT optimization applies only when a single match
			// unwraps the stream member.
			if (((genExtractMember = getMemberToExtract(bindingEnvironment)) != null) &&
				(genExtractMember.getBindingType().resolveType(
						genExtractMember.getTypeEnvironment()) instanceof StreamType)) {
				return true;
			}
			for (int i = 0; i < m_matches.length; i++) {
				if (!(m_matches[i].getHandler().supportsCodeGenerationOptimization(
						optimizationStyle, typeEnvironment, 
						bindingEnvironment))) {
					return false;
				}
			}
			return (m_default == null? true :
				(m_default.supportsCodeGenerationOptimization(
						optimizationStyle, typeEnvironment, 
						bindingEnvironment)));
		} else if (optimizationStyle instanceof StreamInADTOptimizationStyle
				|| optimizationStyle instanceof ConventionalBasedOptimizationStyle) { 
			// The stream-in-ADT and conventional styles skip the shortcut check and depend only on
			// the children.
			for (int i = 0; i < m_matches.length; i++) {
				if (!(m_matches[i].getHandler().supportsCodeGenerationOptimization(
						optimizationStyle, typeEnvironment, 
						bindingEnvironment))) {
					return false;
				}
			}
			return (m_default == null? true :
				(m_default.supportsCodeGenerationOptimization(
						optimizationStyle, typeEnvironment, 
						bindingEnvironment)));	
		} else
			return super.supportsCodeGenerationOptimizationInternal(optimizationStyle,
				typeEnvironment, bindingEnvironment);
	}
	
	/**
	 * Returns the constructor's parameter for the one field this match exposes, or null. It
	 * requires a single clause over a one-constructor ADT whose handler is just an identifier
	 * bound to one of the pattern variables.
	 */
	public Binding getMemberToExtract(BindingEnvironment bindingEnvironment) {
		if (m_matches.length != 1) {
			return null;
		}
		if (m_matches[0] instanceof DeconstructionMatch) {
			DeconstructionMatch deMatch = (DeconstructionMatch)m_matches[0];
			// Needs the constructor resolved by type checking; calling it before then raises an
			// error.
			if (deMatch.m_constructor == null) {
				throw new XylemError("ERR_SYSTEM", "!" + this);
			}
			if (deMatch.m_constructor.getAbstractDataType().m_constructors.length != 1) {
				return null;
			}
			if (deMatch.m_handler instanceof IdentifierInstruction) {
				IdentifierInstruction iInst = (IdentifierInstruction)deMatch.m_handler;
				IBinding b = iInst.getBinding(bindingEnvironment);
				// Compared by identity, so the handler must resolve to the very binding object of
				// the pattern. The result is the constructor's declared parameter at that
				// position, not the pattern variable.
				for (int i = 0; i < deMatch.m_bindings.length; i++) {
					if (deMatch.m_bindings[i] == b) {
						return deMatch.m_constructor.m_parameters[i];
					}
				}
			} else {
				return null;
			}
		}
		return null;
	}
	
	/**
	 * Compares clause count, kinds, constructor names, field counts and literals position by
	 * position before deferring to the superclass for the rest.
	 */
	public boolean equals(Object o) {
		if (!(o instanceof MatchInstruction)) {
			return false;
		}
		MatchInstruction match = (MatchInstruction) o;
		if (m_matches.length != match.m_matches.length) {
			return false;
		}
		for (int i = 0; i < m_matches.length; i++) {
			if (m_matches[i] instanceof DeconstructionMatch) {
				DeconstructionMatch mine = (DeconstructionMatch) m_matches[i];
				if (!(match.m_matches[i] instanceof DeconstructionMatch)) {
					return false;
				}
				DeconstructionMatch theirs = (DeconstructionMatch) match.m_matches[i];
				if (mine.m_bindings.length != theirs.m_bindings.length) {
					return false;
				}
				if (!mine.m_constructorName.equals(theirs.m_constructorName)) {
					return false;
				}
				// A lone clause that only returns one field, with no defaults and equal matched
				// expressions, is decided here by field position alone. For example, (P a b) -> b
				// equals (P x y) -> y, since both expose position 1, even though the names differ.
				if ((i == 0) && (m_matches.length == 1)
						&& (mine.m_handler instanceof IdentifierInstruction)
						&& (theirs.m_handler instanceof IdentifierInstruction)) {
					if (m_default == null && match.m_default == null
							&& m_toMatch.equals(match.m_toMatch)) {
						// A single-case match that only extracts one member of
						// the ADT; both are equal when they extract the same
						// field position.
						IdentifierInstruction mInst = (IdentifierInstruction) mine.m_handler;
						IdentifierInstruction thierInst = (IdentifierInstruction) theirs.m_handler;
						for (int j = 0; j < mine.m_bindings.length; j++) {
							if (mine.m_bindings[j].getName().equals(mInst.getVariable())
									&& theirs.m_bindings[j].getName()
											.equals(thierInst.getVariable())) {
								return true;
							}
						}
						return false;
					}
				}
			} else if (m_matches[i] instanceof LiteralMatch) {
				LiteralMatch mine = (LiteralMatch) m_matches[i];
				if (!(match.m_matches[i] instanceof LiteralMatch)) {
					return false;
				}
				LiteralMatch theirs = (LiteralMatch) match.m_matches[i];
				if (!mine.m_literal.equals(theirs.m_literal)) {
					return false;
				}
			}
		}
		// Any other case, including a single clause whose handler is not an identifier, falls
		// through to the superclass comparison.
		return super.equals(o);
	}

	/**
	 * True only when every handler and the default can be generated without an object; the cast
	 * requires each to implement the stream-in-ADT interface.
	 */
	public boolean canGenerateObjectless(TypeEnvironment typeEnvironment) {
		for (int i = 0; i < m_matches.length; i++) {
			if (!(((IStreamInADTOptimizationInstruction)
					(m_matches[i].getHandler())).canGenerateObjectless(typeEnvironment))) {
				return false;
			}
		}
		return (m_default == null? true :
					((IStreamInADTOptimizationInstruction)m_default).canGenerateObjectless(typeEnvironment));
	}

	public Instruction getToMatch() {
		return m_toMatch;
	}

	public void setToMatch(Instruction toMatch) {
		m_toMatch = toMatch;
	}

	public Match[] getMatches() {
		return m_matches;
	}

	public void setMatches(Match[] matches) {
		m_matches = matches;
	}

	public Instruction getDefault() {
		return m_default;
	}

	public void setDefault(Instruction def) {
		m_default = def;
	}

	/**
	 * Interprets the match and writes its output to dst, trying clauses in array order; the first
	 * match runs its handler and returns.
	 */
	public void evaluate(IAppendableStream dst, Environment env, Function currentFunction,
			IDebuggerInterceptor interceptor) {
		if (null != interceptor) {
			interceptor.enter(this, env, currentFunction);
		}
		// The matched expression is evaluated once, before any clause is tried.
		Object toMatch = m_toMatch.evaluate(env, currentFunction, interceptor, false);
		for (int i = 0; i < m_matches.length; i++) {
			Match m = m_matches[i];
			if (m instanceof MatchInstruction.LiteralMatch) {
				LiteralMatch lm = (LiteralMatch) m;
				Object literal = lm.m_literal.evaluate(env,
						currentFunction, interceptor, false);
				// Uses Object.equals, so boxed values of different classes never match. For
				// example, Integer 1 does not equal Short 1.
				if (literal.equals(toMatch)) {
					lm.m_handler.evaluate(dst, env, currentFunction,
							interceptor);
					Debugger.leave(interceptor, this, env,
							currentFunction, null);
					return;
				}
			} else if (m instanceof MatchInstruction.DeconstructionMatch) {
				DeconstructionMatch dm = (DeconstructionMatch) m;
				// A deconstruction clause requires the value to be an AbstractDataObject, and it
				// matches by the identity of the constructor object.
				AbstractDataObject ado = (AbstractDataObject) toMatch;
				if (dm.m_constructor == ado.getConstructor()) {
					// Binds each field value to its pattern variable, keeps what each bind call
					// returns, and restores those values afterwards. Outer variables with the same
					// binding therefore get their earlier values back.
					Object[] savedState = new Object[dm.m_constructor
							.m_parameters.length];
					Object[] values = ado.getValues();
					for (int j = 0; j < savedState.length; j++) {
						savedState[j] = env.bind(
								dm.m_bindings[j], values[j]);
					}
					try {
						dm.m_handler.evaluate(dst, env,
								currentFunction, interceptor);
					} catch (FunctionCallInstruction.TailCallEvent event) {
						// A tail call leaves through an exception, so the bindings are restored
						// before it is rethrown.
						for (int j = 0; j < savedState.length; j++) {
							env.bind(dm.m_bindings[j], savedState[j]);
						}
						throw event;
					}
					for (int j = 0; j < savedState.length; j++) {
						env.bind(dm.m_bindings[j], savedState[j]);
					}
					Debugger.leave(interceptor, this, env,
							currentFunction, null);
					return;
				}
			}
		}
		// No clause matched and there is no default, so evaluation fails with a runtime exception.
		if (m_default == null) {
			throw new RuntimeException();
		}
		m_default.evaluate(dst, env, currentFunction, interceptor);
		Debugger.leave(interceptor, this, env,
				currentFunction, null);
	}

	/**
	 * Value-returning counterpart of the stream evaluate. The handler's result passes through
	 * Debugger.leave, and only the deconstruction handler and the default receive the
	 * mayBeDeallocated flag.
	 */
	public Object evaluate(Environment env, Function currentFunction,
			IDebuggerInterceptor interceptor, boolean mayBeDeallocated) {
		if (null != interceptor) {
			interceptor.enter(this, env, currentFunction);
		}
		Object toMatch = m_toMatch.evaluate(env, currentFunction, interceptor, false);
		for (int i = 0; i < m_matches.length; i++) {
			Match m = m_matches[i];
			if (m instanceof MatchInstruction.LiteralMatch) {
				LiteralMatch lm = (LiteralMatch) m;
				Object literal = lm.m_literal.evaluate(env,
						currentFunction, interceptor, false);
				if (literal.equals(toMatch)) {
					return Debugger.leave(interceptor, this, env,
							currentFunction, lm.m_handler.evaluate(env,
								currentFunction, interceptor, false));
				}
			} else if (m instanceof MatchInstruction.DeconstructionMatch) {
				DeconstructionMatch dm = (DeconstructionMatch) m;
				AbstractDataObject ado = (AbstractDataObject) toMatch;
				if (dm.m_constructor == ado.getConstructor()) {
					Object[] savedState = new Object[dm.m_constructor
							.m_parameters.length];
					Object[] values = ado.getValues();
					for (int j = 0; j < savedState.length; j++) {
						savedState[j] = env.bind(
								dm.m_bindings[j], values[j]);
					}
					// The handler's result is kept in ret, so the bindings can be restored before
					// it is returned.
					Object ret = null;
					try {
						ret = dm.m_handler.evaluate(env,
								currentFunction, interceptor,
								mayBeDeallocated);
					} catch (FunctionCallInstruction.TailCallEvent event) {
						for (int j = 0; j < savedState.length; j++) {
							env.bind(dm.m_bindings[j], savedState[j]);
						}
						throw event;
					}
					for (int j = 0; j < savedState.length; j++) {
						env.bind(dm.m_bindings[j], savedState[j]);
					}
					return Debugger.leave(interceptor, this, env,
							currentFunction, ret);
				}
			}
		}
		if (m_default == null) {
			throw new RuntimeException();
		}
		return Debugger.leave(interceptor, this, env,
				currentFunction, m_default.evaluate(env, currentFunction, interceptor, mayBeDeallocated));

	}

	/**
	 * Prints the matched expression, then each non-null clause, then the default wrapped in an
	 * "otherwise" form.
	 */
	public void toString(PrettyPrinter printer, int depth) {
		printer.printFormOpen("match", depth);
		m_toMatch.toString(printer, depth + 1);
		for (int i = 0; i < m_matches.length; i++) {
			Match m = m_matches[i];
			if (null != m) {
				m.toString(printer, depth + 1);
			}
		}
		if (m_default != null) {
			printer.printFormOpen("otherwise", depth + 1);
			m_default.toString(printer, depth + 2);
			printer.printFormClose(depth + 1);
		}
		printer.printFormClose(depth);
	}

	/**
	 * Returns a renamed copy. Each pattern variable gets a fresh name and is recorded in leaf2Exp,
	 * so references in the handler are rewritten to it.
	 */
	public Instruction assignNewNames(Map leaf2Exp,
			INewNameGenerator nameGen) {
		Match[] matches = new Match[m_matches.length];
		for (int i = 0; i < m_matches.length; i++) {
			// The clause is shallow-cloned first, so renaming applies to the new clause's
			// bindings.
			Match m = (matches[i] = m_matches[i].cloneShallow());
			if (m instanceof DeconstructionMatch) {
				DeconstructionMatch dm = (DeconstructionMatch) m;
				// Each mapping is added before the handler is renamed; the order matters because
				// the handler's rewrite reads these entries.
				for (int j = 0; j < dm.m_bindings.length; j++) {
					Object name = nameGen.getNewName();
					leaf2Exp.put(dm.m_bindings[j].getName(), new IdentifierInstruction(name));
					dm.m_bindings[j].setName(name);
				}
			}
			m.m_handler = m.m_handler.assignNewNames(leaf2Exp, nameGen);
		}
		// The matched expression and the default are renamed with the same map after all clauses.
		Instruction ret = new MatchInstruction(m_toMatch.assignNewNames(leaf2Exp,
				nameGen),
				matches, (m_default == null) ? (null) : (m_default.assignNewNames(
						leaf2Exp, nameGen)));
		return ret;
	}

	/**
	 * Returns the matched identifier when the match only takes the first field of a
	 * one-constructor, two-field ADT, for example (P a b) -> a; otherwise null.
	 */
	public IdentifierInstruction doSpecialADTExtraction(
			TypeEnvironment typeEnvironment,
			BindingEnvironment bindingEnv) {
		if (!(m_toMatch instanceof IdentifierInstruction)) {
			return null;
		}
		IdentifierInstruction toMatch = (IdentifierInstruction) m_toMatch;
		// Tests the cached type, so the matched expression must already be type-checked.
		if (!(m_toMatch.getCachedType() instanceof NamedType)) {
			return null;
		}
		// The resolved ADT is cast to ConstructorDataType, so this path expects that kind of type.
		ConstructorDataType ad = (ConstructorDataType) ((NamedType) m_toMatch.getType(typeEnvironment,
				bindingEnv)).resolveNameToADT(typeEnvironment);
		if (1 != ad.m_constructors.length) {
			return null;
		}
		if (2 != ad.m_constructors[0].m_parameters.length) {
			return null;
		}
		if (1 != m_matches.length) {
			return null;
		}
		if (!(m_matches[0] instanceof DeconstructionMatch)) {
			return null;
		}
		DeconstructionMatch match = (DeconstructionMatch) m_matches[0];
		if (!(match.m_handler instanceof IdentifierInstruction)) {
			return null;
		}
		// Only the first field qualifies; a handler naming the second field returns null.
		if (!match.m_bindings[0].getName().equals(((IdentifierInstruction) match.m_handler).getVariable())) {
			return null;
		}
		return toMatch;
	}

	/**
	 * Layout: matched expression, has-default flag, default if present, clause count, then for
	 * each clause a tag (0 literal, 1 deconstruction) followed by its own data.
	 */
	public void write(WriteObjectFileHelper helper) throws IOException {
		helper.writeInstruction(m_toMatch);
		helper.writeBoolean(m_default != null);
		if (m_default != null) {
			helper.writeInstruction(m_default);
		}
		int l = m_matches.length;
		helper.writeInt(l);
		for (int i = 0; i < l; i++) {
			helper.writeInt((m_matches[i] instanceof LiteralMatch)?0:1);
			m_matches[i].write(helper);			
		}
	}
	
	/**
	 * Mirrors write field for field; a tag other than 0 or 1 throws.
	 */
	public void read(ReadObjectFileHelper helper, BindingEnvironment bindingEnvironment) throws Exception {
		m_toMatch = helper.readInstruction(bindingEnvironment);
		boolean hasDefault = helper.readBoolean();
		if (hasDefault) {
			m_default = helper.readInstruction(bindingEnvironment);
		}
		int numMatches = helper.readInt();
		m_matches = new Match[numMatches];
		for (int i = 0; i < numMatches; i++) {
			int matchType = helper.readInt();
			// The tag chooses the empty subclass, which then reads its own data.
			switch (matchType) {
			case 0: 
				m_matches[i] = new LiteralMatch();
				break;
			case 1:
				m_matches[i] = new DeconstructionMatch();
				break;
			default:
				throw new UnsupportedOperationException();
			}
			m_matches[i].read(helper, bindingEnvironment);
		}
	}
	
	/**
	 * True for the default and the handlers, false for the matched expression, which
	 * getChildInstructionBindings maps to null.
	 */
	public boolean isChildInstructionBody(int i) {
		return getChildInstructionBindings(i) != null;
	}
	
	/**
	 * The default and every handler are in tail position; the matched expression is not.
	 */
	public boolean isChildInstructionInTailPosition(int i) {
		return getChildInstructionBindings(i) != null;
	}

	/**
	 * Indices follow getChildInstruction. With a default, index 0 becomes -1 and gets no bindings,
	 * index 1 is the matched expression with null, and index 2 onward are the clauses' pattern
	 * bindings.
	 */
	public IBinding[] getChildInstructionBindings(int i) {
		if (m_default != null) {
			i--;
		}
		switch (i) {
		case 0: return null;
		case -1: return NO_BINDINGS;
		default:
			return m_matches[i-1].getBindings();
		}
	}

	/**
	 * Sorts clauses by their literal values in natural order. Every clause must be a LiteralMatch
	 * with values comparable to each other, and the order set here is the test order afterwards.
	 */
	public void sortMatches() {
		Arrays.sort(m_matches, new Comparator() {
			public int compare(Object arg0, Object arg1) {
				LiteralMatch lm0 = (LiteralMatch) arg0;
				LiteralMatch lm1 = (LiteralMatch) arg1;
				Comparable cm0 = (Comparable) lm0.getLiteral().getValue();
				Comparable cm1 = (Comparable) lm1.getLiteral().getValue();
				return cm0.compareTo(cm1);
			}
		});
	}

	/**
	 * Replaces a polymorphic ADT with its instance for the matched value's type parameters, points
	 * each clause at the matching constructor, then converts every field type through the
	 * desugarer.
	 */
	public void desugarADTLambdas(TypeEnvironment typeEnvironment,
			BindingEnvironment bindingEnvironment, PolymorphicADTDesugarer desugarer) {
		if (this.m_matches[0] instanceof
				DeconstructionMatch) {
			AbstractDataType adt = ((DeconstructionMatch) m_matches[0])
					.m_constructor.getAbstractDataType();
			if (adt instanceof AbstractDataTypeLambda) {
				AbstractDataTypeLambda adtLambda = (AbstractDataTypeLambda) adt;
				// The type of m_toMatch carries the type parameters needed to
				// instantiate the ADT lambda.
				NamedType matchedValue = (NamedType)m_toMatch.getType(typeEnvironment, bindingEnvironment).resolveType(typeEnvironment);
				// With no type parameters the named type resolves to its ADT directly; otherwise
				// the ADT lambda is applied to those parameters.
				if (matchedValue.getTypeParameters() == null) {
					//there are no type parameters
					adt = matchedValue.resolveNameToADT(typeEnvironment);
				} else {
					adt = adtLambda.applyADT(
							typeEnvironment.getModule(), matchedValue.getTypeParameters());
				}
				for (int j = 0; j < m_matches.length; j++) {
					DeconstructionMatch dMatch = (DeconstructionMatch)m_matches[j];
					// The constructor is looked up by its index, which is assumed to be the same
					// in the generic and the instantiated ADT; the name is refreshed to match.
					dMatch.m_constructor = adt.m_constructors[dMatch.m_constructor.getIndex()];
					dMatch.m_constructorName = dMatch.m_constructor.getName();
				}
			}
			// Runs for any deconstruction match, polymorphic or not, and casts every clause as a
			// deconstruction.
			for (int j = 0; j < m_matches.length; j++) {
				DeconstructionMatch dMatch = (DeconstructionMatch)m_matches[j];
				for (int i = 0; i < dMatch.m_bindings.length; i++) {
					dMatch.m_bindings[i].setType(desugarer.convertType(dMatch.m_bindings[i].getBindingType()));
				}
			}
		}
	}

	/**
	 * Returns the index of the exposed field, or -1. Applies when one clause names the constructor
	 * that shares the ADT's name, the ADT has at most two constructors, and any other constructor
	 * takes no fields.
	 */
	public int getExtractedField() {
		if (!(m_matches[0] instanceof DeconstructionMatch)) {
			return -1;
		}
		DeconstructionMatch dm = (DeconstructionMatch) m_matches[0];
		if (m_matches.length != 1) {
			return -1;
		}
		if (!(dm.getHandler() instanceof IdentifierInstruction)) {
			return -1;
		}
		AbstractDataType.Constructor constructor = dm.getConstructor();
		if (!(constructor.getName().equals(constructor.getAbstractDataType().getName()))) {
			return -1;
		}
		AbstractDataType ad = constructor.getAbstractDataType();
		if (ad.m_constructors.length > 2) {
			return -1;
		}
		if (ad.m_constructors.length > 1) {
			// With two constructors, (index + 1) % 2 selects the other one. For example, index 1
			// checks constructor 0, which must have no parameters.
			if (constructor.getAbstractDataType().m_constructors[(constructor.getIndex() + 1) % 2].m_parameters.length != 0) {
				return -1;
			}
		}
		Object goodThingToMatch = ((IdentifierInstruction) m_matches[0].getHandler()).getVariable();
		Binding[] bindings = m_matches[0].getBindings();
		// Matched by name here, unlike getMemberToExtract, which compares binding objects.
		for (int i =0; i < bindings.length; i++) {
			if (bindings[i].getName().equals(goodThingToMatch)) {
				return i;
			}
		}
		return -1;
	}
}
