package com.ibm.xylem;

/**
 * A pattern of match2: it type checks as a destruction of the matched value, and desugars into
 * the tests and bindings that take it apart.
 */
public interface IMatchDestructable {
    /** Makes the code of a branch, when it is needed. */
    interface Generator {
        Instruction generate();
    }

    /** A Generator of code made beforehand. */
    class FixedGenerator implements Generator {
        private final Instruction m_instruction;

        public FixedGenerator(Instruction instruction) {
            m_instruction = instruction;
        }

        public Instruction generate() {
            return m_instruction;
        }
    }

    /** The type of the values the pattern matches; new pattern variables are bound in the environment. */
    Type typeCheckDestruction(TypeEnvironment typeEnvironment, BindingEnvironment bindingEnvironment)
            throws TypeCheckException;

    /**
     * Code that tests the value of binding against the pattern, and runs the code of matched or
     * failed.
     */
    Instruction desugarDestruction(Instruction binding, ReductionHelper helper, Generator matched,
                                   Generator failed, BindingEnvironment bindingEnvironment);
}
