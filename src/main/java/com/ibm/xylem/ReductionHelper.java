package com.ibm.xylem;

import com.ibm.xylem.instructions.IdentifierInstruction;
import com.ibm.xylem.instructions.LetInstruction;
import com.ibm.xylem.instructions.LiteralInstruction;

import java.util.HashMap;

/**
 * Brings a function body into reduced form: every binding gets a name unique in the function, and
 * the operands of basic instructions are identifiers or literals, the other subexpressions being
 * hoisted into a chain of lets in front of the instruction.
 * <p>An instruction's generateReducedForm gets an array of three: [0] takes the reduced
 * instruction, [1] and [2] the first and the last let of the hoisted chain (null when none).
 * Converted bindings map the bindings of the original code to those of the reduced code; a
 * clone has its own table, so bindings registered for a body do not leak out of it.</p>
 */
public class ReductionHelper implements Cloneable {
    public TypeEnvironment m_typeEnvironment;

    private HashMap m_convertedBindings = new HashMap();

    private HashMap m_subexpressions = new HashMap();

    /** Shared by all clones, so generated names stay unique in the function. */
    private int[] m_counter;

    public ReductionHelper(TypeEnvironment typeEnvironment) {
        m_typeEnvironment = typeEnvironment;
        m_counter = new int[1];
    }

    public Object clone() {
        try {
            ReductionHelper rh = (ReductionHelper)super.clone();
            rh.m_convertedBindings = new HashMap(m_convertedBindings);
            rh.m_subexpressions = new HashMap(m_subexpressions);
            return rh;
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }

    private static int s_intermediateCount = 0;

    /** A fresh name for a binding an optimizer adds to reduced code: an Integer, never given twice. */
    public static synchronized Integer generateIntermediateIdentifier2() {
        return Integer.valueOf(s_intermediateCount++);
    }

    /** A fresh name, derived from the given one. */
    public Object generateReducedIdentifier(Object base) {
        String s = String.valueOf(base);
        int cut = s.indexOf("__r");
        if (cut >= 0) {
            s = s.substring(0, cut);
        }
        return s + "__r" + (m_counter[0]++);
    }

    /** The reduced form of the instruction, with its hoisted lets wrapped around it. */
    public Instruction reduce(Instruction instruction, BindingEnvironment bindingEnvironment) {
        Instruction[] where = new Instruction[3];
        instruction.generateReducedForm(this, where, bindingEnvironment);
        return wrap(where);
    }

    private static Instruction wrap(Instruction[] where) {
        if (where[1] == null) {
            return where[0];
        }
        ((LetInstruction)where[2]).setBody(where[0]);
        return where[1];
    }

    private static void append(Instruction[] where, LetInstruction let) {
        if (where[2] != null) {
            ((LetInstruction)where[2]).setBody(let);
        } else {
            where[1] = let;
        }
        where[2] = let;
    }

    /**
     * Reduces the instruction; unless the result is an identifier or a literal, it is bound by a
     * new let added to the chain of where, and an identifier of that let is returned.
     */
    public Instruction reduceToBasicInstruction(Instruction[] where, Instruction instruction,
                                                BindingEnvironment bindingEnvironment) {
        Instruction[] sub = new Instruction[3];
        instruction.generateReducedForm(this, sub, bindingEnvironment);
        if (sub[1] != null) {
            LetInstruction first = (LetInstruction)sub[1];
            LetInstruction last = (LetInstruction)sub[2];
            append(where, first);
            where[2] = last;
        }
        Instruction reduced = sub[0];
        if (reduced instanceof IdentifierInstruction || reduced instanceof LiteralInstruction) {
            return reduced;
        }
        Object name = generateReducedIdentifier("");
        LetInstruction let = new LetInstruction(name, reduced, null);
        append(where, let);
        bindingEnvironment.setVariableBinding(let);
        return new IdentifierInstruction(name);
    }

    /**
     * Reduces value and binds it to a new let, named after name, at the end of the chain of where;
     * returns the new let (the binding later references convert to).
     */
    public IBinding reduceToIdentifier(Instruction[] where, Instruction value, Object name,
                                       BindingEnvironment bindingEnvironment, LetInstruction original) {
        Instruction[] sub = new Instruction[3];
        value.generateReducedForm(this, sub, bindingEnvironment);
        if (sub[1] != null) {
            append(where, (LetInstruction)sub[1]);
            where[2] = sub[2];
        }
        LetInstruction let = new LetInstruction(generateReducedIdentifier(name), sub[0], null);
        append(where, let);
        bindingEnvironment.setVariableBinding(let);
        if (sub[0] instanceof LiteralInstruction) {
            m_subexpressions.put(sub[0], let);
        }
        return let;
    }

    /** A binding of the reduced code that already holds an equal (literal) value, or null. */
    public IBinding lookupSubexpression(Instruction instruction) {
        return (IBinding)m_subexpressions.get(instruction);
    }

    public void registerConvertedBinding(IBinding original, IBinding converted) {
        m_convertedBindings.put(original, converted);
    }

    /** The binding of the reduced code for an original binding; unconverted bindings stand for themselves. */
    public IBinding lookupConvertedBinding(IBinding original) {
        IBinding converted = (IBinding)m_convertedBindings.get(original);
        return converted != null ? converted : original;
    }

    /** Gives a binding that stays in the reduced code a unique name, and converts it to itself. */
    public void upgradeBinding(IBinding binding) {
        binding.setName(generateReducedIdentifier(binding.getName()));
        m_convertedBindings.put(binding, binding);
    }
}
