/*
 * Runs a numbered state machine over the elements of a collection, a stream unless a collection
 * type is given, and appends each transition's output stream to a single result stream. Clauses
 * (Match subclasses) hold a state number, a pattern, and child instructions for the next state and
 * the output. The optional else default handles any element that no clause matches and leaves the
 * state unchanged. The same meaning is built four times: in typeCheck, in the interpreter's
 * evaluate, in Java source from generateCodeBasedOnDataFlow, and in bytecode from generateCode,
 * with printing and serialization beside them. The children are numbered streams, init, then a
 * next-state and output pair for each clause, then the default. getChildInstructionBindings gives
 * each body its visible variables, and reduction, free-variable counting and type checking all use
 * it.
 */
package com.ibm.xylem.instructions;

import org.apache.bcel.generic.BranchInstruction;
import org.apache.bcel.generic.IF_ICMPNE;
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
import com.ibm.xylem.interpreter.AbstractDataObject;
import com.ibm.xylem.interpreter.CharArrayWriterStream;
import com.ibm.xylem.interpreter.Debugger;
import com.ibm.xylem.interpreter.Environment;
import com.ibm.xylem.interpreter.IAppendableStream;
import com.ibm.xylem.interpreter.IStream;
import com.ibm.xylem.interpreter.ListStream;
import com.ibm.xylem.res.XylemMsg;
import com.ibm.xylem.types.AbstractDataType;
import com.ibm.xylem.types.AbstractDataTypeLambda;
import com.ibm.xylem.types.CharType;
import com.ibm.xylem.types.ICollectionType;
import com.ibm.xylem.types.IntType;
import com.ibm.xylem.types.StreamType;
import com.ibm.xylem.types.TypeVariable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

/**
 * A finite-state transducer over a stream:
 * (automaton streams init result-type (state n pattern next-state output)... (else input state default)).
 * The state is a number that starts as init. For each element of the stream, the first
 * (state n ...) clause for the current state whose pattern matches the element gives the next
 * state and an output stream (of the result type, a stream), which is appended to the result;
 * when none matches, the else clause gives the output, with input and state bound to the element
 * and the state, and the state stays. A pattern is a literal, a variable (matching anything) or a
 * constructor whose arguments are variables, literals or streams of literals. automaton-c and
 * automaton-ic name a variable that holds the index of the element in the clauses;
 * automaton-i marks an automaton whose transitions are tail calls (tailCalls). A streams type
 * (@ type) gives the collection type of the stream.
 */
public class AutomatonInstruction extends Instruction implements ISpecialForm
{
    /**
     * A constructor argument of a pattern: a variable, a literal, or a stream of literals.
     */
    public static class BindingOrLiteral
    {
        /**
         * Each constructor sets exactly one of the three fields. A variable always gets a new
         * Binding object of its own.
         */
        public BindingOrLiteral(Object name)
        {
            m_binding = new Binding(name);
        }

        public BindingOrLiteral(LiteralInstruction literal)
        {
            m_literal = literal;
        }

        public BindingOrLiteral(LiteralInstruction[] literals)
        {
            m_literals = literals;
        }

        /**
         * Only variables get a new Binding; literals are shared. As a result, a copied pattern can
         * be typed without changing the types set on the original's bindings.
         */
        BindingOrLiteral copy()
        {
            if (m_binding != null)
                return new BindingOrLiteral(m_binding.getName());
            if (m_literal != null)
                return new BindingOrLiteral(m_literal);
            return new BindingOrLiteral(m_literals);
        }

        void print(PrettyPrinter printer, int level)
        {
            // The checks run in the order variable, literal, literal stream, and a literal stream
            // prints as a stream-e form.
            if (m_binding != null)
                printer.printIdentifier(m_binding.getName(), level);
            else if (m_literal != null)
                m_literal.toString(printer, level);
            else {
                printer.printFormOpen("stream-e", level);
                for (int i = 0; i < m_literals.length; i++)
                    m_literals[i].toString(printer, level + 1);
                printer.printFormClose(level);
            }
        }

        /**
         * Only one of these three fields is non-null. Copying, printing, matching and code
         * generation all test them in the order binding, literal, literal array.
         */
        public Binding m_binding;
        public LiteralInstruction m_literal;
        public LiteralInstruction[] m_literals;
    }

    /**
     * A clause (state n pattern next-state output).
     */
    public static abstract class Match
    {
        /**
         * The clause applies only while the current state equals state. outputState must yield an
         * int, and output must yield a stream of the result type.
         */
        protected Match(int state, Instruction outputState, Instruction output)
        {
            m_state = state;
            m_outputState = outputState;
            m_output = output;
        }

        /** The variables the pattern binds. */
        abstract Binding[] getBindings();

        /** Type-checks the pattern against the input type, typing its variables. */
        abstract void typeCheckPattern(TypeEnvironment env, Type inputType, Instruction owner) throws TypeCheckException;

        /** Whether the pattern matches; if so, its variables are bound in the environment. */
        abstract boolean matches(Object input, Environment env);

        /** Prints the pattern. */
        abstract void printPattern(PrettyPrinter printer, int level);

        /** A copy with fresh variables of the same names and the given clause parts. */
        abstract Match copy(Instruction outputState, Instruction output);

        /**
         * Clause state numbers are compared with the running state by plain int equality.
         */
        public int m_state;
        public Instruction m_outputState;
        public Instruction m_output;
    }

    /**
     * A clause whose pattern is a literal.
     */
    public static class LiteralMatch extends Match
    {
        public LiteralMatch(int state, LiteralInstruction literal, Instruction outputState, Instruction output)
        {
            super(state, outputState, output);
            m_literal = literal;
        }

        Binding[] getBindings()
        {
            return NO_BINDINGS;
        }

        void typeCheckPattern(TypeEnvironment env, Type inputType, Instruction owner) throws TypeCheckException
        {
            // A literal pattern forces the element type to equal the literal's type.
            env.unify(inputType, m_literal.getType(), owner);
        }

        boolean matches(Object input, Environment env)
        {
            Object value = m_literal.getValue();
            // Literals are compared by value with null treated as equal to null, so a boxed 3
            // matches any input equal to 3, not only the same object.
            return value == null ? input == null : value.equals(input);
        }

        void printPattern(PrettyPrinter printer, int level)
        {
            m_literal.toString(printer, level);
        }

        Match copy(Instruction outputState, Instruction output)
        {
            return new LiteralMatch(m_state, m_literal, outputState, output);
        }

        public LiteralInstruction m_literal;
    }

    /**
     * A clause whose pattern is a variable: it matches any element and binds it.
     */
    public static class LiteralWildcardMatch extends Match
    {
        public LiteralWildcardMatch(int state, Object name, Instruction outputState, Instruction output)
        {
            super(state, outputState, output);
            m_binding = new Binding(name);
        }

        Binding[] getBindings()
        {
            return new Binding[] {m_binding};
        }

        void typeCheckPattern(TypeEnvironment env, Type inputType, Instruction owner)
        {
            // The variable takes the element type directly, so a wildcard adds no constraint on
            // the input.
            m_binding.setType(inputType);
            m_binding.setTypeEnvironment(env);
        }

        boolean matches(Object input, Environment env)
        {
            // The variable is bound before returning, so both bodies of the clause can read the
            // element.
            env.bind(m_binding, input);
            return true;
        }

        void printPattern(PrettyPrinter printer, int level)
        {
            printer.printIdentifier(m_binding.getName(), level);
        }

        Match copy(Instruction outputState, Instruction output)
        {
            return new LiteralWildcardMatch(m_state, m_binding.getName(), outputState, output);
        }

        public Binding m_binding;
    }

    /**
     * A clause whose pattern is a constructor with variables, literals or streams of literals as
     * arguments.
     */
    public static class DeconstructionMatch extends Match
    {
        public DeconstructionMatch(int state, String constructorName, BindingOrLiteral[] components, Instruction outputState, Instruction output)
        {
            super(state, outputState, output);
            m_constructorName = constructorName;
            m_components = components;
        }

        public AbstractDataType.Constructor getConstructor()
        {
            return m_constructor;
        }

        Binding[] getBindings()
        {
            // The variables are returned in component order; literal and literal-stream components
            // contribute nothing.
            ArrayList list = new ArrayList();
            for (int i = 0; i < m_components.length; i++)
                if (m_components[i].m_binding != null)
                    list.add(m_components[i].m_binding);
            return (Binding[]) list.toArray(new Binding[list.size()]);
        }

        void typeCheckPattern(TypeEnvironment env, Type inputType, Instruction owner) throws TypeCheckException
        {
            // The constructor is looked up by name only at type checking, so m_constructor stays
            // null until then, and both code generators depend on it being set.
            m_constructor = env.getModule().getConstructor(m_constructorName);
            if (m_constructor == null)
                throw new TypeCheckException(XylemMsg.createXylemMessage("ERR_SYSTEM", "Unknown constructor: " + m_constructorName), owner);
            // The component count must equal the constructor's parameter count; for example, a
            // two-parameter constructor written with three components is rejected.
            if (m_constructor.m_parameters.length != m_components.length)
                throw new TypeCheckException(XylemMsg.createXylemMessage("ERR_SYSTEM", "Expected " + m_constructor.m_parameters.length
                        + " but got " + m_components.length + " in constructor pattern " + m_constructorName), owner);
            HashMap fresh = new HashMap();
            boolean generic = m_constructor.getAbstractDataType() instanceof AbstractDataTypeLambda;
            Type patternType = m_constructor.getAbstractDataType().getNamedType();
            // For a generic data type, the named type and every parameter type are duplicated
            // through one shared map. Their type variables are therefore renamed consistently
            // within this pattern, yet stay independent of other clauses.
            if (generic)
                patternType = patternType.duplicateType(fresh);
            // Matching the element type with the constructor's type makes every clause of the
            // automaton agree on what the stream holds.
            env.unify(inputType, patternType, owner);
            for (int i = 0; i < m_components.length; i++) {
                Type t = m_constructor.m_parameters[i].getBindingType();
                if (generic)
                    t = t.duplicateType(fresh);
                BindingOrLiteral c = m_components[i];
                if (c.m_binding != null) {
                    c.m_binding.setType(t);
                    c.m_binding.setTypeEnvironment(env);
                } else if (c.m_literal != null) {
                    env.unify(t, c.m_literal.getType(), owner);
                } else {
                    TypeVariable element = new TypeVariable();
                    env.unify(t, new StreamType(element), owner);
                    for (int k = 0; k < c.m_literals.length; k++)
                        env.unify(element, c.m_literals[k].getType(), owner);
                }
            }
        }

        boolean matches(Object input, Environment env)
        {
            // A value that is not an abstract data object, or that comes from another constructor,
            // simply fails the clause, and later clauses are then tried.
            if (!(input instanceof AbstractDataObject))
                return false;
            AbstractDataObject value = (AbstractDataObject) input;
            if (!value.getConstructor().getName().equals(m_constructorName))
                return false;
            Object[] values = value.getValues();
            // Every literal test runs before any variable is bound, so a failed match binds
            // nothing in the environment.
            for (int i = 0; i < m_components.length; i++) {
                BindingOrLiteral c = m_components[i];
                if (c.m_literal != null && !LiteralMatchTest.same(c.m_literal.getValue(), values[i]))
                    return false;
                if (c.m_literals != null) {
                    IStream s = (IStream) values[i];
                    // The lengths must be equal; for example, a stream-e of two literals never
                    // matches a field holding three elements, even if the first two agree.
                    if (s.size() != c.m_literals.length)
                        return false;
                    for (int k = 0; k < c.m_literals.length; k++)
                        if (!LiteralMatchTest.same(c.m_literals[k].getValue(), s.get(k)))
                            return false;
                }
            }
            for (int i = 0; i < m_components.length; i++)
                if (m_components[i].m_binding != null)
                    env.bind(m_components[i].m_binding, values[i]);
            return true;
        }

        void printPattern(PrettyPrinter printer, int level)
        {
            printer.printFormOpen(m_constructorName, level);
            for (int i = 0; i < m_components.length; i++)
                m_components[i].print(printer, level + 1);
            printer.printFormClose(level);
        }

        Match copy(Instruction outputState, Instruction output)
        {
            // Every component gets a new copy, so the copied clause owns its own variable objects.
            BindingOrLiteral[] components = new BindingOrLiteral[m_components.length];
            for (int i = 0; i < components.length; i++)
                components[i] = m_components[i].copy();
            return new DeconstructionMatch(m_state, m_constructorName, components, outputState, output);
        }

        public String m_constructorName;
        public BindingOrLiteral[] m_components;
        /**
         * The constructor is resolved from m_constructorName by typeCheckPattern.
         */
        protected AbstractDataType.Constructor m_constructor;
    }

    private static final class LiteralMatchTest
    {
        static boolean same(Object a, Object b)
        {
            // This uses the same null-safe equality as LiteralMatch.matches, so literals inside
            // constructors compare in the same way as whole-element literals.
            return a == null ? b == null : a.equals(b);
        }
    }

    public AutomatonInstruction()
    {
    }

    public AutomatonInstruction(Instruction streams, Instruction init, Match[] matches, Instruction defaultInstruction, Type resultType,
                                Object inputName, Object stateName, Object indexName, boolean tailCalls)
    {
        m_streams = streams;
        m_init = init;
        m_matches = matches;
        m_default = defaultInstruction;
        m_resultType = resultType;
        // A null name means the automaton has no such variable. The input variable stays untyped
        // until typeCheck gives it the element type, while the state and index variables are ints
        // from the start.
        m_inputBinding = inputName == null ? null : new Binding(inputName, this);
        m_stateBinding = stateName == null ? null : new Binding(stateName, IntType.s_intType, this);
        m_indexBinding = indexName == null ? null : new Binding(indexName, IntType.s_intType, this);
        m_tailCalls = tailCalls;
    }

    public AutomatonInstruction(Instruction streams, Instruction init, Match[] matches, Instruction defaultInstruction, Type resultType,
                                Object inputName, Object stateName, Object indexName, boolean tailCalls, ICollectionType streamsType)
    {
        this(streams, init, matches, defaultInstruction, resultType, inputName, stateName, indexName, tailCalls);
        // An explicit collection type replaces the stream default that typeCheck would otherwise
        // supply.
        m_collectionType = streamsType;
    }

    // ---- children: streams, init, then next state and output of each clause, then the default

    public int getChildInstructionCount()
    {
        // For example, three clauses and a default give 2 + 3 * 2 + 1 = 9 children.
        return 2 + 2 * m_matches.length + (m_default == null ? 0 : 1);
    }

    public Instruction getChildInstruction(int index)
    {
        if (index == 0)
            return m_streams;
        if (index == 1)
            return m_init;
        // The clause part is found from k; for example, index 5 gives k = 3, which is the output
        // (odd) of clause 1 (3 / 2). Any index past the pairs refers to the default.
        int k = index - 2;
        if (k < 2 * m_matches.length)
            return k % 2 == 0 ? m_matches[k / 2].m_outputState : m_matches[k / 2].m_output;
        return m_default;
    }

    public void setChildInstruction(int index, Instruction instruction)
    {
        if (index == 0)
            m_streams = instruction;
        else if (index == 1)
            m_init = instruction;
        else if (index - 2 < 2 * m_matches.length) {
            int k = index - 2;
            if (k % 2 == 0)
                m_matches[k / 2].m_outputState = instruction;
            else
                m_matches[k / 2].m_output = instruction;
        } else
            m_default = instruction;
    }

    public boolean isChildInstructionBody(int index)
    {
        // Every child after streams and init is evaluated once for each element inside the loop.
        return index >= 2;
    }

    public IBinding[] getChildInstructionBindings(int index)
    {
        // Streams and init see none of the automaton's variables. The next-state and output
        // children of a clause share that clause's pattern variables, the default sees the input
        // and state variables, and every body also sees the index variable when it is present.
        if (index < 2)
            return NO_BINDINGS;
        ArrayList list = new ArrayList();
        if (index - 2 < 2 * m_matches.length) {
            Binding[] b = m_matches[(index - 2) / 2].getBindings();
            for (int i = 0; i < b.length; i++)
                list.add(b[i]);
        } else {
            if (m_inputBinding != null)
                list.add(m_inputBinding);
            if (m_stateBinding != null)
                list.add(m_stateBinding);
        }
        if (m_indexBinding != null)
            list.add(m_indexBinding);
        return (IBinding[]) list.toArray(new IBinding[list.size()]);
    }

    public boolean isChildInstructionInTailPosition(int index)
    {
        // Every body's value is appended to the result or used as the next state rather than
        // returned, so no child is in tail position.
        return false;
    }

    private BindingEnvironment environmentFor(int child, BindingEnvironment outer)
    {
        // The result is a new environment layered on outer and holding the child's variables, so
        // typing a body cannot register names in the caller's environment.
        BindingEnvironment env = new BindingEnvironment(outer);
        IBinding[] bindings = getChildInstructionBindings(child);
        for (int i = 0; i < bindings.length; i++)
            env.setVariableBinding(bindings[i]);
        return env;
    }

    private void removeOwnBindings(Set set)
    {
        // The variables bound by the automaton are removed after the default accumulation, so they
        // are not reported as free in the enclosing code.
        for (int c = 2; c < getChildInstructionCount(); c++) {
            IBinding[] bindings = getChildInstructionBindings(c);
            for (int i = 0; i < bindings.length; i++)
                set.remove(bindings[i]);
        }
    }

    public void accumulateFreeBindings(Set set, BindingEnvironment bindingEnvironment)
    {
        super.accumulateFreeBindings(set, bindingEnvironment);
        removeOwnBindings(set);
    }

    public void accumulateNonLiteralFreeBindings(Set set, BindingEnvironment bindingEnvironment)
    {
        super.accumulateNonLiteralFreeBindings(set, bindingEnvironment);
        removeOwnBindings(set);
    }

    // ---- types

    private Type inputType()
    {
        // This needs m_collectionType to be set; typeCheck sets a default before the first call.
        return m_collectionType.getElementType();
    }

    public Type typeCheck(TypeEnvironment env, BindingEnvironment bindings, LinkedList stack) throws TypeCheckException
    {
        doDefaultTypeCheck(env, bindings, stack);
        // With no (@ type), the input defaults to a stream of a fresh element type.
        if (m_collectionType == null)
            m_collectionType = new StreamType(new TypeVariable());
        env.unify((Type) m_collectionType, m_streams.typeCheck(env, bindings, stack), this);
        // The initial state must be an int, like every next-state expression.
        env.unify(m_init.typeCheck(env, bindings, stack), IntType.s_intType, this);
        if (m_resultType == null)
            m_resultType = new StreamType(new TypeVariable());
        // Whether or not a result type was given, it must be a stream, because outputs are
        // appended element by element.
        env.unify(m_resultType, new StreamType(new TypeVariable()), this);
        if (m_inputBinding != null) {
            m_inputBinding.setType(inputType());
            m_inputBinding.setTypeEnvironment(env);
        }
        for (int i = 0; i < m_matches.length; i++) {
            Match m = m_matches[i];
            // The pattern is typed before the bodies so that the pattern variables already have
            // types when the bodies refer to them.
            m.typeCheckPattern(env, inputType(), this);
            // The environment is built for the next-state child (2 + 2i), and the output child (2
            // + 2i + 1) has the same variables, so one environment serves both.
            BindingEnvironment inner = environmentFor(2 + 2 * i, bindings);
            env.unify(m.m_outputState.typeCheck(env, inner, stack), IntType.s_intType, this);
            env.unify(m.m_output.typeCheck(env, inner, stack), m_resultType, this);
        }
        if (m_default != null)
            env.unify(m_default.typeCheck(env, environmentFor(2 + 2 * m_matches.length, bindings), stack), m_resultType, this);
        return setCachedType(m_resultType);
    }

    /**
     * The bindings of all clauses, for reduced code (whose bindings have unique names and live
     * in the function's environment).
     */
    private ArrayList ownBindings()
    {
        // The index variable appears in the list of every body, so the contains check keeps only
        // one entry for it.
        ArrayList list = new ArrayList();
        for (int c = 2; c < getChildInstructionCount(); c++) {
            IBinding[] bindings = getChildInstructionBindings(c);
            for (int i = 0; i < bindings.length; i++)
                if (!list.contains(bindings[i]))
                    list.add(bindings[i]);
        }
        return list;
    }

    public void generateReducedForm(ReductionHelper helper, Instruction[] location, BindingEnvironment bindings)
    {
        // Streams and init are reduced in the outer context, because they run once and see none of
        // the automaton's variables.
        m_streams = helper.reduceToBasicInstruction(location, m_streams, bindings);
        m_init = helper.reduceToBasicInstruction(location, m_init, bindings);
        // the clauses are reduced with a copy of the helper, so the renamed bindings stay inside
        ReductionHelper inner = (ReductionHelper) helper.clone();
        // The automaton's variables are upgraded only in the cloned helper and then registered in
        // the shared environment, so the clause bodies are reduced with them in scope.
        ArrayList own = ownBindings();
        for (int i = 0; i < own.size(); i++) {
            inner.upgradeBinding((IBinding) own.get(i));
            bindings.setVariableBinding((IBinding) own.get(i));
        }
        for (int c = 2; c < getChildInstructionCount(); c++)
            setChildInstruction(c, inner.reduce(getChildInstruction(c), bindings));
        // The environment is cleared here and recorded again by typeCheckReduced.
        m_bindingEnvironment = null;
        // The automaton itself stays in place as its reduced form; only its children were
        // replaced.
        location[0] = this;
    }

    public void typeCheckReduced(TypeEnvironment env, BindingEnvironment bindings, LinkedList stack)
    {
        m_bindingEnvironment = bindings;
        m_streams.typeCheckReduced(env, bindings, stack);
        m_init.typeCheckReduced(env, bindings, stack);
        ArrayList own = ownBindings();
        // In reduced form the variables go straight into the given environment instead of a nested
        // one, so every body sees all of them.
        for (int i = 0; i < own.size(); i++)
            bindings.setVariableBinding((IBinding) own.get(i));
        for (int c = 2; c < getChildInstructionCount(); c++)
            getChildInstruction(c).typeCheckReduced(env, bindings, stack);
    }

    public Type getType(TypeEnvironment env, BindingEnvironment bindings)
    {
        // The result type is returned as stored, whatever env and bindings are passed in.
        return m_resultType;
    }

    public int getTypeParameterCount()
    {
        // Type parameter 0 is the result type and 1 is the collection type; setTypeParameter
        // follows the same numbering.
        return 2;
    }

    public Type getTypeParameter(int index)
    {
        return index == 0 ? m_resultType : (Type) m_collectionType;
    }

    public void setTypeParameter(int index, Type type)
    {
        if (index == 0)
            m_resultType = type;
        else
            m_collectionType = (ICollectionType) type;
    }

    // ---- copies

    private AutomatonInstruction copy(Instruction streams, Instruction init, Instruction[] clauseParts, Instruction defaultInstruction)
    {
        // clauseParts interleaves the bodies: entry 2i is clause i's next state and 2i + 1 is its
        // output. Every clause gets new Match and Binding objects, while the result and collection
        // types are shared.
        Match[] matches = new Match[m_matches.length];
        for (int i = 0; i < matches.length; i++)
            matches[i] = m_matches[i].copy(clauseParts[2 * i], clauseParts[2 * i + 1]);
        return new AutomatonInstruction(streams, init, matches, defaultInstruction, m_resultType,
                                        m_inputBinding == null ? null : m_inputBinding.getName(),
                                        m_stateBinding == null ? null : m_stateBinding.getName(),
                                        m_indexBinding == null ? null : m_indexBinding.getName(),
                                        m_tailCalls, m_collectionType);
    }

    public Instruction cloneWithoutTypeInformation()
    {
        Instruction[] parts = new Instruction[2 * m_matches.length];
        for (int i = 0; i < m_matches.length; i++) {
            parts[2 * i] = m_matches[i].m_outputState.cloneWithoutTypeInformation();
            parts[2 * i + 1] = m_matches[i].m_output.cloneWithoutTypeInformation();
        }
        AutomatonInstruction copy = copy(m_streams.cloneWithoutTypeInformation(), m_init.cloneWithoutTypeInformation(), parts,
                                         m_default == null ? null : m_default.cloneWithoutTypeInformation());
        // A stream type that is not fully specified is dropped, so typing the copy again starts
        // from the stream default. A fully specified or non-stream collection type is kept.
        copy.m_collectionType = m_collectionType instanceof StreamType && !((Type) m_collectionType).isFullySpecified() ? null : m_collectionType;
        return copy;
    }

    public Instruction cloneShallow()
    {
        Instruction[] parts = new Instruction[2 * m_matches.length];
        for (int i = 0; i < m_matches.length; i++) {
            parts[2 * i] = m_matches[i].m_outputState;
            parts[2 * i + 1] = m_matches[i].m_output;
        }
        // The child instructions are shared with this node, but the clauses and all variables are
        // new objects.
        return copy(m_streams, m_init, parts, m_default);
    }

    /**
     * The variables get fresh names: each clause's pattern variables, the input, state and
     * index variables.
     */
    public Instruction assignNewNames(Map renaming, INewNameGenerator generator)
    {
        AutomatonInstruction copy = (AutomatonInstruction) cloneShallow();
        copy.m_streams = m_streams.assignNewNames(renaming, generator);
        copy.m_init = m_init.assignNewNames(renaming, generator);
        // The index is renamed before any body is processed, so references to it in clause bodies
        // and the default map to the new name.
        if (copy.m_indexBinding != null)
            rename(copy.m_indexBinding, renaming, generator);
        for (int i = 0; i < copy.m_matches.length; i++) {
            Binding[] b = copy.m_matches[i].getBindings();
            // A clause's pattern variables are renamed before its bodies are renamed, which lets
            // both bodies pick up the new names.
            for (int k = 0; k < b.length; k++)
                rename(b[k], renaming, generator);
            copy.m_matches[i].m_outputState = copy.m_matches[i].m_outputState.assignNewNames(renaming, generator);
            copy.m_matches[i].m_output = copy.m_matches[i].m_output.assignNewNames(renaming, generator);
        }
        // The input and state variables are renamed after the clauses but before the default,
        // which is the only body that can see them.
        if (copy.m_inputBinding != null)
            rename(copy.m_inputBinding, renaming, generator);
        if (copy.m_stateBinding != null)
            rename(copy.m_stateBinding, renaming, generator);
        if (copy.m_default != null)
            copy.m_default = copy.m_default.assignNewNames(renaming, generator);
        return copy;
    }

    private static void rename(Binding binding, Map renaming, INewNameGenerator generator)
    {
        // The old name is mapped to an identifier for the new name, and then the binding itself is
        // renamed. The binding belongs to the copy, so this node keeps its names.
        Object name = generator.getNewName();
        renaming.put(binding.getName(), new IdentifierInstruction(name));
        binding.setName(name);
    }

    // ---- interpretation

    public Object evaluate(Environment env, Function function, IDebuggerInterceptor debugger, boolean last)
    {
        if (debugger != null)
            debugger.enter(this, env, function);
        // Streams and init are evaluated once, before the loop; the initial state must evaluate to
        // an Integer.
        IStream source = (IStream) m_streams.evaluate(env, function, debugger, false);
        int state = ((Integer) m_init.evaluate(env, function, debugger, false)).intValue();
        // A char-stream result is collected in a CharArrayWriterStream and any other result in a
        // ListStream, based on the type that typeCheck cached.
        IAppendableStream output = CharType.s_charType.getStreamType().equals(getCachedType()) ? (IAppendableStream) new CharArrayWriterStream()
                                                                                                : new ListStream();
        int index = 0;
        // The index counts elements from 0 and goes up by one after each element, whether or not a
        // clause matched.
        for (Iterator i = source.iterator(); i.hasNext(); index++) {
            Object input = i.next();
            if (m_indexBinding != null)
                env.bind(m_indexBinding, Integer.valueOf(index));
            Match match = null;
            // Clauses are tried in declaration order and the first match wins. The state test
            // short-circuits, so the pattern of a clause for another state is never tried and
            // binds nothing.
            for (int k = 0; k < m_matches.length && match == null; k++)
                if (m_matches[k].m_state == state && m_matches[k].matches(input, env))
                    match = m_matches[k];
            if (match != null) {
                // The output is evaluated and appended before the next state is computed, and both
                // see the pattern variables and the old state. For example, in state 0, clause
                // (state 0 'a' 1 out) on element 'a' appends out and then sets the state to 1.
                append(output, match.m_output.evaluate(env, function, debugger, false));
                state = ((Integer) match.m_outputState.evaluate(env, function, debugger, false)).intValue();
            } else if (m_default != null) {
                // The default binds the input and state only when they are named, and the state
                // stays as it was for the next element.
                if (m_inputBinding != null)
                    env.bind(m_inputBinding, input);
                if (m_stateBinding != null)
                    env.bind(m_stateBinding, Integer.valueOf(state));
                append(output, m_default.evaluate(env, function, debugger, false));
            } else {
                // Without a clause match or a default, evaluation stops with an error naming the
                // state and the element.
                throw Debugger.terminate(debugger, this, env, function, "no transition from state " + state + " for " + input);
            }
        }
        return Debugger.leave(debugger, this, env, function, output);
    }

    private static void append(IAppendableStream output, Object stream)
    {
        // Each element of the clause's output stream is copied into the result, so the result is a
        // concatenation of the outputs.
        for (Iterator i = ((IStream) stream).iterator(); i.hasNext();)
            output.append(i.next());
    }

    // ---- code generation

    public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper helper, CodeGenerationTracker tracker, String prefix, boolean dataflowRequired)
    {
        // Free variables are generated before the loop, so the clause bodies can refer to them.
        tracker.generateFreeBindings(this, helper);
        StreamType resultType = (StreamType) tracker.resolveType(this);
        String stream = helper.generateNewLocalVariableName(prefix);
        StreamType.generateCreateStream(stream, 32, resultType, helper);
        String state = helper.generateNewLocalVariableName("state");
        helper.append("int " + state + " = " + tracker.generateConventionally(m_init, helper) + ";\n");
        String index = helper.generateNewLocalVariableName("index");
        helper.append("int " + index + " = 0;\n");
        String element = helper.generateNewLocalVariableName("input");
        // The value returned by the loop start must be passed to the matching loop end below.
        String loop = m_collectionType.generateDataFlowLoopStart(helper, m_streams, element, tracker);
        tracker.startLoop(this);
        Type inputType = m_collectionType.getElementType().resolveType(tracker.m_typeEnvironment);
        String next = helper.generateNewLocalVariableName("next");
        // next starts equal to state, so an element handled by the default leaves the state
        // unchanged.
        helper.append("int " + next + " = " + state + ";\n");
        for (int k = 0; k < m_matches.length; k++) {
            Match m = m_matches[k];
            // Each clause registers its variables on its own cloned tracker, so names bound in one
            // clause never reach another clause or the default.
            CodeGenerationTracker branch = tracker.cloneBranch();
            if (m_indexBinding != null)
                branch.registerExtantBinding(m_indexBinding, index);
            // The clauses form an if / else-if chain in declaration order, which reproduces the
            // interpreter's first-match rule. For example, clause k of state 2 yields "else if
            // (state == 2 && <test>) {".
            helper.append((k == 0 ? "" : "else ") + "if (" + state + " == " + m.m_state + " && " + sourceTest(m, element, inputType, helper) + ") {\n");
            sourceBind(m, element, branch, helper);
            branch.generateAddToStream(m.m_output, stream, resultType, helper, false);
            // The new state goes into next, not state, so the default branch still binds the old
            // state.
            helper.append(next + " = " + branch.generateConventionally(m.m_outputState, helper) + ";\n}\n");
        }
        // With no clauses, the fallback is a plain braced block that always runs.
        helper.append(m_matches.length == 0 ? "{\n" : "else {\n");
        if (m_default != null) {
            CodeGenerationTracker branch = tracker.cloneBranch();
            if (m_indexBinding != null)
                branch.registerExtantBinding(m_indexBinding, index);
            if (m_inputBinding != null)
                branch.registerExtantBinding(m_inputBinding, element);
            if (m_stateBinding != null)
                branch.registerExtantBinding(m_stateBinding, state);
            branch.generateAddToStream(m_default, stream, resultType, helper, false);
        } else {
            helper.append("throw new RuntimeException(\"no transition from state \" + " + state + ");\n");
        }
        // Once the chain has run, the chosen next state is committed and the index advances, once
        // for each element.
        helper.append("}\n" + state + " = " + next + ";\n" + index + "++;\n");
        tracker.endLoop();
        m_collectionType.generateDataFlowLoopEnd(helper, loop, element, tracker);
        StreamType.generateCompactStream(stream, resultType, helper);
        return stream;
    }

    /**
     * The source test of a clause's pattern on the element variable.
     */
    private String sourceTest(Match m, String element, Type inputType, DataFlowCodeGenerationHelper helper)
    {
        // A literal pattern compares the element, and a wildcard always passes. A constructor
        // pattern checks the constructor index in m_type and then each literal or literal-stream
        // field.
        if (m instanceof LiteralMatch)
            return sameTest(element, ((LiteralMatch) m).m_literal.generateValue(helper));
        if (m instanceof LiteralWildcardMatch)
            return "true";
        DeconstructionMatch d = (DeconstructionMatch) m;
        // This reads m_constructor, so it needs typeCheckPattern to have run. For example, a
        // constructor of index 2 with a literal first component gives "(input.m_type == 2 &&
        // java.util.Objects.equals(<field 0>, <literal>))".
        StringBuffer sb = new StringBuffer("(" + element + helper.m_dot + "m_type == " + d.m_constructor.getIndex());
        for (int i = 0; i < d.m_components.length; i++) {
            BindingOrLiteral c = d.m_components[i];
            String field = element + helper.m_dot + d.m_constructor.getConstructorQualifiedFieldName(i, helper);
            if (c.m_literal != null)
                sb.append(" && " + sameTest(field, c.m_literal.generateValue(helper)));
            else if (c.m_literals != null) {
                // A literal stream is tested on the field's array: first its length, then each
                // position against the literal at that position.
                sb.append(" && " + field + ".length == " + c.m_literals.length);
                for (int k = 0; k < c.m_literals.length; k++)
                    sb.append(" && " + sameTest(field + "[" + k + "]", c.m_literals[k].generateValue(helper)));
            }
        }
        return sb.append(")").toString();
    }

    /**
     * The source of a value comparison, as the interpreter makes it.
     */
    private static String sameTest(String value, String literal)
    {
        // Objects.equals gives the same null-safe value equality as the interpreter; Java boxes
        // primitive operands for this call.
        return "java.util.Objects.equals(" + value + ", " + literal + ")";
    }

    private void sourceBind(Match m, String element, CodeGenerationTracker branch, DataFlowCodeGenerationHelper helper)
    {
        // A wildcard's variable is the element variable itself, and each constructor variable
        // becomes a field read on the element; literal patterns bind nothing.
        if (m instanceof LiteralWildcardMatch) {
            branch.registerExtantBinding(((LiteralWildcardMatch) m).m_binding, element);
        } else if (m instanceof DeconstructionMatch) {
            DeconstructionMatch d = (DeconstructionMatch) m;
            for (int i = 0; i < d.m_components.length; i++)
                if (d.m_components[i].m_binding != null)
                    branch.registerExtantBinding(d.m_components[i].m_binding,
                            element + helper.m_dot + d.m_constructor.getConstructorQualifiedFieldName(i, helper));
        }
    }

    public void generateCode(BCELCodeGenerationHelper helper, CodeGenerationTracker tracker, String targetTupleRef,
                             InstructionHandle target, InstructionListBuilder builder)
    {
        // The bytecode keeps the source path's structure, but the clause chain is built from
        // conditional jumps and patched targets.
        tracker.generateFreeBindings(this, helper, builder, null);
        StreamType resultType = (StreamType) tracker.resolveType(this);
        int[] slots = StreamType.generateCreateStream(builder, 32, resultType, helper, tracker);
        // The initial state is stored in its own int register, and next gets a second register, so
        // a clause can choose the next state without changing state.
        int state = tracker.generateConventionallyIntoRegister(m_init, helper, builder);
        int next = tracker.allocateRegister();
        ICollectionType.BCELLoopState loop = m_collectionType.generateLoopStart(helper, m_streams, tracker, builder);
        tracker.startLoop(this);
        Type inputType = m_collectionType.getElementType().resolveType(tracker.m_typeEnvironment);
        org.apache.bcel.generic.Type inputJvm = inputType.getImplementationType(helper);
        builder.appendILoad(state);
        // next is reset from state for every element, so a default or unmatched path keeps the
        // current state.
        builder.appendIStore(next);
        ArrayList toEnd = new ArrayList();
        for (int k = 0; k < m_matches.length; k++) {
            Match m = m_matches[k];
            // Every failed test in this clause is added to fail and is later aimed at the NOP that
            // follows the clause's code.
            ArrayList fail = new ArrayList();
            builder.appendILoad(state);
            builder.appendConstant(m.m_state);
            IF_ICMPNE otherState = new IF_ICMPNE(null);
            builder.append(otherState);
            fail.add(otherState);
            CodeGenerationTracker branch = tracker.cloneBranch();
            // The index variable is bound to the collection loop's index register instead of a
            // counter kept by the automaton.
            if (m_indexBinding != null)
                branch.registerExtantBinding(m_indexBinding, loop.m_indexVar, org.apache.bcel.generic.Type.INT);
            generatePattern(m, loop.m_elementVar, inputJvm, branch, helper, builder, fail);
            branch.generateAddToStream(m.m_output, slots, builder, resultType, helper, null);
            branch.generateConventionally(m.m_outputState, helper, null, builder);
            builder.appendIStore(next);
            // After the output is appended and the next state stored, a successful clause jumps
            // past the rest of the chain; the target is patched at end.
            toEnd.add(builder.appendGoto());
            // The NOP is the landing point for this clause's failures, and the next clause's
            // tests, or the default, start right after it.
            InstructionHandle nextClause = builder.appendNOP();
            for (int f = 0; f < fail.size(); f++)
                ((BranchInstruction) fail.get(f)).setTarget(nextClause);
        }
        // The default follows the last clause's NOP, so only elements that failed every clause
        // reach it, and it then falls through to end.
        if (m_default != null) {
            CodeGenerationTracker branch = tracker.cloneBranch();
            if (m_indexBinding != null)
                branch.registerExtantBinding(m_indexBinding, loop.m_indexVar, org.apache.bcel.generic.Type.INT);
            if (m_inputBinding != null)
                branch.registerExtantBinding(m_inputBinding, loop.m_elementVar, inputJvm);
            if (m_stateBinding != null)
                branch.registerExtantBinding(m_stateBinding, state, org.apache.bcel.generic.Type.INT);
            branch.generateAddToStream(m_default, slots, builder, resultType, helper, null);
        } else {
            builder.appendThrowRuntimeSystemError("no transition in automaton");
        }
        // end commits next into state, and every successful clause jumps here.
        InstructionHandle end = builder.appendILoad(next);
        builder.appendIStore(state);
        for (int i = 0; i < toEnd.size(); i++)
            ((BranchInstruction) toEnd.get(i)).setTarget(end);
        tracker.endLoop();
        m_collectionType.generateLoopEnd(helper, loop, tracker, builder);
        StreamType.generateCompactStream(slots, builder, resultType, helper, tracker);
    }

    /**
     * The test of a clause's pattern on the element register (jumps to a branch of fail when it
     * does not match), and the registers of its variables.
     */
    private void generatePattern(Match m, int element, org.apache.bcel.generic.Type inputJvm, CodeGenerationTracker branch,
                                 BCELCodeGenerationHelper helper, InstructionListBuilder builder, ArrayList fail)
    {
        // A wildcard needs no test: its variable takes the element's register.
        if (m instanceof LiteralWildcardMatch) {
            branch.registerExtantBinding(((LiteralWildcardMatch) m).m_binding, element, inputJvm);
            return;
        }
        if (m instanceof LiteralMatch) {
            builder.appendLoad(inputJvm, element);
            generateLiteralTest(((LiteralMatch) m).m_literal, inputJvm, branch, helper, builder, fail);
            return;
        }
        DeconstructionMatch d = (DeconstructionMatch) m;
        AbstractDataType adt = d.m_constructor.getAbstractDataType();
        // The constructor test compares the value's constructor tag, which the data type's own
        // code pushes, with the pattern constructor's index.
        builder.appendLoad(inputJvm, element);
        adt.generateConstructorTypeDeconstructionCode(helper, builder);
        builder.appendConstant(d.m_constructor.getIndex());
        IF_ICMPNE other = new IF_ICMPNE(null);
        builder.append(other);
        fail.add(other);
        Type[] types = d.m_constructor.getParameterTypes();
        // Each component reloads the element, because every field read and every comparison
        // consumes its stack operands.
        for (int i = 0; i < d.m_components.length; i++) {
            BindingOrLiteral c = d.m_components[i];
            org.apache.bcel.generic.Type fieldType = types[i].getImplementationType(helper);
            if (c.m_binding != null) {
                builder.appendLoad(inputJvm, element);
                builder.appendGetField(d.m_constructor, i, helper);
                // A variable component copies its field into a new register of the field's JVM
                // type. This register is registered only in the branch tracker, so it stays local
                // to the clause.
                int register = branch.allocateRegister(fieldType);
                builder.appendStore(fieldType, register);
                branch.registerExtantBinding(c.m_binding, register, fieldType);
            } else if (c.m_literal != null) {
                builder.appendLoad(inputJvm, element);
                builder.appendGetField(d.m_constructor, i, helper);
                generateLiteralTest(c.m_literal, fieldType, branch, helper, builder, fail);
            } else {
                // A literal-stream field is a JVM array: its length is compared first, so the
                // indexed loads that follow stay in bounds.
                org.apache.bcel.generic.Type elementType = ((org.apache.bcel.generic.ArrayType) fieldType).getElementType();
                builder.appendLoad(inputJvm, element);
                builder.appendGetField(d.m_constructor, i, helper);
                builder.appendArrayLength();
                builder.appendConstant(c.m_literals.length);
                IF_ICMPNE length = new IF_ICMPNE(null);
                builder.append(length);
                fail.add(length);
                for (int k = 0; k < c.m_literals.length; k++) {
                    builder.appendLoad(inputJvm, element);
                    builder.appendGetField(d.m_constructor, i, helper);
                    builder.appendConstant(k);
                    builder.appendArrayLoad(elementType);
                    generateLiteralTest(c.m_literals[k], elementType, branch, helper, builder, fail);
                }
            }
        }
    }

    /**
     * Compares the value on the stack with a literal; jumps to a new branch of fail when they
     * differ.
     */
    private static void generateLiteralTest(LiteralInstruction literal, org.apache.bcel.generic.Type type, CodeGenerationTracker tracker,
                                            BCELCodeGenerationHelper helper, InstructionListBuilder builder, ArrayList fail)
    {
        literal.generateCode(helper, tracker, null, null, builder);
        // A primitive value is compared against the literal by value; any other value goes through
        // Objects.equals.
        if (type instanceof org.apache.bcel.generic.BasicType) {
            if (type == org.apache.bcel.generic.Type.LONG)
                builder.appendLCmp();
            else if (type == org.apache.bcel.generic.Type.DOUBLE)
                builder.appendDCmpl();
            else if (type == org.apache.bcel.generic.Type.FLOAT)
                builder.appendFCmpl();
            // long, double and float are first compared into an int, and a non-zero result means
            // different. int-sized types such as int, char and boolean are compared directly with
            // if_icmpne.
            if (type == org.apache.bcel.generic.Type.LONG || type == org.apache.bcel.generic.Type.DOUBLE || type == org.apache.bcel.generic.Type.FLOAT) {
                fail.add(builder.appendIfne());
            } else {
                IF_ICMPNE differ = new IF_ICMPNE(null);
                builder.append(differ);
                fail.add(differ);
            }
        } else {
            builder.appendInvokeStatic("java.util.Objects", "equals", org.apache.bcel.generic.Type.BOOLEAN,
                    new org.apache.bcel.generic.Type[] {org.apache.bcel.generic.Type.OBJECT, org.apache.bcel.generic.Type.OBJECT});
            // Objects.equals leaves false (0) on the stack when the values differ, and ifeq then
            // jumps to the failure target.
            fail.add(builder.appendIfeq());
        }
    }

    // ---- text and persistence

    public void toString(PrettyPrinter printer, int level)
    {
        // The index variable adds "c" and tail calls add "-i". Traced: both give "automaton-ic",
        // tail calls alone give "automaton-i", and the index alone gives "automatonc", which is
        // rewritten to "automaton-c".
        String form = "automaton" + (m_tailCalls ? "-i" : "") + (m_indexBinding != null ? "c" : "");
        if (form.equals("automatonc"))
            form = "automaton-c";
        printer.printFormOpen(form, level);
        // (@ type) is printed only for a fully specified, non-stream collection type, because a
        // stream is the default that typeCheck supplies.
        if (m_collectionType != null && ((Type) m_collectionType).isFullySpecified() && !(m_collectionType instanceof StreamType)) {
            printer.printIdentifier("@", level + 1);
            printer.printToken(((Type) m_collectionType).prettyPrint(), level + 1);
        }
        m_streams.toString(printer, level + 1);
        m_init.toString(printer, level + 1);
        printer.printToken(m_resultType.prettyPrint(), level + 1);
        if (m_indexBinding != null)
            printer.printIdentifier(m_indexBinding.getName(), level + 1);
        for (int i = 0; i < m_matches.length; i++) {
            Match m = m_matches[i];
            printer.printFormOpen("state", level + 1);
            printer.printToken(String.valueOf(m.m_state), level + 2);
            m.printPattern(printer, level + 2);
            m.m_outputState.toString(printer, level + 2);
            m.m_output.toString(printer, level + 2);
            printer.printFormClose(level + 1);
        }
        if (m_default != null) {
            printer.printFormOpen("else", level + 1);
            printer.printIdentifier(m_inputBinding.getName(), level + 2);
            printer.printIdentifier(m_stateBinding.getName(), level + 2);
            m_default.toString(printer, level + 2);
            printer.printFormClose(level + 1);
        }
        printer.printFormClose(level);
    }

    public String innerToString()
    {
        return "automaton";
    }

    public boolean equals(Object other)
    {
        // Equality is identity, and hashCode uses the identity hash to stay consistent with it, so
        // two automata with the same structure are never equal.
        return other == this;
    }

    public int hashCode()
    {
        return System.identityHashCode(this);
    }

    private static Object name(Binding b)
    {
        return b == null ? null : b.getName();
    }

    public void write(WriteObjectFileHelper helper) throws IOException
    {
        // The fields are written in the order streams, init, result type, collection type,
        // tail-call flag, the three variable names (null when absent), then the clause count. Each
        // clause writes its state, a kind tag, the pattern, the next state and the output, and the
        // default comes last behind a presence flag; read follows exactly this order.
        helper.writeInstruction(m_streams);
        helper.writeInstruction(m_init);
        helper.writeType(m_resultType);
        helper.writeType((Type) m_collectionType);
        helper.writeBoolean(m_tailCalls);
        helper.writeObject(name(m_inputBinding));
        helper.writeObject(name(m_stateBinding));
        helper.writeObject(name(m_indexBinding));
        helper.writeInt(m_matches.length);
        for (int i = 0; i < m_matches.length; i++) {
            Match m = m_matches[i];
            helper.writeInt(m.m_state);
            if (m instanceof LiteralMatch) {
                // The kind tags are 0 for a literal pattern, 1 for a variable and 2 for a
                // constructor. Constructor components use their own tags: 0 for a variable, 1 for
                // a literal and 2 for a literal stream with its length first.
                helper.writeByte(0);
                helper.writeInstruction(((LiteralMatch) m).m_literal);
            } else if (m instanceof LiteralWildcardMatch) {
                helper.writeByte(1);
                helper.writeBindingName(((LiteralWildcardMatch) m).m_binding.getName());
            } else {
                DeconstructionMatch d = (DeconstructionMatch) m;
                helper.writeByte(2);
                helper.writeString(d.m_constructorName);
                helper.writeInt(d.m_components.length);
                for (int k = 0; k < d.m_components.length; k++) {
                    BindingOrLiteral c = d.m_components[k];
                    if (c.m_binding != null) {
                        helper.writeByte(0);
                        helper.writeBindingName(c.m_binding.getName());
                    } else if (c.m_literal != null) {
                        helper.writeByte(1);
                        helper.writeInstruction(c.m_literal);
                    } else {
                        helper.writeByte(2);
                        helper.writeInt(c.m_literals.length);
                        for (int j = 0; j < c.m_literals.length; j++)
                            helper.writeInstruction(c.m_literals[j]);
                    }
                }
            }
            helper.writeInstruction(m.m_outputState);
            helper.writeInstruction(m.m_output);
        }
        helper.writeBoolean(m_default != null);
        if (m_default != null)
            helper.writeInstruction(m_default);
    }

    public void read(ReadObjectFileHelper helper, BindingEnvironment bindings) throws Exception
    {
        m_streams = helper.readInstruction(bindings);
        m_init = helper.readInstruction(bindings);
        m_resultType = helper.readType();
        m_collectionType = (ICollectionType) helper.readType();
        m_tailCalls = helper.readBoolean();
        Object input = helper.readObject();
        Object state = helper.readObject();
        Object index = helper.readObject();
        // The variables are rebuilt from their names as new Binding objects. Their types come from
        // the next typeCheck, except for state and index, which are always ints.
        m_inputBinding = input == null ? null : new Binding(input, this);
        m_stateBinding = state == null ? null : new Binding(state, IntType.s_intType, this);
        m_indexBinding = index == null ? null : new Binding(index, IntType.s_intType, this);
        m_matches = new Match[helper.readInt()];
        for (int i = 0; i < m_matches.length; i++) {
            int st = helper.readInt();
            int kind = helper.readByte();
            LiteralInstruction literal = null;
            Object wildcard = null;
            String constructor = null;
            BindingOrLiteral[] components = null;
            if (kind == 0) {
                literal = (LiteralInstruction) helper.readInstruction(bindings);
            } else if (kind == 1) {
                wildcard = helper.readBindingName();
            } else {
                constructor = helper.readString();
                components = new BindingOrLiteral[helper.readInt()];
                for (int k = 0; k < components.length; k++) {
                    int ck = helper.readByte();
                    if (ck == 0) {
                        components[k] = new BindingOrLiteral(helper.readBindingName());
                    } else if (ck == 1) {
                        components[k] = new BindingOrLiteral((LiteralInstruction) helper.readInstruction(bindings));
                    } else {
                        LiteralInstruction[] literals = new LiteralInstruction[helper.readInt()];
                        for (int j = 0; j < literals.length; j++)
                            literals[j] = (LiteralInstruction) helper.readInstruction(bindings);
                        components[k] = new BindingOrLiteral(literals);
                    }
                }
            }
            Instruction outputState = helper.readInstruction(bindings);
            Instruction output = helper.readInstruction(bindings);
            // A kind of 0 builds a literal clause and 1 a wildcard; any other value builds a
            // DeconstructionMatch from the constructor name and components read above.
            m_matches[i] = kind == 0 ? (Match) new LiteralMatch(st, literal, outputState, output)
                         : kind == 1 ? (Match) new LiteralWildcardMatch(st, wildcard, outputState, output)
                         : new DeconstructionMatch(st, constructor, components, outputState, output);
        }
        // The flag written before the default tells whether a default follows; false leaves
        // m_default null.
        m_default = helper.readBoolean() ? helper.readInstruction(bindings) : null;
    }

    protected Instruction m_streams;
    protected Instruction m_init;
    /**
     * The order of the clauses is significant, because the interpreter and both code generators
     * pick the first match in this order.
     */
    protected Match[] m_matches;
    /**
     * When this is null, an element that no clause matches stops evaluation with an error.
     */
    protected Instruction m_default;
    /**
     * This is null until typeCheck if no result type was given; afterwards it is always a stream
     * type.
     */
    protected Type m_resultType;
    protected Binding m_inputBinding;
    protected Binding m_stateBinding;
    protected Binding m_indexBinding;
    protected boolean m_tailCalls;
    /**
     * This is null until typeCheck unless the (@ type) constructor set it; typeCheck replaces a
     * null with a stream of a fresh element type.
     */
    protected ICollectionType m_collectionType;
}
