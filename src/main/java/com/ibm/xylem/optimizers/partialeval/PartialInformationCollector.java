/*
 * Runs a list of PartialEvaluators over instructions and caches each result by instruction
 * identity. The evaluators are tried in list order, and the first that supports the instruction's
 * class and returns non-null wins. Evaluators receive the collector itself, so they can recurse
 * into other instructions, and getCurrentBindingEnvironment gives them the innermost environment
 * on that path.
 */
package com.ibm.xylem.optimizers.partialeval;

import com.ibm.xylem.BindingEnvironment;
import com.ibm.xylem.Instruction;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

/**
 * Runs the registered PartialEvaluators over instructions and keeps what they find, once per
 * instruction.
 */
public class PartialInformationCollector
{
    public PartialInformationCollector(List evaluators)
    {
        // The list is copied, so later changes to the caller's list do not change which evaluators
        // run.
        m_evaluators = new ArrayList(evaluators);
    }

    /**
     * The binding environment of the instruction being evaluated.
     */
    public BindingEnvironment getCurrentBindingEnvironment()
    {
        return m_currentBindingEnvironment;
    }

    /**
     * The result of the first evaluator that supports the instruction and finds something, or
     * null.
     */
    public PartialEvaluationResult partiallyEvaluate(Instruction instruction, LetChainManager chainManager)
    {
        // Results are keyed by identity, and a null result is cached too, so an instruction that
        // no evaluator handles is not tried again.
        if (m_results.containsKey(instruction))
            return (PartialEvaluationResult) m_results.get(instruction);
        // The environment is replaced only when the instruction records one and is restored in
        // finally, so nested calls see the nearest enclosing environment and an exception leaves
        // the outer one in place.
        BindingEnvironment saved = m_currentBindingEnvironment;
        if (instruction.getBindingEnvironment() != null)
            m_currentBindingEnvironment = instruction.getBindingEnvironment();
        PartialEvaluationResult result = null;
        try {
            for (int i = 0; i < m_evaluators.size() && result == null; i++) {
                PartialEvaluator evaluator = (PartialEvaluator) m_evaluators.get(i);
                if (supports(evaluator, instruction))
                    result = evaluator.extractPartialInformation(instruction, this, null, chainManager);
            }
        } finally {
            m_currentBindingEnvironment = saved;
        }
        // Reached only when no evaluator threw, so a failing evaluation caches nothing.
        m_results.put(instruction, result);
        return result;
    }

    private static boolean supports(PartialEvaluator evaluator, Instruction instruction)
    {
        Class[] classes = evaluator.getSupportedInstructionClasses();
        // A null or empty class list means the evaluator accepts every instruction.
        if (classes == null || classes.length == 0)
            return true;
        for (int i = 0; i < classes.length; i++)
            if (classes[i].isInstance(instruction))
                return true;
        return false;
    }

    private final List m_evaluators;
    private final IdentityHashMap m_results = new IdentityHashMap();
    private BindingEnvironment m_currentBindingEnvironment;
}
