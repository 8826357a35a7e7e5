package com.ibm.xylem.builders;

import com.ibm.xylem.Instruction;
import com.ibm.xylem.ReductionHelper;
import com.ibm.xylem.instructions.IdentifierInstruction;
import com.ibm.xylem.instructions.LetInstruction;

import java.util.ArrayList;

/**
 * Builds a chain of nested lets in reduced form: bind gives each value a fresh name and returns a
 * reference to it, and packageUp wraps the lets, the first bound outermost, around a body.
 */
public class LetChainBuilder {
    private final ArrayList m_lets = new ArrayList();

    public IdentifierInstruction bind(Instruction value) {
        Integer name = ReductionHelper.generateIntermediateIdentifier2();
        m_lets.add(new LetInstruction(name, value, null));
        return new IdentifierInstruction(name);
    }

    public Instruction packageUp(Instruction body) {
        for (int i = m_lets.size() - 1; i >= 0; i--) {
            LetInstruction let = (LetInstruction) m_lets.get(i);
            let.setBody(body);
            body = let;
        }
        return body;
    }
}
