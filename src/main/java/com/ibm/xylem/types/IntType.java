/*
 * Describes the int primitive type through one shared instance. It maps to BCEL's int type and
 * Java's int class, folds operations on Integer operands into new Integer values, and emits
 * bytecode for operations. Besides its own instructions, it provides
 * generateCodeForIntegerOperation, which ByteType and CharType also call for operators 5 through
 * 9. This routine builds a branch whose opcode is read from s_branchOpcode and pushes true or
 * false. The private constructor, clone and readResolve keep s_intType as the only instance.
 */
package com.ibm.xylem.types;

import org.apache.bcel.generic.BasicType;
import org.apache.bcel.generic.InstructionConstants;
import org.apache.bcel.generic.Type;
import com.ibm.xylem.JavaClassWrapper;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;
import com.ibm.xylem.codegen.bcel.SwitchBuilder;

import java.io.ObjectStreamException;

/**
 * A integer type.
 */
public final class IntType extends PrimitiveNumericalType {

    /**
     * Fixes the serialization stream version, so stored forms stay readable while the class layout
     * stays compatible.
     */
    private static final long serialVersionUID = -8782130193357845114L;

    /**
     * The unique IntType instance.
     */
    public static final IntType s_intType = new IntType();

    /**
     * Default no-argument constructor. Prevents instances of this object
     * from being created.
     */
    private IntType()
    {
    }

    public Type getImplementationType(BCELCodeGenerationHelper codeGenerationHelper)
    {
        return BasicType.INT;
    }

    /**
     * Prevent clone()'s as this instance will be shared.
     */
    protected Object clone()
      throws CloneNotSupportedException
    {
        return this;
    }

    public String toString()
    {
        return "int";
    }

    public JavaClassWrapper getJavaType()
    {
        return new JavaClassWrapper(int.class);
    }

    /**
     * Evaluate an operation on expected values.
     */
    public Object evaluateOperation(
        Object lhs,
        Object rhs,
        int operator
    )
    {
        // Both operands must be Integer, or the casts throw ClassCastException. Results use Java
        // int arithmetic, which wraps on overflow: for example, Integer.MAX_VALUE + 1 gives
        // Integer.MIN_VALUE.
        switch (operator) {
            case 0: {
                return new Integer(((Integer)lhs).intValue() + ((Integer)rhs).intValue());
            }
            case 1: {
                return new Integer(((Integer)lhs).intValue() - ((Integer)rhs).intValue());
            }
            case 2: {
                return new Integer(((Integer)lhs).intValue() * ((Integer)rhs).intValue());
            }
            case 3: {
                // A zero divisor throws ArithmeticException, and Integer.MIN_VALUE / -1 wraps back
                // to Integer.MIN_VALUE.
                return new Integer(((Integer)lhs).intValue() / ((Integer)rhs).intValue());
            }
            case 4: {
                return new Integer(((Integer)lhs).intValue() % ((Integer)rhs).intValue());
            }
            case 10: {
                return new Integer(((Integer)lhs).intValue() & ((Integer)rhs).intValue());
            }
            case 11: {
                return new Integer(((Integer)lhs).intValue() | ((Integer)rhs).intValue());
            }
            case 12: {
                return new Integer(((Integer)lhs).intValue() ^ ((Integer)rhs).intValue());
            }
            // Java uses only the low five bits of the shift count, so 1 << 33 gives 2, not 0.
            case 13: {
                return new Integer(((Integer)lhs).intValue() << ((Integer)rhs).intValue());
            }
            case 14: {
                // This shift keeps the sign bit: -8 >> 1 gives -4.
                return new Integer(((Integer)lhs).intValue() >> ((Integer)rhs).intValue());
            }
            case 15: {
                // This shift fills with zeros: -8 >>> 1 gives 2147483644.
                return new Integer(((Integer)lhs).intValue() >>> ((Integer)rhs).intValue());
            }
            case 16: {
                // Negating Integer.MIN_VALUE overflows and returns Integer.MIN_VALUE unchanged.
                // Only lhs is read; rhs is ignored.
                return new Integer(-(((Integer)lhs).intValue()));
            }
            default: {
                return super.evaluateComparisonOperation(lhs, rhs, operator);
            }
        }
    }

    public void generateCodeForOperation(
        InstructionListBuilder instructionListBuilder,
        int operator
    )
    {
        // Negation needs one instruction that works on the value already on the stack, so no
        // branch is built.
        if (operator == 16) {
            instructionListBuilder.append(InstructionConstants.INEG);
        } 
        else if (operator >= 5 && operator <= 9) {
            generateCodeForIntegerOperation(instructionListBuilder, operator);
        } 
        else {
            super.generateCodeForOperation(instructionListBuilder, operator);
        }
    }

    /**
     * Expects the two operands on the stack and leaves a boolean constant in their place. The test
     * opcode comes from s_branchOpcode[operator], whose entries 0 to 4 are zero, so only operators
     * 5 to 9 give a real opcode. Any operator of 10 or more would throw
     * ArrayIndexOutOfBoundsException.
     */
    public static final void generateCodeForIntegerOperation(
        InstructionListBuilder instructionListBuilder,
        int operator
    )
    {
        SwitchBuilder switcher = new SwitchBuilder(instructionListBuilder, 1);
        switcher.startTest(IntType.s_branchOpcode[operator]);
        // The constant true is pushed on the path where the test succeeds, and false on the else
        // path. The two paths rejoin after endElse.
        instructionListBuilder.appendConstant(true);
        switcher.endTest();
        switcher.startElse();
        instructionListBuilder.appendConstant(false);
        switcher.endElse();
    }

    /**
     * The branch opcodes for the comparison operators, indexed by operator.
     */
    private static short[] s_branchOpcode = {
        0,
        0,
        0,
        0,
        0,
        164,
        161,
        162,
        163,
        160,
    };

    /**
     * Java serialization calls this after reading, which replaces the freshly read copy with
     * s_intType.
     */
    private Object readResolve()
      throws ObjectStreamException
    {
        return s_intType;
    }

    /**
     * Return the String-form of this Types default value.
     */
    public String getDefaultValue()
    {
        return "0";
    }

}
