/*
 * Wraps a float as an XML data-model item, with conversions, arithmetic and comparisons. Each
 * binary operation branches on the other operand's primitive id. Ids 0 and 3 widen this value to
 * double and give an XDouble. Ids 2, 4 and 5 stay in float arithmetic and give an XFloat. Any
 * other id raises TypeError, except that multiply also accepts durations. Every comparison goes
 * through the static compare, which yields NaN when either side is NaN and otherwise -1, 0 or 1.
 */
package com.ibm.xtq.xml.datamodel;

import com.ibm.xtq.xml.types.ItemType;
import com.ibm.xtq.xml.types.Type;
import com.ibm.xtq.xml.types.TypeError;
import com.ibm.xtq.xml.xdm.res.XMLMessages;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * The class to represent an item of float
 */
public class XFloat extends XItemBase {
    /**
     * Set only in the constructors; each arithmetic method returns a new item instead of changing
     * this value.
     */
    private float m_value;	// The value

    public XFloat(float value) {
        m_value = value;
        m_type = Type.FLOAT;
    }

    /**
     * Lets a caller attach an item type other than Type.FLOAT to the same float value, while
     * getPrimitiveId still reports 2.
     */
    public XFloat(float value, ItemType type) {
        m_value = value;
        m_type = type;
    }

    /**
     * Id 2 is grouped with 4 and 5 in every switch of this class, so two XFloat items always use
     * float arithmetic.
     */
    public int getPrimitiveId() {
        return 2;
    }

    public static XFloat valueOf(float value) {
        return new XFloat(value);
    }

    public static XFloat valueOf(String value) {
        // The text is converted by CastLibrary.toFloat and the result gets the default Type.FLOAT.
        return new XFloat(CastLibrary.toFloat(value));
    }

    public float getCurrentItemAsFloat() throws TypeError {
        return m_value;
    }

    @Override
    public double getCurrentItemAsDouble() throws TypeError {
        return (double) m_value;
    }

    @Override
    public boolean toBoolean( ) {
        return CastLibrary.toBoolean(m_value);
    }

    @Override
    public BigDecimal toDecimal( ) {
        return CastLibrary.toDecimal(m_value);
    }

    @Override
    public double toDouble( ) {
        return CastLibrary.toDouble(m_value);
    }

    @Override
    public float toFloat( ) {
        return m_value;
    }

    @Override
    public BigInteger toInteger( ) {
        return CastLibrary.toInteger(m_value);
    }

    @Override
    public String toString( ) {
        return CastLibrary.toString(m_value);
    }

    @Override
    public XUntypedAtomic toUntypedAtomic( ) {
        // Uses the same text as toString, so the untyped value and the string form always match.
        return new XUntypedAtomic(toString( ));
    }

    @Override
    public XItem add(XItem x) throws TypeError {
        // Ids 0 and 3 add x as a double and give an XDouble; ids 2, 4 and 5 add x as a float and
        // give an XFloat; any other id falls out of the switch to the TypeError below.
        switch (x.getPrimitiveId()) {
            case 0:
            case 3:
                return new XDouble(m_value + x.toDouble( ));
            case 2:
            case 4:
            case 5:
                return new XFloat(m_value + x.toFloat( ));
        }
        throw new TypeError( );
    }

    @Override
    public XItem subtract(XItem x) throws TypeError {
        switch (x.getPrimitiveId( )) {
            case 0:
            case 3:
                return new XDouble(m_value - x.toDouble( ));
            case 2:
            case 4:
            case 5:
                return new XFloat(m_value - x.toFloat( ));
            default:
                throw new TypeError( );
        }
    }

    @Override
    public XItem multiply(XItem x) throws TypeError {
        switch (x.getPrimitiveId( )) {
            case 0:
            case 3:
                return new XDouble(m_value * x.toDouble( ));
            case 2:
            case 4:
            case 5:
                return new XFloat(m_value * x.toFloat( ));
            // A float times a duration is delegated to the duration: id 8 multiplies x as a
            // day-time duration and id 7 as a year-month duration, each by this value as a double,
            // so 2.5f calls multiply(2.5) on that duration.
            case 8:
                return x.toDayTimeDuration().multiply(toDouble());
            case 7:
                return x.toYearMonthDuration().multiply(toDouble());
            default:
                throw new TypeError( );
        }
    }

    @Override
    public XItem divide(XItem x) throws TypeError {
        switch (x.getPrimitiveId( )) {
            case 0:
            case 3:
                // Java floating-point division applies, so a zero divisor gives infinity or NaN
                // rather than an exception; 1.0f / 0.0f yields positive infinity.
                return new XDouble(m_value / x.toDouble( ));
            case 2:
            case 4:
            case 5:
                return new XFloat(m_value / x.toFloat( ));
            default:
                throw new TypeError( );
        }
    }

    public float idiv(float x) throws TypeError
    {
        throw new TypeError( );
    }

    @Override
    public final XItem mod(XItem x) throws TypeError {
        // Unlike the other arithmetic methods, an unmatched id here raises a TypeError whose
        // TYPE_ERR_TYPE_UNMATCH message is built from both item types.
        switch (x.getPrimitiveId()) {
            case 2:
            case 4:
            case 5:
                return new XFloat(this.mod(x.toFloat()));
            case 0:
            case 3:
                return new XDouble(toDouble() % x.toDouble());
        }
        throw new TypeError(XMLMessages.createXMLMessage("TYPE_ERR_TYPE_UNMATCH",
                new Object[] { getType(), x.getType()}));
    }

    public final float mod(float x) throws TypeError {
        // Java's % on floats keeps the sign of the dividend: -5.5f % 2.0f is -1.5f, and a zero
        // divisor yields NaN.
        return m_value % x;
    }

    @Override
    public XItem negate( ) throws TypeError {
        // Negating 0.0f gives -0.0f, which compare still treats as equal to 0.0f.
        return new XFloat(-m_value);
    }

    @Override
    public boolean equals(XItem x) throws TypeError {
        // Ids 2, 4 and 5 are compared as floats and id 3 as doubles through XDouble.compare; every
        // other id raises TypeError.
        switch (x.getPrimitiveId( )) {
            case 2:
            case 4:
            case 5:
                return this.equals(x.toFloat( ));
            case 3:
                // A NaN result is treated as unequal rather than raising an error.
                double r_d = XDouble.compare(m_value, x.toDouble( ));
                if (Double.isNaN(r_d)) {
                    return false;
                }
                return r_d == 0;
            default:
                throw new TypeError( );
        }
    }

    public final boolean equals(float f2) throws TypeError {
        // Because compare returns NaN when either side is NaN, NaN is unequal even to NaN;
        // otherwise 0 means equal, with -0.0f equal to 0.0f.
        float r = compare(m_value, f2);
        if (Float.isNaN(r)) {
            return false;
        }
        return r == 0;
    }

    public final boolean notEquals(float f2) throws TypeError {
        return !equals(f2);
    }

    @Override
    public int compareTo(XItem x) throws TypeError {
        switch (x.getPrimitiveId( )) {
            case 2:
            case 4:
            case 5:
                return compareTo(x.toFloat( ));
            case 3:
                // The float is wrapped in a temporary XDouble, so XDouble's ordering decides the
                // result against id 3.
                return new XDouble(m_value).compareTo(x.toDouble( ));
            default:
                throw new TypeError( );
        }
    }

    /**
     * NaN is equal to itself and orders before every other number, as in a sort.
     */
    public final int compareTo(float f2) throws TypeError {
        float r = compare(m_value, f2);
        if (Float.isNaN(r)) {
            // Boolean.compare(false, true) is -1, so a NaN left side against a number gives -1, a
            // number against NaN gives 1, and two NaNs give 0.
            return Boolean.compare(!Float.isNaN(m_value), !Float.isNaN(f2));
        }
        // Past the NaN check, compare returns only -1, 0 or 1, so the cast loses nothing.
        return (int)r;
    }

    public final boolean greaterThan(float f2) throws TypeError {
        // The four ordering predicates all return false when either side is NaN, so for NaN both
        // lessThan and greaterOrEquals are false.
        float r_float = compare(m_value, f2);
        if (Float.isNaN(r_float)) {
            return false;
        }
        return r_float > 0;
    }

    public final boolean greaterOrEquals(float f2) throws TypeError {
        float r_float = compare(m_value, f2);
        if (Float.isNaN(r_float)) {
            return false;
        }
        return r_float >= 0;
    }

    public final boolean lessThan(float f2) throws TypeError {
        float r_float = compare(m_value, f2);
        if (Float.isNaN(r_float)) {
            return false;
        }
        return r_float < 0;
    }

    public final boolean lessOrEquals(float f2) throws TypeError {
        float r_float = compare(m_value, f2);
        if (Float.isNaN(r_float)) {
            return false;
        }
        return r_float <= 0;
    }

    /**
     * Infinities are settled before the plain comparison: POSITIVE_INFINITY against 5f gives 1,
     * and against POSITIVE_INFINITY gives 0.
     */
    public static final float compare(float val1, float val2) {
        //check for NaN's,
        //+/- inf
        //+/- 0
        //normal floats
        if (Float.isNaN(val1) || Float.isNaN(val2)) {
            return Float.NaN;
        }
        //positive/negative zero (they are the same)
        if ((val1 == -0.0f && val2 == 0.0f) || (val1 == 0.0f && val2 == -0.0f)) {
            return 0;
        }
        //val1 is +infinty
        if (val1 == Float.POSITIVE_INFINITY) {
            return (val2 == Float.POSITIVE_INFINITY) ? 0 : 1;
        }
        //val 1 is -infinity
        if (val1 == Float.NEGATIVE_INFINITY) {
            return (val2 == Float.NEGATIVE_INFINITY) ? 0 : -1;
        }

        //val 2 is +infinity
        if (val2 == Float.POSITIVE_INFINITY) {
            return (val1 == Float.POSITIVE_INFINITY) ? 0 : -1;
        }
        //val 2 is -infinity
        if (val2 == Float.NEGATIVE_INFINITY) {
            return (val1 == Float.NEGATIVE_INFINITY) ? 0 : 1;
        }

        //val1 is equal to val2
        if (val1 == val2) {
            return 0.0f;
        }

        // Reached only for finite, non-NaN, unequal values.
        if (val1 > val2) {
            return 1;
        }
        else {
            return -1;
        }
    }
}
