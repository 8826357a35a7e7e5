package com.ibm.xylem.optimizers;

import com.ibm.xylem.IBinding;
import com.ibm.xylem.Instruction;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The free variables of an instruction: the names it refers to that are bound outside it.
 * The instruction must have been type-checked, so that its identifiers know their bindings.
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
        instruction.accumulateFreeBindings(bindings, null);
        LinkedHashSet names = new LinkedHashSet();
        for (Iterator i = bindings.iterator(); i.hasNext();) {
            IBinding binding = (IBinding) i.next();
            if (binding != null)
                names.add(binding.getName());
        }
        return names;
    }
}
