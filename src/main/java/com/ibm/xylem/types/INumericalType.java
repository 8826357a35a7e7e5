package com.ibm.xylem.types;

import com.ibm.xylem.codegen.bcel.InstructionListBuilder;

/**
 * A type with the numerical operators of PrimitiveNumericalType (operator codes 0 to 16).
 */
public interface INumericalType {
    /** Interprets the operator on two values of this type (rhs unused for negation, 16). */
    Object evaluateOperation(Object lhs, Object rhs, int operator);

    /** Byte code for the operator, with the operands on the stack. */
    void generateCodeForOperation(InstructionListBuilder builder, int operator);

    /** A source expression for the operator applied to two source expressions. */
    String generateCodeForOperation(String lhs, String rhs, int operator);
}
