/*
 * Defines the single shared instance for the Java short type. clone and readResolve both hand back
 * that instance, so copying or deserializing never creates a second one. It evaluates operator
 * codes on boxed Short values and routes comparison bytecode to the integer helper.
 */
package com.ibm.xylem.types;

import org.apache.bcel.generic.BasicType;
import org.apache.bcel.generic.Type;
import com.ibm.xylem.JavaClassWrapper;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;

import java.io.ObjectStreamException;

public final class ShortType extends PrimitiveNumericalType {
    
    private static final long serialVersionUID = 1519602776651525772L;

    private ShortType() {
    }

    public static final ShortType s_shortType = new ShortType();
    
    public Type getImplementationType(BCELCodeGenerationHelper helper) {
        return BasicType.SHORT;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        return this;
    }
    
    @Override
    public String toString() {
        return "short";
    }

    public JavaClassWrapper getJavaType() {
        return new JavaClassWrapper(short.class);
    }

    @Override
    public String getDefaultValue() {
        return "0";
    }

    /**
     * Each arithmetic and bitwise result is cast back to short, so overflow wraps; for example,
     * 30000 + 10000 gives -25536. Division or remainder by zero throws ArithmeticException.
     */
    public Object evaluateOperation(Object leftOperand, Object rightOperand, int operation) {
        switch (operation) {
        case 0:
            return new Short((short)(((Short)leftOperand).shortValue() + ((Short)rightOperand).shortValue()));  
        case 1:
            return new Short((short)(((Short)leftOperand).shortValue() - ((Short)rightOperand).shortValue()));
        case 2:
            return new Short((short)(((Short)leftOperand).shortValue() * ((Short)rightOperand).shortValue())); 
        case 3:
            return new Short((short)(((Short)leftOperand).shortValue() / ((Short)rightOperand).shortValue())); 
        case 4:
            return new Short((short)(((Short)leftOperand).shortValue() % ((Short)rightOperand).shortValue()));
        case 10: // AND
            return new Short((short)(((Short)leftOperand).shortValue() & ((Short)rightOperand).shortValue()));
        case 11: // OR
            return new Short((short)(((Short)leftOperand).shortValue() | ((Short)rightOperand).shortValue()));
        case 12: // XOR
            return new Short((short)(((Short)leftOperand).shortValue() ^ ((Short)rightOperand).shortValue()));
        // Negation ignores rightOperand.
        case 16: // NEG
            return new Short((short)-((Short)leftOperand).shortValue());
        default:
            // Comparison codes 5 to 9 are evaluated by the shared helper, while the shift codes 13
            // to 15 reach it too and throw IllegalArgumentException.
            return super.evaluateComparisonOperation(leftOperand, rightOperand, operation);
        }
    }
    
    @Override
    public void generateCodeForOperation(InstructionListBuilder instructionListBuilder, int operation) {
        // Comparisons use the integer code path because the JVM holds short values on the stack as
        // int.
        if (operation >= 5 && operation <= 9) {
            IntType.generateCodeForIntegerOperation(instructionListBuilder, operation);
        } else {
            super.generateCodeForOperation(instructionListBuilder, operation);
        }
    }     

    private Object readResolve() throws ObjectStreamException {
        return s_shortType;
    }    
}
