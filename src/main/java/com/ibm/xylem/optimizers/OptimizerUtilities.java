package com.ibm.xylem.optimizers;

import com.ibm.xylem.Binding;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.instructions.LetInstruction;
import com.ibm.xylem.instructions.TupleMatchInstruction;

import java.util.List;

/**
 * Small rewrites shared by the parser and the optimizers.
 */
public final class OptimizerUtilities
{
    private OptimizerUtilities()
    {
    }

    private static int s_intermediateCount = 0;

    /**
     * A fresh name for a variable introduced by a rewrite: "__iN", never given twice.
     */
    public static synchronized String generateIntermediateIdentifier()
    {
        return "__i" + (s_intermediateCount++);
    }

    /**
     * The nested lets of a let*: values[i] is bound to bindings[i], and the arrays are in reverse
     * order (the last binding first), so values[0] ends up innermost, around body. A binding
     * whose name is a list of names (an Object[] or a List) deconstructs a tuple: it becomes a
     * tuple-match binding each of those names.
     */
    public static Instruction replaceDeconstructionBindings(Instruction[] values, Binding[] bindings, Instruction body)
    {
        Instruction result = body;
        for (int i = 0; i < values.length; i++) {
            Object name = bindings[i].getName();
            if (name instanceof List)
                name = ((List) name).toArray();
            if (name instanceof Object[])
                result = new TupleMatchInstruction(values[i], (Object[]) name, result);
            else
                result = new LetInstruction(name, values[i], result);
        }
        return result;
    }
}
