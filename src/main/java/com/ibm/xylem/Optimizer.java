package com.ibm.xylem;

/**
 * A pass over the instruction tree: optimizeStep is called on each instruction before its
 * children (pre-order), with its parent and its index there. It returns the instruction that
 * takes its place, whose children are then visited, or null to leave it as it is and skip its
 * children.
 */
public abstract class Optimizer {
    /** The function optimizeFunction is working on. */
    private Function m_currentFunction;

    /** Leaves the instruction as it is and visits its children. */
    protected Instruction optimizeStep(Instruction instruction, Instruction parent, int childNumber) {
        return instruction;
    }

    protected Function getCurrentFunction() {
        return m_currentFunction;
    }

    /** Runs the pass over the tree; returns the new root. */
    public Instruction optimize(Instruction root) {
        return visit(root, null, -1);
    }

    private Instruction visit(Instruction instruction, Instruction parent, int childNumber) {
        Instruction replacement = optimizeStep(instruction, parent, childNumber);
        if (replacement == null) {
            return instruction;
        }
        for (int i = 0; i < replacement.getChildInstructionCount(); i++) {
            Instruction child = replacement.getChildInstruction(i);
            if (child != null) {
                Instruction newChild = visit(child, replacement, i);
                if (newChild != child) {
                    replacement.setChildInstruction(i, newChild);
                }
            }
        }
        return replacement;
    }

    public void optimizeFunction(Function function) {
        m_currentFunction = function;
        function.setBody(optimize(function.getBody()));
    }
}
