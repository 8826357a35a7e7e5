package com.ibm.xylem.optimizers;

import com.ibm.xylem.BindingEnvironment;
import com.ibm.xylem.IBinding;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.instructions.IdentifierInstruction;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The free variables of an instruction: the names it refers to that are bound outside it.
 * The instruction must have been type-checked: after typeCheck its identifiers know their
 * bindings; in reduced code (after typeCheckReduced) they are looked up in the instruction's
 * binding environment, which then holds every binding of the function under a unique name.
 */
public final class FindFreeVariables
{
    private FindFreeVariables()
    {
    }

    /**
     * The names of the free variables, in no particular order.
     */
    public static Set findFreeVariables(Instruction instruction)
    {
        HashSet bindings = new HashSet();
        instruction.accumulateFreeBindings(bindings, knowsBindings(instruction) ? null : environmentOf(instruction));
        LinkedHashSet names = new LinkedHashSet();
        for (Iterator i = bindings.iterator(); i.hasNext();) {
            IBinding binding = (IBinding) i.next();
            if (binding != null)
                names.add(binding.getName());
        }
        return names;
    }

    /**
     * The binding environment recorded by the reduced type check here or, for a form that does
     * not record its own, below (in reduced code it is the function's, the same everywhere).
     */
    private static BindingEnvironment environmentOf(Instruction instruction)
    {
        if (instruction.getBindingEnvironment() != null)
            return instruction.getBindingEnvironment();
        for (int i = 0; i < instruction.getChildInstructionCount(); i++) {
            Instruction child = instruction.getChildInstruction(i);
            BindingEnvironment env = child == null ? null : environmentOf(child);
            if (env != null)
                return env;
        }
        return null;
    }

    /**
     * Whether every identifier below knows its binding.
     */
    private static boolean knowsBindings(Instruction instruction)
    {
        if (instruction instanceof IdentifierInstruction)
            return ((IdentifierInstruction) instruction).getBinding() != null;
        for (int i = 0; i < instruction.getChildInstructionCount(); i++) {
            Instruction child = instruction.getChildInstruction(i);
            if (child != null && !knowsBindings(child))
                return false;
        }
        return true;
    }
}
