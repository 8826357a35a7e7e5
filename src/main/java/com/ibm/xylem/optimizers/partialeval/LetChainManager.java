package com.ibm.xylem.optimizers.partialeval;

import com.ibm.xylem.IBinding;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.instructions.IdentifierInstruction;

/**
 * Follows the chain of lets during partial evaluation: what a variable is bound to.
 */
public class LetChainManager
{
    public LetChainManager()
    {
    }

    /**
     * The value an identifier is let-bound to, or null when the instruction is no identifier or
     * its binding is no let (a parameter, a loop variable...).
     */
    public Instruction lookupBinding(Instruction instruction)
    {
        if (!(instruction instanceof IdentifierInstruction))
            return null;
        IBinding binding = ((IdentifierInstruction) instruction).getBinding();
        if (binding == null || binding.getLet() == null)
            return null;
        return binding.getLet().getValue();
    }
}
