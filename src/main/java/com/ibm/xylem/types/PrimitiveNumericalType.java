/*
 * Describes primitive numeric types, with binary operators named by integer codes that index a
 * shared operator table: codes 0 to 4 are arithmetic, 5 to 9 are comparisons, and 10 to 15 are
 * bitwise and shift operators. The same code is used in three ways. It is turned into Java source
 * text, it is evaluated on boxed values, and it is emitted as BCEL bytecode through the
 * instruction list builder. Subclasses supply the implementation type and the per-type evaluation.
 */
package com.ibm.xylem.types;

import org.apache.bcel.generic.InstructionConstants;
import org.apache.bcel.generic.InstructionFactory;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;

abstract public class PrimitiveNumericalType extends SingletonType implements
        IPrimitiveType, INumericalType {
    
    private static final long serialVersionUID = -3024613341486006823L;
    
    /**
     * The position in this array is the operator code used by every method here, so reordering it
     * changes the meaning of stored codes.
     */
    private static final String[] s_operators = {"+", "-", "*", "/", "%", ">", ">=", "<", "<=", "==", "&", "|", "^", "<<", ">>", ">>>"};
    /**
     * Runs parallel to s_operators, so both arrays must keep the same length and order.
     */
    private static final boolean[] s_isComparisonOperator = {false, false, false, false, false, true, true, true, true, true, false, false, false, false, false, false};
    
    public static int getOperatorSize() {
        return s_operators.length;
    }
    
    public static String getOperator(int operator) {
        if (operator >= getOperatorSize() || operator < 0) {
            return null;
        }
        return s_operators[operator];
    }
    
    public static boolean isComparisonOperator(int operator) {
        if (operator >= s_isComparisonOperator.length || operator < 0) {
            return false;
        }
        return s_isComparisonOperator[operator];
    }
    
    /**
     * Comparisons yield boolean and get no cast, while other results are cast to this type's name.
     * For example, "a", "b" and 0 on the short type give "((short) ((a) + (b)))", and code 5 gives
     * "(((a) > (b)))".
     */
    public final String generateCodeForOperation(String leftOperand, String rightOperand, int operation) {
        return "(" + 
                (s_isComparisonOperator[operation] ? "" :
                            "(" + toString() + ") ") + 
                "((" + leftOperand + ") " + s_operators[operation] + " (" + rightOperand + ")))";
    }
    
    public final Object evaluateComparisonOperation(Object leftOperand, Object rightOperand, int operation) {
        return evaluateComparisonOperationHelper(leftOperand, rightOperand, operation);
    }

    /**
     * Casts the left operand to Comparable. EQ uses equals rather than compareTo, and any code
     * outside 5 to 9 throws IllegalArgumentException.
     */
    public static final Object evaluateComparisonOperationHelper(Object leftOperand, Object rightOperand, int operation) {
        Comparable left = (Comparable)leftOperand;
        switch (operation) {
        case 5: // GT
            return left.compareTo(rightOperand) > 0 ? Boolean.TRUE : Boolean.FALSE;
        case 6: // GE
            return left.compareTo(rightOperand) >= 0 ? Boolean.TRUE : Boolean.FALSE;
        case 7: // LT
            return left.compareTo(rightOperand) < 0 ? Boolean.TRUE : Boolean.FALSE;
        case 8: // LE
            return left.compareTo(rightOperand) <= 0 ? Boolean.TRUE : Boolean.FALSE;
        case 9: // EQ
            return left.equals(rightOperand) ? Boolean.TRUE : Boolean.FALSE;
        }
        throw new IllegalArgumentException();
    }

    public String generateNullValue(DataFlowCodeGenerationHelper helper) {
        // The null value of a numeric type is zero cast to its implementation name.
        return "((" + getImplementationName(helper) + ") 0)";
    }

    public void generateCodeForOperation(InstructionListBuilder instructionListBuilder, int operation) {
        // Code 4 (remainder) on double or float emits DREM or FREM directly. Every other case goes
        // to the BCEL binary-operation factory with the operator symbol.
        if (operation == 4) {
            if (DoubleType.s_doubleType.equals(this)) {
                instructionListBuilder.append(InstructionConstants.DREM);
                return;
            } else if (FloatType.s_floatType.equals(this)) {
                instructionListBuilder.append(InstructionConstants.FREM);
                return;
            }
        }
        instructionListBuilder.append(InstructionFactory.createBinaryOperation(s_operators[operation], getImplementationType(instructionListBuilder.getCodeGenerationHelper())));
    }    

}
