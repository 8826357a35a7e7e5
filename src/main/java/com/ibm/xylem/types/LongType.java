/*
 * Describes the 64-bit integer type as one shared instance, implemented by the Java primitive
 * long. evaluateOperation folds arithmetic and bitwise operators on boxed Long values.
 * generateCodeForOperation emits bytecode itself only for comparison codes 5 to 9 and leaves every
 * other operator to the parent class.
 */
package com.ibm.xylem.types;

import org.apache.bcel.generic.BasicType;
import org.apache.bcel.generic.Type;
import com.ibm.xylem.JavaClassWrapper;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;
import com.ibm.xylem.codegen.bcel.SwitchBuilder;

import java.io.ObjectStreamException;

public final class LongType extends PrimitiveNumericalType {
    private static final long serialVersionUID = -2404025752571691365L;

    /**
     * Shared instance. The private constructor and readResolve keep deserialized copies resolved
     * to it.
     */
    public static final LongType s_longType = new LongType();

    // branch opcodes jumping to the 'else' part for the comparison operators
    private static short[] s_branchOpcode = {0,0,0,0,0,
        158,
        155,
        156,
        157,
        154};

    private LongType() {}

    public Type getImplementationType(BCELCodeGenerationHelper helper) {
        return BasicType.LONG;
    }

    /**
     * never use this
     */
    protected Object clone() throws CloneNotSupportedException {
        return this;
    }

    /**
     * This name corresponds to the Java primitive type used to implement
     * longs.
     */
    public String toString() {
        return "long";
    }

    public JavaClassWrapper getJavaType() {
        return new JavaClassWrapper(Long.TYPE);
    }

    /**
     * Both operands must be Long; unary negation reads only value1. Results wrap on overflow, so
     * Long.MAX_VALUE plus 1 gives Long.MIN_VALUE.
     */
    public Object evaluateOperation(Object value1, Object value2, int op1) {
        switch (op1) {
          case 0: return new Long(((Long) value1).longValue() + ((Long) value2).longValue());
          case 1: return new Long(((Long) value1).longValue() - ((Long) value2).longValue());
          case 2: return new Long(((Long) value1).longValue() * ((Long) value2).longValue());
          // Division truncates toward zero, so -7 / 2 is -3 and -7 % 2 is -1. A zero divisor
          // throws ArithmeticException here and in the remainder case.
          case 3: return new Long(((Long) value1).longValue() / ((Long) value2).longValue());
          case 4: return new Long(((Long) value1).longValue() % ((Long) value2).longValue());
          case 10: return new Long(((Long) value1).longValue() & ((Long) value2).longValue());
          case 11: return new Long(((Long) value1).longValue() | ((Long) value2).longValue());
          case 12: return new Long(((Long) value1).longValue() ^ ((Long) value2).longValue());
          case 16: return new Long(-((Long) value1).longValue());
          // Any code not handled above, comparisons among them, is folded by the parent class.
          default: return super.evaluateComparisonOperation (value1, value2, op1);
        }
    }

    public void generateCodeForOperation(InstructionListBuilder ilb, int op1) {
        if (op1 >= 5 && op1 <= 9) {
            // LCMP replaces the two longs on the stack with an int of -1, 0 or 1, which the branch
            // opcode chosen for this operator then tests.
            ilb.appendLCmp();
            
            // The test part pushes true and the else part pushes false, leaving one boolean as the
            // comparison result.
            SwitchBuilder switchBuilder = new SwitchBuilder (ilb, 1);
            switchBuilder.startTest (s_branchOpcode[op1]);
            ilb.appendConstant (true);
            switchBuilder.endTest();
            switchBuilder.startElse();
            ilb.appendConstant (false);
            switchBuilder.endElse();
        }
        else super.generateCodeForOperation (ilb, op1);
    }

    /**
        * @return the singleton 'long'
     */
    private Object readResolve () throws ObjectStreamException {
        return s_longType;
    }

    /**
     * Returns a Java expression which evaluates to the 'empty value' for this type.
     */
    public String getDefaultValue() {
        return "0";
    }
}
