/*
 * Describes the byte primitive type through one shared instance. It maps to BCEL's byte type and
 * Java's byte class, folds operations on Byte operands into new Byte values, and emits bytecode
 * for operations. Operators 5 through 9 are emitted through IntType's shared routine, and all
 * other operators go to PrimitiveNumericalType. The private constructor, a clone that returns
 * itself and readResolve together keep s_byteType as the only instance, even after cloning or
 * deserialization.
 */
package com.ibm.xylem.types;

import org.apache.bcel.generic.BasicType;
import org.apache.bcel.generic.Type;
import com.ibm.xylem.JavaClassWrapper;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;

import java.io.ObjectStreamException;

/**
 * A byte type.
 */
public final class ByteType extends PrimitiveNumericalType {

    /**
     * Fixes the serialization stream version, so stored forms stay readable while the class layout
     * stays compatible.
     */
    private static final long serialVersionUID = 5677170977092935158L;

    /**
     * The unique ByteType instance.
     */
    public static final ByteType s_byteType = new ByteType();

    /**
     * Default no-argument constructor. Prevents instances of this object
     * from being created.
     */
    private ByteType()
    {
    }

    public Type getImplementationType(BCELCodeGenerationHelper codeGenerationHelper)
    {
        return BasicType.BYTE;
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
        return "byte";
    }

    public JavaClassWrapper getJavaType()
    {
        return new JavaClassWrapper(byte.class);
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
        // Both operands must be Byte, or the casts throw ClassCastException. Each result is
        // computed in int and then narrowed by the (byte) cast, so it wraps: for example, 100 +
        // 100 = 200 becomes -56.
        switch (operator) {
            case 0: {
                return new Byte((byte) (((Byte)lhs).byteValue() + ((Byte) rhs).byteValue()));
            }
            case 1: {
                return new Byte((byte) (((Byte)lhs).byteValue() - ((Byte) rhs).byteValue()));
            }
            case 2: {
                return new Byte((byte) (((Byte)lhs).byteValue() * ((Byte) rhs).byteValue()));
            }
            case 3: {
                // A zero divisor throws ArithmeticException, and -128 / -1 gives 128 in int, which
                // narrows back to -128.
                return new Byte((byte) (((Byte)lhs).byteValue() / ((Byte) rhs).byteValue()));
            }
            case 4: {
                return new Byte((byte) (((Byte)lhs).byteValue() % ((Byte) rhs).byteValue()));
            }
            case 10: {
                return new Byte((byte) (((Byte)lhs).byteValue() & ((Byte) rhs).byteValue()));
            }
            case 11: {
                return new Byte((byte) (((Byte)lhs).byteValue() | ((Byte) rhs).byteValue()));
            }
            case 12: {
                return new Byte((byte) (((Byte)lhs).byteValue() ^ ((Byte) rhs).byteValue()));
            }
            // Operators with no case above are handed to the inherited comparison evaluator.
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
        // For operators 5 to 9, IntType's routine leaves a true or false constant on the stack.
        if (operator >= 5 && operator <= 9) {
            IntType.generateCodeForIntegerOperation(
                instructionListBuilder,
                operator
            );
        } 
        else {
            super.generateCodeForOperation(instructionListBuilder, operator);
        }
    }

    /**
     * Java serialization calls this after reading, which replaces the freshly read copy with
     * s_byteType.
     */
    private Object readResolve()
      throws ObjectStreamException
    {
        return s_byteType;
    }

    /**
     * Return the String-form of this Types default value.
     */
    public String getDefaultValue()
    {
        return "0";
    }

}
