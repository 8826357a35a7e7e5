package com.ibm.xylem.optimizers.partialeval;

import com.ibm.xylem.BindingEnvironment;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.Logger;
import com.ibm.xylem.NavigationUtilities;
import com.ibm.xylem.Optimizer;
import com.ibm.xylem.instructions.IdentifierInstruction;
import com.ibm.xylem.instructions.LetInstruction;
import com.ibm.xylem.instructions.LiteralInstruction;
import com.ibm.xylem.instructions.StreamInstruction;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/*
 * ==========================================================================
 * The abstract base class for extracting partial information from an instruction.
 * Subclasses correspond to an instruction and handle the extraction of
 * partial information specific to that instruction.
 * ==========================================================================
 */
public abstract class PartialEvaluator
{
    /**
     * Access to a static Logger.
     */
    protected static final Logger s_logger = Logger.getInstance(Optimizer.class);

    /**
     * Determine if this analyzer is designed specifically for certain types of
     * instructions. Subclasses should override this method if they only
     * extract information from certain kinds of instructions.
     * @return an array of instruction types that this analyzer knows how to handle; null or a zero-length array indicates that any kind of instructions may be handled.
     */
    public Class[] getSupportedInstructionClasses()
    {
        // An empty array means this evaluator accepts every kind of instruction.
        return new Class[0];
    }

    /**
     * Analyze the argument Instruction, returning a PartialEvaluationResult.
     * @param instruction the instruction to analyze and extract partial information from.
     * @param collector the PartialInformationCollector which invoked this method.
     * @see com.ibm.xylem.optimizers.partialeval.PartialInformationCollector
     */
    public abstract PartialEvaluationResult extractPartialInformation(
        Instruction instruction,
        PartialInformationCollector collector,
        LetInstruction continuation,
        LetChainManager chainManager
    );

    /**
     * Return the literal value contained in an instruction or delegate
     * to the instructions bound variable if necessary.
     */
    public static final Object extractLiteralValue(
        PartialInformationCollector collector,
        Instruction instruction,
        LetChainManager chainManager
    )
    {
        // A null instruction yields null. This includes a binding lookup that returned null.
        if (null == instruction) {
            return null;
        }
        if (instruction instanceof LiteralInstruction) {
            return ((LiteralInstruction) instruction).getValue();
        } 
        else if (instruction instanceof IdentifierInstruction) {
            // Identifiers are followed through their bindings, one recursive step per alias, until
            // a literal or some other instruction is reached.
            return extractLiteralValue(
                collector,
                chainManager.lookupBinding(instruction),
                chainManager
            );
        }
        else {
            // Any instruction that is neither a literal nor an identifier has no known value here.
            return null;
        }

    }

    /**
     * Return the Integer value contained in an instruction or delegate
     * to the instructions bound variable if necessary.
     */
    public static final Integer extractIntegerValue(
        PartialInformationCollector collector,
        Instruction instruction,
        LetChainManager chainManager
    ) {

        Object value = extractLiteralValue(collector, instruction, chainManager);

        // Only an Integer qualifies. A literal of another numeric type, such as a Long, gives null
        // rather than a converted value.
        if (value instanceof Integer) {
            return (Integer) value;
        } else {
            return null;
        }

    }

    /**
     * Return the stream of literals value contained in an instruction or
     * delegate to the instructions bound variable if necessary.
     */
    public static final Object[] extractStreamOfLiteralsValue(
        PartialInformationCollector collector,
        Instruction instruction,
        LetChainManager chainManager
    )
    {
        if (null == instruction) {
            return null;
        }
        // A stream qualifies only when every direct child is a literal. One non-literal child,
        // including a nested stream, makes the whole result null.
        if (instruction instanceof StreamInstruction) {
            StreamInstruction streamInst = (StreamInstruction)instruction;
            int cc = streamInst.getChildInstructionCount();
            // An empty stream gives a zero-length array, which is distinct from the null returned
            // when the value is unknown.
            Object []result = new Object[cc];
            for (int ii = 0; ii < cc; ++ii) {
                Instruction child = streamInst.getChildInstruction(ii);
                if (!(child instanceof LiteralInstruction)) {
                    return null;
                }
                result[ii] = ((LiteralInstruction) child).getValue();
            }
            return result;

        } 
        else if (instruction instanceof IdentifierInstruction) {
            return extractStreamOfLiteralsValue(
                collector,
                chainManager.lookupBinding(instruction),
                chainManager
            );
        }
        else {
            return null;
        }
    }

    /**
     * Return the literal KnownValue contained in an instruction or delegate
     * to the instructions bound variable if necessary.
     */
    public static final LiteralInstruction.KnownValue extractKnownValue(
        PartialInformationCollector collector,
        Instruction instruction,
        LetChainManager chainManager
    )
    {
        if (null == instruction) {
            return null;
        }
        if (instruction instanceof LiteralInstruction) {
            // A single literal is wrapped directly. The stream branch below wraps an Object array
            // of the child values in element order.
            return new LiteralInstruction.KnownValue(
                ((LiteralInstruction) instruction).getValue()
            );
        } 
        else if (instruction instanceof StreamInstruction) {
            StreamInstruction streamInst = (StreamInstruction)instruction;
            int cc = streamInst.getChildInstructionCount();
            Object []result = new Object[cc];
            for (int ii = 0; ii < cc; ++ii) {
                Instruction child = streamInst.getChildInstruction(ii);
                // Same all-or-nothing rule as extractStreamOfLiteralsValue: one non-literal child
                // discards the whole stream.
                if (!(child instanceof LiteralInstruction)) {
                    return null;
                }
                result[ii] = ((LiteralInstruction) child).getValue();
            }
            return new LiteralInstruction.KnownValue(result);

        } 
        else if (instruction instanceof IdentifierInstruction) {
            return extractKnownValue(
                collector,
                chainManager.lookupBinding(instruction),
                chainManager
            );
        }
        else {
            return null;
        }
    }

    /**
     * Accumulate all leaf Instructions of the stream, descending into
     * nested streams, and return an Iterator over them.
     */
    public static final Iterator accumulateStream(
        StreamInstruction streamInst,
        PartialInformationCollector collector,
        LetChainManager chainManager
    )
    {
        // The iterator owns the list that is filled here. String-stored streams stay as single
        // String entries and are split into characters only as they are iterated.
        AccumulatedStreamIterator it = new AccumulatedStreamIterator();
        accumulateStreamInner(streamInst, it.m_list, collector, chainManager);
        return it;
    }

    /**
     * Accumulate all leaf Instructions of the stream, descending into
     * nested streams. Streams stored as strings are added as one String.
     */
    private static final void accumulateStreamInner(
        StreamInstruction streamInst,
        List result,
        PartialInformationCollector collector,
        LetChainManager chainManager
    )
    {

        // A stream stored as a string contributes its whole content as one String entry instead of
        // one entry per child.
        if (streamInst.isStoredAsString()) {
            String content = streamInst.getStringContent();
            // Empty strings are skipped because the iterator reads charAt(0) as soon as it takes a
            // String entry, which would fail on "".
            if (content.length() > 0) {
                result.add(content);
            }
        }
        else {

            int cc = streamInst.getChildInstructionCount();
            for (int ii = 0; ii < cc; ++ii) {
                Instruction child = streamInst.getChildInstruction(ii);
                // The child is evaluated before its binding is looked up, so the lookup runs on
                // the state left by evaluating this child.
                collector.partiallyEvaluate(child, chainManager);
                Instruction bound = chainManager.lookupBinding(child);
                // A child bound to a stream is flattened in place. Nesting of any depth therefore
                // produces one flat sequence in left-to-right order.
                if (bound instanceof StreamInstruction) {
                    accumulateStreamInner(
                        (StreamInstruction) bound,
                        result,
                        collector,
                        chainManager
                    );
                } 
                else {
                    // Leaf children are stored after alias resolution against the collector's
                    // current environment, not as the raw child.
                    result.add(
                        NavigationUtilities.resolveIdentifierAliases(
                            child,
                            collector.getCurrentBindingEnvironment()
                        )
                    );
                }
            }
        }
    }

    /**
     * Accumulate all leaf Instructions of the stream into the given list,
     * descending into nested streams.
     */
    public static final void accumulateStream(
        StreamInstruction streamInst,
        List result,
        PartialInformationCollector collector,
        LetChainManager chainManager
    )
    {
        // Unlike the iterator form, this variant never checks isStoredAsString and always walks
        // child instructions. It appends to the caller's list.
        int cc = streamInst.getChildInstructionCount();
        for (int ii = 0; ii < cc; ++ii) {
            Instruction child = streamInst.getChildInstruction(ii);
            collector.partiallyEvaluate(child, chainManager);
            Instruction bound = chainManager.lookupBinding(child);
            if (bound instanceof StreamInstruction) {
                // Same flattening and ordering as accumulateStreamInner.
                accumulateStream(
                    (StreamInstruction)bound,
                    result,
                    collector,
                    chainManager
                );
            } 
            else {
                result.add(
                    NavigationUtilities.resolveIdentifierAliases(
                        child,
                        collector.getCurrentBindingEnvironment()
                    )
                );
            }
        }
    }

    /**
     * An Iterator to access an accumulated stream.
     */
    private static final class AccumulatedStreamIterator implements Iterator
    {
        /**
         * The accumulated list of Instructions.
         */
        ArrayList m_list = new ArrayList();

        /**
         * The current sub-stream that part (see below) is pointing to.
         */
        String m_subPartStream;

        /**
         * The indicator to the top-level element of the sub-stream
         * contained in the accumulated stream.
         */
        int m_part = 0;

        /**
         * The indicator for sub-elements of the sub-stream contained
         * in the accumulated stream.
         */
        int m_subPart = 0;

        /**
         * More elements remain while unread list entries exist or the current string still has
         * unread characters.
         */
        public boolean hasNext() {
            return m_part < m_list.size()
                   || (null != m_subPartStream
                       && m_subPart < m_subPartStream.length());
        }

        public Object next() {

            // A partly consumed string is drained first, one char literal per call, before the
            // next list entry is taken.
            if (null != m_subPartStream) {
                if (m_subPart < m_subPartStream.length()) {
                    return LiteralInstruction.charLiteral(
                        m_subPartStream.charAt(m_subPart++)
                    );
                }
                // Once the string is exhausted it is dropped, and the next list entry is read
                // below.
                m_subPartStream = null;
            }

            // Example: the list ["ab", X] yields 'a', then 'b', then X. Calling past the end fails
            // in the list get.
            Object o = m_list.get(m_part++);
            if (o instanceof String) {
                m_subPartStream = (String)o;
                // The index starts at 1 because character 0 is returned by this call.
                m_subPart = 1;
                return LiteralInstruction.charLiteral(
                    m_subPartStream.charAt(0)
                );
            } 
            else {
                return o;
            }
        }

        public void remove() {
            // The iterator is read-only.
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Insert a new let binding at the bottom of the instruction's chain
     * of let instructions.
     */
    public static final Instruction moveToBottom(
        Instruction instruction,
        Object variableReference,
        Instruction partial
    )
    {
        // Passes no environment, so the new binding is registered nowhere.
        return moveToBottom(instruction, variableReference, partial, null);
    }

    /**
     * Insert a new let binding at the bottom of the instruction's chain
     * of let instructions.
     */
    public static final Instruction moveToBottom(
        Instruction instruction,
        Object variableReference,
        Instruction partial,
        BindingEnvironment environment
    )
    {
        // Walks down the body of each nested let until the first non-let body. lastLet ends as the
        // innermost let, or null if the instruction is not a let.
        Instruction topInstruction = instruction;
        LetInstruction lastLet = null;
        while (topInstruction instanceof LetInstruction) {
            lastLet = (LetInstruction) topInstruction;
            topInstruction = lastLet.getBody();
        }
        // We have a stack (a list) of LetInstruction(s)
        LetInstruction newLet;
        Instruction result;
        // The tree is changed in place. The innermost let's body is replaced by the new let, which
        // is built from the former body and partial. For example, let a (let b E) becomes let a
        // (let b (new let over E)), and the original top object is returned.
        if (null != lastLet) {
            lastLet.setBody(
                newLet = new LetInstruction(
                    variableReference,
                    topInstruction,
                    partial
                )
            );
            result = instruction;
        } 
        else {
            // With no let chain, the new let itself is the result. The caller must use the
            // returned instruction in place of the argument.
            result = newLet = new LetInstruction(
                variableReference,
                topInstruction,
                partial
            );
        }

        // A null environment skips registration.
        if (null != environment) {
            // Make the new binding visible in the given environment.
            environment.setVariableBinding(newLet);
        }

        return result;
    }
}
