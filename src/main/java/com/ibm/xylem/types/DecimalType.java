/*
 * Describes the decimal numeric type, backed by BigDecimal, as one shared instance. It supplies
 * both the compile-time folding of operators and the Java source text emitted for them.
 * evaluateOperation computes results on BigDecimal values, while the string form of
 * generateCodeForOperation emits the matching method calls. Both must therefore agree on operator
 * codes, on the six-digit scale and on half-up rounding for division. The bytecode form of
 * generateCodeForOperation throws for every operator.
 */
package com.ibm.xylem.types;

import org.apache.bcel.generic.ObjectType;
import org.apache.bcel.generic.Type;
import com.ibm.xylem.JavaClassWrapper;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;

import java.io.ObjectStreamException;
import java.math.BigDecimal;

/**
 * Singleton numerical type implemented by java.math.BigDecimal
 */
public final class DecimalType extends SingletonType implements INumericalType {
    private static final long serialVersionUID = -8135514283342527595L;

    /**
     * The only instance. The private constructor and readResolve keep every reference,
     * deserialized ones included, resolved to it.
     */
    public static final DecimalType s_decimalType = new DecimalType();
    /**
     * Digits kept after the decimal point by division, both when folding and in generated code.
     * For example, 1 divided by 3 gives 0.333333.
     */
    public static final int DECIMAL_SCALE = 6;
    public static final ObjectType s_bcelType = new ObjectType("java.math.BigDecimal");

    /**
     * Indexed directly by operator code, so codes 0 to 3 must stay in this add, subtract,
     * multiply, divide order.
     */
    private static String[] s_arithmeticMethodNames = {"add", "subtract", "multiply", "divide"};

    private DecimalType() {}
    
    /**
     * cloning returns the singleton itself
     */
    public Object clone() throws CloneNotSupportedException {
        return this;
    }

    /**
     * the toString name is the Java class name of the implementation type
     */
    public String toString() {
        return "java.math.BigDecimal";
    }
    
    public Type getImplementationType(BCELCodeGenerationHelper helper) {
        return s_bcelType;
    }

    public JavaClassWrapper getJavaType() {
        return new JavaClassWrapper(java.math.BigDecimal.class);
    }

    /**
     * Both values must be BigDecimal, or the casts throw ClassCastException. Any code not listed
     * is passed to the int type's comparison evaluation.
     */
    public Object evaluateOperation(Object value1, Object value2, int op1) {
        java.math.BigDecimal decimal1 = (java.math.BigDecimal) value1;
        java.math.BigDecimal decimal2 = (java.math.BigDecimal) value2;

        switch (op1) {
	     case 0: return decimal1.add (decimal2);
             case 1: return decimal1.subtract (decimal2);
             // Equality goes through compareTo rather than equals, so 2.0 and 2.00 count as equal.
             case 9: return decimal1.compareTo (decimal2) == 0 ? Boolean.TRUE : Boolean.FALSE;
             case 2: return decimal1.multiply (decimal2);
             // Rounds half up at scale six, so 2 divided by 3 gives 0.666667. A zero divisor
             // throws ArithmeticException.
             case 3: return decimal1.divide (decimal2, DECIMAL_SCALE, BigDecimal.ROUND_HALF_UP);
             case 4: throw new UnsupportedOperationException ("modulo not supported on BigDecimal");
             // Unary: value2 is cast but never used, so it may be null.
             case 16: return decimal1.negate ();

             case 10: throw new UnsupportedOperationException ("Bitwise operators not supported on BigDecimal");
             case 11: throw new UnsupportedOperationException ("Bitwise operators not supported on BigDecimal");
             case 12: throw new UnsupportedOperationException ("Bitwise operators not supported on BigDecimal");
             
             default:
        	return IntType.s_intType.evaluateComparisonOperation (value1, value2, op1);
        }
    }

    public void generateCodeForOperation(InstructionListBuilder ilb, int op1) {
        throw new UnsupportedOperationException();
    }

    /**
     * Builds a Java source expression from two operand expressions that were already generated.
     * Each operand is wrapped in parentheses so that a compound operand still binds as the method
     * receiver.
     */
    public String generateCodeForOperation(String argument1, String argument2, int op1) {
    	switch (op1)
    	{
    		case 0: case 1: case 2:
    			return "(" + argument1 + ")." + s_arithmeticMethodNames[op1] +
                      "(" + argument2 + ")";
    		case 3:
    			// With operands a and b this yields
    			// (a).divide(b,6,java.math.BigDecimal.ROUND_HALF_UP), matching the rounding used
    			// in evaluateOperation.
    			return "(" + argument1 + ")." + s_arithmeticMethodNames[op1] +
                   "(" + argument2 + "," + DECIMAL_SCALE + ",java.math.BigDecimal.ROUND_HALF_UP)";
            case 4:
                throw new UnsupportedOperationException ("modulo not supported on BigDecimal");

            case 10: case 11: case 12:
                throw new UnsupportedOperationException ("Bitwise operators not supported on BigDecimal");
            case 16:
                return "(" + argument1 + ").negate()";
    	    default:
                // Comparisons become a compareTo test against zero. For example, if getOperator
                // returns "<" for the code, the result is ((a).compareTo(b) < 0).
                return "((" + argument1 + ").compareTo(" + argument2 + ") " + PrimitiveNumericalType.getOperator (op1) + " 0)";
    	}
    }

    /**
     * Serialization hook that swaps any deserialized copy for the singleton.
     */
    private Object readResolve () throws ObjectStreamException {
        return s_decimalType;
    }

    /**
     * Returns a Java expression which evaluates to the 'empty value' for this type.
     */
    public String getDefaultValue() {
        return "new java.math.BigDecimal(0.0)";
    }
}
