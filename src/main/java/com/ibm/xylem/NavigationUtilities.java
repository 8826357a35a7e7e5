package com.ibm.xylem;

import com.ibm.xylem.instructions.IdentifierInstruction;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Follows the lets of reduced code: what an identifier stands for, and which bindings an
 * expression depends on.
 */
public final class NavigationUtilities {
    private NavigationUtilities() {
    }

    private static IBinding bindingOf(Instruction instruction, BindingEnvironment bindingEnvironment) {
        IdentifierInstruction id = (IdentifierInstruction)instruction;
        IBinding binding = bindingEnvironment != null ? id.getBinding(bindingEnvironment) : null;
        return binding != null ? binding : id.getBinding();
    }

    /** Follows identifiers bound by lets to identifiers, to the last identifier of the chain. */
    public static Instruction resolveIdentifierAliases(Instruction instruction, BindingEnvironment bindingEnvironment) {
        HashSet seen = new HashSet();
        while (instruction instanceof IdentifierInstruction && seen.add(instruction)) {
            IBinding binding = bindingOf(instruction, bindingEnvironment);
            if (binding == null || binding.getLet() == null
                || !(binding.getLet().getValue() instanceof IdentifierInstruction)) {
                break;
            }
            instruction = binding.getLet().getValue();
        }
        return instruction;
    }

    /** The value an identifier stands for through its lets (the instruction itself when not let-bound). */
    public static Instruction resolveReducedIdentifier(Instruction instruction, BindingEnvironment bindingEnvironment) {
        Instruction alias = resolveIdentifierAliases(instruction, bindingEnvironment);
        if (alias instanceof IdentifierInstruction) {
            IBinding binding = bindingOf(alias, bindingEnvironment);
            if (binding != null && binding.getLet() != null) {
                return binding.getLet().getValue();
            }
        }
        return alias;
    }

    /**
     * The bindings the expression depends on: its free bindings, and through each let-bound one,
     * the bindings of the let's value, as far as they are bound inside context.
     */
    public static Set resolveFreeBindingsForReducedExpression(Instruction expression, Instruction context,
                                                              BindingEnvironment bindingEnvironment) {
        Set result = new HashSet();
        HashSet pending = new HashSet();
        HashSet outside = new HashSet();
        context.accumulateFreeBindings(outside, bindingEnvironment);
        expression.accumulateFreeBindings(pending, bindingEnvironment);
        while (!pending.isEmpty()) {
            Iterator i = pending.iterator();
            IBinding binding = (IBinding)i.next();
            i.remove();
            if (binding == null || !result.add(binding)) {
                continue;
            }
            // A binding made outside context (free in it) is a dependency, but its let is not followed.
            if (!outside.contains(binding) && binding.getLet() != null && binding.getLet().getValue() != null) {
                HashSet next = new HashSet();
                binding.getLet().getValue().accumulateFreeBindings(next, bindingEnvironment);
                next.removeAll(result);
                pending.addAll(next);
            }
        }
        return result;
    }
}
