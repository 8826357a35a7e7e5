/*
 * Wraps a BigInteger as an integer item and implements the arithmetic and comparison operators
 * against another item by switching on that item's primitive id. Integer with integer stays exact,
 * a decimal partner widens both sides to BigDecimal, a float partner uses float arithmetic, and a
 * double or untyped partner uses double arithmetic. Ids not listed in a switch end in TypeError.
 * Most XItem operators have a BigInteger overload that returns the raw result without wrapping it,
 * and the decimal, float and double conversions are all derived from the single m_value field.
 */
package com.ibm.xtq.xml.datamodel;

import com.ibm.xtq.xml.types.ItemType;
import com.ibm.xtq.xml.types.Type;
import com.ibm.xtq.xml.types.TypeError;
import com.ibm.xtq.xml.xdm.res.XMLMessages;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Inherits the one-item sequence behaviour of XItemBase, so an XInteger is also a sequence
 * positioned on itself.
 */
public class XInteger extends XItemBase
{
	/**
	 * BigInteger copies of the Java primitive limits, which can be compared with m_value through
	 * compareTo without long overflow.
	 */
	public static final BigInteger LONG_MAX				= BigInteger.valueOf(Long.MAX_VALUE);
	public static final BigInteger LONG_MIN				= BigInteger.valueOf(Long.MIN_VALUE);
	public static final BigInteger INT_MAX				= BigInteger.valueOf(Integer.MAX_VALUE);
	public static final BigInteger INT_MIN				= BigInteger.valueOf(Integer.MIN_VALUE);
	public static final BigInteger SHORT_MAX			= BigInteger.valueOf(Short.MAX_VALUE);
	public static final BigInteger SHORT_MIN			= BigInteger.valueOf(Short.MIN_VALUE);
	public static final BigInteger BYTE_MAX				= BigInteger.valueOf(Byte.MAX_VALUE);
	public static final BigInteger BYTE_MIN				= BigInteger.valueOf(Byte.MIN_VALUE);
	/**
	 * Unsigned maxima are 2^n − 1; UNSIGNEDLONG_MAX is 2^64 − 1, which exceeds Long.MAX_VALUE and
	 * so cannot come from BigInteger.valueOf(long).
	 */
	public static final BigInteger UNSIGNEDLONG_MAX		= new BigInteger("18446744073709551615");
	public static final BigInteger UNSIGNEDINT_MAX		= BigInteger.valueOf(4294967295L);
	public static final BigInteger UNSIGNEDSHORT_MAX	= BigInteger.valueOf(65535L);
	public static final BigInteger UNSIGNEDBYTE_MAX		= BigInteger.valueOf(255L);
	/**
	 * The integer held; no method assigns it after construction, so every operator returns a new
	 * object.
	 */
	private BigInteger m_value;

	public int getPrimitiveId()
	{
		// Id 5 is the value the switches below label xs:integer, so two XIntegers always meet in
		// each operator's exact BigInteger branch.
		return 5;
	}

	public XInteger(BigInteger integer)
	{
		m_value = integer;
		m_type = Type.INTEGER;
	}

	/**
	 * Keeps the given ItemType while getPrimitiveId still returns 5, so the tagged item uses the
	 * same integer arithmetic.
	 */
	public XInteger(BigInteger integer, ItemType itemtype)
	{
		m_value = integer;
		m_type = itemtype;
	}

	public static XInteger valueOf(BigInteger integer)
	{
		return new XInteger(integer);
	}

	public static XInteger valueOf(String s)
	{
		// BigInteger(String) accepts an optional sign and decimal digits, e.g. "-42"; other text
		// throws NumberFormatException.
		return new XInteger(new BigInteger(s));
	}

	public BigInteger getCurrentItemAsInteger()
		throws TypeError
	{
		return m_value;
	}

	public BigDecimal getCurrentItemAsDecimal()
		throws TypeError
	{
		// The BigDecimal has scale 0, so 7 becomes 7 rather than 7.0.
		return new BigDecimal(m_value);
	}

	public float getCurrentItemAsFloat()
		throws TypeError
	{
		// floatValue rounds to the nearest float, and magnitudes beyond the float range become
		// infinity.
		return m_value.floatValue();
	}

	public double getCurrentItemAsDouble()
		throws TypeError
	{
		return m_value.doubleValue();
	}

	public boolean toBoolean()
	{
		// Zero is false and any other value is true, e.g. -3 gives true.
		return m_value.signum() != 0;
	}

	public BigDecimal toDecimal()
	{
		return new BigDecimal(m_value);
	}

	public double toDouble()
	{
		return m_value.doubleValue();
	}

	public float toFloat()
	{
		return m_value.floatValue();
	}

	public BigInteger toInteger()
	{
		return m_value;
	}

	public String toString()
	{
		return m_value.toString();
	}

	public XUntypedAtomic toUntypedAtomic()
	{
		return new XUntypedAtomic(toString());
	}

	public XItem add(XItem item)
		throws TypeError
	{
		switch(item.getPrimitiveId())
		{
		case 5: // xs:integer
			// The sum is exact because BigInteger cannot overflow, e.g. LONG_MAX + 1 stays
			// 9223372036854775808.
			return new XInteger(m_value.add(item.toInteger()));

		case 4: // xs:decimal
			// Example: 3 + 1.5 gives XDecimal 4.5.
			return new XDecimal(toDecimal().add(item.toDecimal()));

		case 2: // xs:float
			return new XFloat(m_value.floatValue() + item.toFloat());

		case 3: // xs:double
		case 0: // xs:untypedAtomic
			return new XDouble(m_value.doubleValue() + item.toDouble());
		}
		throw new TypeError();
	}

	public BigInteger add(BigInteger integer)
		throws TypeError
	{
		return m_value.add(integer);
	}

	public XItem subtract(XItem item)
		throws TypeError
	{
		switch(item.getPrimitiveId())
		{
		case 5: // xs:integer
			return new XInteger(m_value.subtract(item.toInteger()));

		case 4: // xs:decimal
			return new XDecimal(toDecimal().subtract(item.toDecimal()));

		case 2: // xs:float
			return new XFloat(m_value.floatValue() - item.toFloat());

		case 3: // xs:double
		case 0: // xs:untypedAtomic
			return new XDouble(m_value.doubleValue() - item.toDouble());
		}
		throw new TypeError();
	}

	public BigInteger subtract(BigInteger integer)
		throws TypeError
	{
		return m_value.subtract(integer);
	}

	public XItem multiply(XItem item)
		throws TypeError
	{
		switch(item.getPrimitiveId())
		{
		case 5: // xs:integer
			return new XInteger(m_value.multiply(item.toInteger()));

		case 4: // xs:decimal
			return new XDecimal(toDecimal().multiply(item.toDecimal()));

		case 2: // xs:float
			return new XFloat(m_value.floatValue() * item.toFloat());

		case 3: // xs:double
		case 0: // xs:untypedAtomic
			return new XDouble(m_value.doubleValue() * item.toDouble());

		case 8: // xs:dayTimeDuration
			// Delegates to the duration's own multiply with this integer as a double, so the
			// result type comes from that duration class.
			return item.toDayTimeDuration().multiply(toDouble());

		case 7: // xs:yearMonthDuration
			return item.toYearMonthDuration().multiply(toDouble());
		}
		throw new TypeError();
	}

	public BigInteger multiply(BigInteger integer)
		throws TypeError
	{
		return m_value.multiply(integer);
	}

	public XItem divide(XItem item)
		throws TypeError
	{
		switch(item.getPrimitiveId())
		{
		case 5: // xs:integer
			// Integer divided by integer yields a decimal, not an integer; see divide(BigInteger)
			// for the scale.
			return new XDecimal(divide(item.toInteger()));

		case 4: // xs:decimal
			// The scale grows with the divisor's scale, e.g. dividing by 0.25 (scale 2) keeps 22
			// fraction digits.
			int precision = item.toDecimal().scale() + 20;
			return new XDecimal(toDecimal().divide(item.toDecimal(), precision, BigDecimal.ROUND_HALF_EVEN));

		case 2: // xs:float
			return new XFloat(m_value.floatValue() / item.toFloat());

		case 3: // xs:double
		case 0: // xs:untypedAtomic
			return new XDouble(m_value.doubleValue() / item.toDouble());
		}
		throw new TypeError();

	}

	/**
	 * Divides with 20 fraction digits, rounding half-even, so 2 div 3 gives
	 * 0.66666666666666666667. A zero divisor makes BigDecimal.divide throw ArithmeticException.
	 */
	public final BigDecimal divide(BigInteger integer)
	{
		BigDecimal value1 = new BigDecimal(m_value);
		BigDecimal value2 = new BigDecimal(integer);
		return value1.divide(value2, 20, BigDecimal.ROUND_HALF_EVEN);
	}

	public XItem idiv(XItem item)
		throws TypeError
	{
		switch(item.getPrimitiveId())
		{
		case 0: // xs:untypedAtomic
		case 5: // xs:integer
			// BigInteger.divide truncates toward zero, so -7 idiv 2 gives -3; a zero divisor
			// throws ArithmeticException.
			return new XInteger(m_value.divide(item.toInteger()));
		}
		throw new TypeError();
	}

	public BigInteger idiv(BigInteger integer)
		throws TypeError
	{
		return m_value.divide(integer);
	}

	public final XItem mod(XItem item)
		throws TypeError
	{
		switch(item.getPrimitiveId())
		{
		case 5: // xs:integer
			// Integer mod keeps the integer type; mod(BigInteger) gives the sign rule.
			return new XInteger(mod(item.toInteger()));

		case 4: // xs:decimal
			// Wraps this value as an XDecimal so that XDecimal's mod computes the decimal
			// remainder.
			XDecimal value = new XDecimal(toDecimal());
			return new XDecimal(value.mod(item.toDecimal()));

		case 2: // xs:float
			// Java's % on floating values takes the sign of the dividend, e.g. -7 % 2 gives -1.0.
			return new XFloat(toFloat() % item.toFloat());

		case 3: // xs:double
		case 0: // xs:untypedAtomic
			return new XDouble(toDouble() % item.toDouble());
		}
		throw new TypeError(XMLMessages.createXMLMessage("TYPE_ERR_TYPE_UNMATCH", new Object[] {getType(), item.getType()}));
	}

	public final BigInteger mod(BigInteger integer)
		throws TypeError
	{
		// The remainder from divideAndRemainder has the dividend's sign: -7 mod 3 gives -1, and 7
		// mod -3 gives 1.
		return m_value.divideAndRemainder(integer)[1];
	}

	public XItem negate()
		throws TypeError
	{
		return new XInteger(m_value.negate());
	}

	/**
	 * Returns the negated BigInteger unwrapped, unlike negate, which builds a new XInteger.
	 */
	public BigInteger _negate()
		throws TypeError
	{
		return m_value.negate();
	}

	public boolean equals(XItem item)
		throws TypeError
	{
		float f;
		double d;
		switch(item.getPrimitiveId())
		{
		case 5: // xs:integer
			return m_value.compareTo(item.toInteger()) == 0;

		case 4: // xs:decimal
			// BigDecimal.compareTo ignores scale, so 2 equals 2.00 here.
			return toDecimal().compareTo(item.toDecimal()) == 0;

		case 2: // xs:float
			f = XFloat.compare(m_value.floatValue(), item.toFloat());
			// Counts as equal only when the comparison result is a number and exactly zero; a NaN
			// result counts as unequal.
			return !Float.isNaN(f) && f == 0.0F;

		case 3: // xs:double
			d = XDouble.compare(m_value.doubleValue(), item.toDouble());
			return !Double.isNaN(d) && d == 0.0D;
		}
		// Ids outside these four cases, untyped included, throw TypeError, although the arithmetic
		// operators accept untyped partners.
		throw new TypeError();
	}

	public final boolean equals(BigInteger integer)
		throws TypeError
	{
		return m_value.compareTo(integer) == 0;
	}

	public final boolean notEquals(BigInteger integer)
		throws TypeError
	{
		return !equals(integer);
	}

	public int compareTo(XItem item)
		throws TypeError
	{
		double d1;
		switch(item.getPrimitiveId())
		{
		case 5: // xs:integer
			return m_value.compareTo(item.toInteger());

		case 4: // xs:decimal
			return toDecimal().compareTo(item.toDecimal());

		case 2: // xs:float
			// The float and double comparisons return floating values, which are converted to int
			// for the result.
			d1 = XFloat.compare(toFloat(), item.toFloat());
			break;

		case 3: // xs:double
			d1 = XDouble.compare(toDouble(), item.toDouble());
			break;

		default:
			// Unlike the other defaults in this class, this error carries a TYPE_ERR_TYPE_UNMATCH
			// message naming both types.
			throw new TypeError(XMLMessages.createXMLMessage("TYPE_ERR_TYPE_UNMATCH", new Object[] {getType(), item.getType()}));
		}
		return (int)d1;
	}

	public final int compareTo(BigInteger integer)
		throws TypeError
	{
		return m_value.compareTo(integer);
	}

	/**
	 * The BigInteger ordering helpers all take the sign of compareTo(BigInteger), that is, of
	 * m_value.compareTo(integer).
	 */
	public final boolean greaterThan(BigInteger integer)
		throws TypeError
	{
		return compareTo(integer) > 0;
	}

	public final boolean greaterOrEquals(BigInteger integer)
		throws TypeError
	{
		return compareTo(integer) >= 0;
	}

	public final boolean lessThan(BigInteger integer)
		throws TypeError
	{
		return compareTo(integer) < 0;
	}

	public final boolean lessOrEquals(BigInteger integer)
		throws TypeError
	{
		return compareTo(integer) <= 0;
	}
}
