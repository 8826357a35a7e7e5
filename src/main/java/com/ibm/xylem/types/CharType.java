/*
 * Describes the char primitive type through one shared instance. It maps to BCEL's char type and
 * Java's char class, folds operations on Character operands into new Character values, and emits
 * bytecode for operations. Operators 5 through 9 are emitted through IntType's shared routine, and
 * all other operators go to PrimitiveNumericalType. The private constructor, a clone that returns
 * itself and readResolve keep s_charType as the only instance.
 */
package com.ibm.xylem.types;

import org.apache.bcel.generic.BasicType;
import org.apache.bcel.generic.Type;
import com.ibm.xylem.JavaClassWrapper;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;
import com.ibm.xylem.utils.XylemError;

import java.io.ObjectStreamException;

/**
 * A char type.
 */
public final class CharType extends PrimitiveNumericalType {

    /**
     * Fixes the serialization stream version, so stored forms stay readable while the class layout
     * stays compatible.
     */
    private static final long serialVersionUID = 8499786819054384216L;

    /**
     * The unique CharType instance.
     */
    public static final CharType s_charType = new CharType();

    /**
     * Default no-argument constructor. Prevents instances of this object
     * from being created.
     */
    private CharType()
    {
    }

    public Type getImplementationType(BCELCodeGenerationHelper codeGenerationHelper)
    {
        return BasicType.CHAR;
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
        return "char";
    }

    public JavaClassWrapper getJavaType()
    {
        return new JavaClassWrapper(char.class);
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
        switch (operator) {
            case 0: {
                return new Character(
                    (char) (((Character)lhs).charValue() + ((Character)rhs).charValue())
                );
            }
            case 1: {
                return new Character(
                    (char) (((Character)lhs).charValue() - ((Character)rhs).charValue())
                );
            }
            case 2: {
                return new Character(
                    (char) (((Character)lhs).charValue() * ((Character)rhs).charValue())
                );
            }
            case 3: {
                // A zero divisor throws ArithmeticException. Because char is unsigned, no negative
                // quotient can arise.
                return new Character(
                    (char) (((Character)lhs).charValue() / ((Character)rhs).charValue())
                );
            }
            case 4: {
                return new Character(
                    (char) (((Character)lhs).charValue() % ((Character)rhs).charValue())
                );
            }
            case 10: {
                return new Character(
                    (char) (((Character)lhs).charValue() & ((Character)rhs).charValue())
                );
            }
            case 11: {
                return new Character(
                    (char) (((Character)lhs).charValue() | ((Character)rhs).charValue())
                );
            }
            case 12: {
                return new Character(
                    (char) (((Character)lhs).charValue() ^ ((Character)rhs).charValue())
                );
            }
            // Negation is rejected with an error here instead of falling through to the comparison
            // evaluator below.
            case 16: {
                throw new XylemError("ERR_SYSTEM", "Negation is not supported on char data.");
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
     * s_charType.
     */
    private Object readResolve()
      throws ObjectStreamException
    {
        return s_charType;
    }

    /**
     * Return the String-form of this Types default value.
     */
    public String getDefaultValue()
    {
        // The default is given as the text of a quoted char literal, not as a number.
        return "'a'";
    }

}
