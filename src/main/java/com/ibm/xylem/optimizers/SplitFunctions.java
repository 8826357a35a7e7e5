package com.ibm.xylem.optimizers;

import com.ibm.xylem.Binding;
import com.ibm.xylem.Function;
import com.ibm.xylem.IBinding;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.Program;
import com.ibm.xylem.Type;
import com.ibm.xylem.TypeCheckException;
import com.ibm.xylem.instructions.FunctionCallInstruction;
import com.ibm.xylem.instructions.IdentifierInstruction;
import com.ibm.xylem.instructions.LetBaseInstruction;
import com.ibm.xylem.utils.XylemError;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Splits a (reduced, type-checked) function whose code is too large for one JVM method: the
 * tail of the chain of lets of its body moves into a new function, which the function calls
 * with the variables that tail uses. The lets keep their order, so the evaluation order is the
 * same (orderSafe asks for that and is always met).
 */
public class SplitFunctions
{
    public SplitFunctions(Program program, boolean orderSafe)
    {
        m_program = program;
    }

    /**
     * Moves the last split/(split+1) of the let chain of f's body into a new function named
     * f$splitN; returns the new function. The new function may be split again when it is
     * generated.
     */
    public Function splitOnce(Function f, int split)
    {
        ArrayList chain = new ArrayList();
        for (Instruction i = f.getBody(); i instanceof LetBaseInstruction; i = ((LetBaseInstruction) i).getBody())
            chain.add(i);
        int n = chain.size();
        if (n < 2)
            throw new XylemError("ERR_SYSTEM", "function " + f.getName() + " is too large and has no let chain to split");
        int keep = Math.max(1, n / (split + 1));
        LetBaseInstruction last = (LetBaseInstruction) chain.get(keep - 1);
        Instruction moved = last.getBody();

        // the variables the moved part uses become the parameters of the new function
        HashSet free = new HashSet();
        moved.accumulateFreeBindings(free, f.getBindingEnvironment());
        ArrayList parameters = new ArrayList();
        ArrayList arguments = new ArrayList();
        for (Iterator i = free.iterator(); i.hasNext();) {
            IBinding b = (IBinding) i.next();
            if (b == null)
                continue;
            Type t = b.getBindingType();
            Type resolved = t == null ? null : t.resolveType(f.getTypeEnvironment());
            parameters.add(new Binding(b.getName(), resolved != null ? resolved : t));
            arguments.add(new IdentifierInstruction(b.getName()));
        }

        String name;
        int k = 0;
        do {
            name = f.getName() + "$split" + (k++);
        } while (m_program.getFunction(name) != null);

        Type movedType = moved.getType(f.getTypeEnvironment(), f.getBindingEnvironment());
        Type resolvedMovedType = movedType.resolveType(f.getTypeEnvironment());
        Function part = new Function(name, (Binding[]) parameters.toArray(new Binding[parameters.size()]), moved);
        part.setReturnType(resolvedMovedType != null ? resolvedMovedType : movedType);
        m_program.addFunction(part);
        last.setBody(new FunctionCallInstruction(name, (Instruction[]) arguments.toArray(new Instruction[arguments.size()])));
        try {
            part.typeCheckReduced(m_program, new LinkedList());
            f.clearReducedTypeInformation();
            f.typeCheckReduced(m_program, new LinkedList());
        } catch (TypeCheckException e) {
            throw new XylemError("ERR_SYSTEM", "splitting " + f.getName() + ": " + e.getMessage());
        }
        return part;
    }

    private final Program m_program;
}
