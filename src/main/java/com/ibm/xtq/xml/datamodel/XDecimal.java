/*
 * Holds an xs:decimal value as a BigDecimal and does arithmetic and comparison against other
 * items. The arithmetic methods switch on the operand's getPrimitiveId. An untypedAtomic or double
 * operand moves the work into double arithmetic and yields an XDouble, and a float operand yields
 * an XFloat. Decimal and integer operands stay exact in BigDecimal, and any other id raises
 * TypeError with TYPE_ERR_TYPE_UNMATCH. equals and compareTo accept only double, float, decimal
 * and integer operands. The XItem versions of divide, mod and equals delegate the exact case to
 * the BigDecimal overloads, which callers holding an unwrapped operand can also use directly.
 */
package com.ibm.xtq.xml.datamodel;

import com.ibm.xtq.xml.types.ItemType;
import com.ibm.xtq.xml.types.TypeError;
import com.ibm.xtq.xml.xdm.res.XMLMessages;

import java.math.BigDecimal;
import java.math.BigInteger;

public class XDecimal extends XItemBase{
	/**
	 * Fixed at construction, so every operation returns a new item or a raw BigDecimal and leaves
	 * this value unchanged.
	 */
	private final BigDecimal m_value;

	/**
	 * Used by divide and mod when a quotient is cut to its scale: a trailing 5 rounds to the even
	 * neighbour, e.g. 0.125 to two places gives 0.12.
	 */
	public static final int ROUND_MODE = BigDecimal.ROUND_HALF_EVEN;

    /**
     * The XDecimal results of add, subtract, multiply, divide, mod and negate all come from this
     * constructor, so they are typed plain decimal even when this item was built with another
     * type.
     */
    public XDecimal(BigDecimal value)
	{
		m_value = value;
                m_type = com.ibm.xtq.xml.types.Type.DECIMAL;
	}
    
	public XDecimal(BigDecimal value, ItemType type)
	{
		m_value = value;
                m_type = type;
	}


	public final int getPrimitiveId()
	{
		return 4; // Type.DECIMAL
	}


	public static final XDecimal valueOf(BigDecimal value)
	{
		return new XDecimal(value);
	}


	public static final XDecimal valueOf(String str)
	{
		// BigDecimal(String) throws NumberFormatException for text that is not a plain or
		// exponent-form number.
		return new XDecimal(new BigDecimal(str));
	}


	public final BigDecimal getCurrentItemAsDecimal()
		throws TypeError
	{
		return m_value;
	}


	public final float getCurrentItemAsFloat()
		throws TypeError
	{
		return m_value.floatValue();
	}


	public final double getCurrentItemAsDouble()
		throws TypeError
	{
		return m_value.doubleValue();
	}


	public final boolean toBoolean()
	{
            return CastLibrary.toBoolean(m_value);
	}

    public final BigDecimal toDecimal()
	{
            return m_value;
	}


	public final double toDouble()
	{
            return m_value.doubleValue();
	}


	public final BigInteger toInteger()
	{
            // toBigInteger drops the fraction toward zero, so -2.7 gives -2.
            return m_value.toBigInteger();
	}


	public final float toFloat()
	{
            return m_value.floatValue();
	}


	public final String toString()
	{
        return CastLibrary.toString(m_value);
	}


	public final XUntypedAtomic toUntypedAtomic()
	{
		return new XUntypedAtomic(toString());
	}

	public final XItem add(XItem arg1) throws TypeError
	{
		// e.g. 1.5 plus integer 2 stays exact as decimal 3.5, while 1.5 plus double 2.0 becomes
		// XDouble 3.5.
		switch (arg1.getPrimitiveId()) {
			case 0: // untypedAtomic
			case 3: // double
				return new XDouble(toDouble() + arg1.toDouble());
	
			case 2: // float
				return new XFloat(toFloat() + arg1.toFloat());
	
			case 4: // decimal
			case 5: // integer
				return new XDecimal(m_value.add(arg1.toDecimal()));
	
			default:
				throw new TypeError(
					XMLMessages.createXMLMessage("TYPE_ERR_TYPE_UNMATCH", new Object[] {getType(), arg1.getType()}));
		}
	}

	public final BigDecimal add(BigDecimal operand) {
		return m_value.add(operand);
	}
	
	public final XItem subtract(XItem arg1) throws TypeError
	{
		switch (arg1.getPrimitiveId()) {
	
			case 0: // untypedAtomic
			case 3: // double
				return new XDouble(toDouble() - arg1.toDouble());
	
			case 2: // float
				return new XFloat(toFloat() - arg1.toFloat());
	
			case 4: // decimal
			case 5: // integer
				return new XDecimal(m_value.subtract(arg1.toDecimal()));
	
			default:
				throw new TypeError(
					XMLMessages.createXMLMessage("TYPE_ERR_TYPE_UNMATCH", new Object[] {getType(), arg1.getType()}));
		}
	}

	public final BigDecimal subtract(BigDecimal operand) {
		return m_value.subtract(operand);
	}
	
	public final XItem multiply(XItem arg1) throws TypeError
	{
		switch (arg1.getPrimitiveId()) {
	
			case 0: // untypedAtomic
			case 3: // double
				return new XDouble(toDouble() * arg1.toDouble());

			case 2: // float
				return new XFloat(toFloat() * arg1.toFloat());

			case 4: // decimal
			case 5: // integer
				return new XDecimal(m_value.multiply(arg1.toDecimal()));

    		// Scaling a duration is handed to the duration itself with this value as a double, and
    		// the duration's multiply builds the result.
    		case 7: // yearMonthDuration
    			return arg1.toYearMonthDuration().multiply(toDouble());

            case 8: // dayTimeDuration
    			return arg1.toDayTimeDuration().multiply(toDouble());

            default:
                throw new TypeError(
                    XMLMessages.createXMLMessage("TYPE_ERR_TYPE_UNMATCH", new Object[] {getType(), arg1.getType()}));
		}
	}	

	public final BigDecimal multiply(BigDecimal operand) {
		return m_value.multiply(operand);
	}
	

	public final XItem divide(XItem arg1) throws TypeError
	{
		switch (arg1.getPrimitiveId())
		{	
			case 0: // untypedAtomic
				case 3: // double
					return new XDouble(toDouble() / arg1.toDouble());
	
			case 2: // float
				return new XFloat(toFloat() / arg1.toFloat());
	
			case 4: // decimal
			case 5: // integer
				return new XDecimal(divide(arg1.toDecimal()));
	
			default:
				throw new TypeError(
					XMLMessages.createXMLMessage("TYPE_ERR_TYPE_UNMATCH", new Object[] {getType(), arg1.getType()}));
		}
	}

	public final BigDecimal divide(BigDecimal operand)
	{
        // The result scale is both operand scales plus PRECISION, e.g. 1 / 3 gets scale 20 and
        // returns 0.33333333333333333333. A zero operand makes BigDecimal.divide throw
        // ArithmeticException.
        int precision = m_value.scale() + operand.scale() + XDecimal.PRECISION;
        return m_value.divide(operand, precision, ROUND_MODE);
	}

	public final XItem mod(XItem arg1) throws TypeError
	{
		switch (arg1.getPrimitiveId()) {
	
			case 0: // untypedAtomic
			case 3: // double
				return new XDouble(toDouble() % arg1.toDouble());
	
			case 2: // float
				return new XFloat(toFloat() % arg1.toFloat());
	
			case 4: // decimal
			case 5: // integer
				return new XDecimal(mod(arg1.toDecimal()));
	
			default:
				throw new TypeError(
					XMLMessages.createXMLMessage("TYPE_ERR_TYPE_UNMATCH", new Object[] {getType(), arg1.getType()}));
		}
	}

	/**
	 * Remainder as the dividend less the operand times the truncated quotient, e.g. 7 mod 2:
	 * 7 - 3 * 2 = 1. A zero operand throws ArithmeticException from divide.
	 */
	public final BigDecimal mod(BigDecimal operand) throws TypeError
	{
        int precision = m_value.scale() + operand.scale() + XDecimal.PRECISION;
        // The quotient is rounded half-even at this scale before truncation, e.g. 7.5 / 2 at scale
        // 21 is 3.75, which truncates to 3 and leaves 7.5 - 6 = 1.5.
        BigDecimal intQuotient = m_value.divide(operand,precision,ROUND_MODE);

        // throw away the fractional part
        BigDecimal fixedIntQuotient = new BigDecimal(intQuotient.toBigInteger());

	// toBigInteger truncates toward zero, so the remainder keeps the dividend's sign, e.g. -7 mod 2
	// gives -1.
	BigDecimal result = m_value.subtract(fixedIntQuotient.multiply(operand));

        return result;
	}


	public final XItem negate() throws TypeError
	{
		return new XDecimal(m_value.negate());
	}

	public final BigDecimal _negate() throws TypeError
	{
		return m_value.negate();
	}
	public final boolean equals(XItem arg1) throws TypeError
	{
	    // Double and float operands are compared in that precision, and a NaN from the compare
	    // means unordered and answers false. Decimal and integer operands take the exact
	    // BigDecimal path.
	    switch (arg1.getPrimitiveId()) {

	    case 3: { // double
	        double value = XDouble.compare(m_value.doubleValue(), arg1.toDouble());

	        if (Double.isNaN(value))
	            return false;
	        return (value == 0.0);
	    }

	    case 2: { // float
			float value = XFloat.compare(m_value.floatValue(), arg1.toFloat());
	
			if (Float.isNaN(value))
				return false;
			return (value == 0.0);
		}

		case 4: // decimal
		case 5: // integer
			return equals(arg1.toDecimal());

		default:
			throw new TypeError(
					XMLMessages.createXMLMessage("TYPE_ERR_TYPE_UNMATCH", new Object[] {getType(), arg1.getType()}));
		}
	}

	public final boolean equals(BigDecimal operand) throws TypeError
	{
		// compareTo ignores scale, so 2.0 equals 2.00 here although BigDecimal.equals would call
		// them different.
		int value = m_value.compareTo(operand);
		return (value == 0);
	}

	public final boolean notEquals(BigDecimal operand) throws TypeError
	{
		return !equals(operand);
	}

	/**
	 * Unlike the arithmetic methods, this method does not convert an untypedAtomic operand; it
	 * falls to the TypeError branch.
	 */
	public final int compareTo(XItem arg1) throws TypeError
	{
		switch (arg1.getPrimitiveId())
		{
	
		case 3: // double
			return (int) XDouble.compare(toDouble(), arg1.toDouble());
	
		case 2: // float
			return (int) XFloat.compare(toFloat(), arg1.toFloat());
	
		case 4: // decimal
		case 5: // integer
			return m_value.compareTo(arg1.toDecimal());
	
		default:
			throw new TypeError(
				XMLMessages.createXMLMessage("TYPE_ERR_TYPE_UNMATCH", new Object[] {getType(), arg1.getType()}));
		}
	}

	public final int compareTo(BigDecimal operand) throws TypeError
	{
		return m_value.compareTo(operand);
	}
	/**
	 * All four relational helpers reduce to compareTo, so they share its scale-blind ordering:
	 * 1.50 greaterOrEquals 1.5 is true.
	 */
	public final boolean greaterThan(BigDecimal operand) throws TypeError
	{
		return compareTo(operand) > 0;
	}

	
	public final boolean greaterOrEquals(BigDecimal operand) throws TypeError
	{
		return compareTo(operand) >= 0;
	}

	public final boolean lessThan(BigDecimal operand) throws TypeError
	{
		return compareTo(operand) < 0;
	}

	
	public final boolean lessOrEquals(BigDecimal operand) throws TypeError
	{
		return compareTo(operand) <= 0;
	}

	// extra decimal digits of scale for the results of operations that are not exact
	public static final int PRECISION = 20;
}
