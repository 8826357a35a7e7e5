package com.ibm.xtq.xml.datamodel;

import com.ibm.xtq.xml.types.ItemType;
import com.ibm.xtq.xml.types.TypeError;
import com.ibm.xtq.xml.xdm.res.XMLMessages;

import java.math.BigDecimal;
import java.math.BigInteger;

public class XDouble
	extends XItemBase
{

	/**
	 * Only the constructors assign this, so an instance never changes its value.
	 */
	private double m_value;


    public XDouble(double value)
	{
		m_value = value;
                m_type = com.ibm.xtq.xml.types.Type.DOUBLE;
	}
    
	public XDouble(double value, ItemType type)
	{
		m_value = value;
                m_type = type;
	}

	public int getPrimitiveId()
	{
		return 3; // Type.DOUBLE
	}


	public static XDouble valueOf(double value)
	{
		return new XDouble(value);
	}


	public static XDouble valueOf(String str)
	{
		return new XDouble(CastLibrary.toDouble(str));
	}


	public double getCurrentItemAsDouble()
	   	throws TypeError
	{
		return m_value;
	}


    public boolean toBoolean()
	{
		return CastLibrary.toBoolean(m_value);
	}


	public BigDecimal toDecimal()
	{
		return CastLibrary.toDecimal(m_value);
	}


	public double toDouble()
	{
		return m_value;
	}


	public float toFloat()
	{
		return CastLibrary.toFloat(m_value);
	}


	public BigInteger toInteger()
	{
		return CastLibrary.toInteger(m_value);
	}


	public String toString()
	{
		return CastLibrary.toString(m_value);
	}


	public XUntypedAtomic toUntypedAtomic()
	{
		return new XUntypedAtomic(toString());
	}


	public XItem add(XItem arg1)
		throws TypeError
	{
		switch (arg1.getPrimitiveId())
		{

		case 3: // double
		case 2: // float
		case 5: // integer
		case 0: // untypedAtomic
		case 4: // decimal
			return new XDouble(m_value + arg1.toDouble());

		default :
			throw new TypeError();
		}
	}

	public XItem subtract(XItem arg1)
		throws TypeError
	{
		switch (arg1.getPrimitiveId())
		{

		case 3: // double
		case 2: // float
		case 5: // integer
		case 0: // untypedAtomic
		case 4: // decimal
			return new XDouble(m_value - arg1.toDouble());

		default :
			throw new TypeError();
		}
	}

	public XItem multiply(XItem arg1)
		throws TypeError
	{
		switch (arg1.getPrimitiveId())
		{

		case 3: // double
		case 2: // float
		case 5: // integer
		case 0: // untypedAtomic
		case 4: // decimal
			return new XDouble(m_value * arg1.toDouble());

	    case 7: // yearMonthDuration
    			return arg1.toYearMonthDuration().multiply(toDouble());

       	case 8: // dayTimeDuration
    			return arg1.toDayTimeDuration().multiply(toDouble());

		default :
			throw new TypeError(); 
		}
	}

	public XItem divide(XItem arg1)
		throws TypeError
	{
		switch (arg1.getPrimitiveId())
		{

		case 3: // double
		case 2: // float
		case 5: // integer
		case 0: // untypedAtomic
		case 4: // decimal
			// Division follows IEEE 754 with no exception: 1.0 / 0.0 gives Infinity and 0.0 / 0.0
			// gives NaN.
			return new XDouble(m_value / arg1.toDouble());

		default :
			throw new TypeError();
		}
	}
	public double idiv(double operand) throws TypeError
	{
		// Throws TypeError whatever the operand.
		throw new TypeError();
    }

	public final XItem mod(XItem arg1)
		throws TypeError
	{
		switch (arg1.getPrimitiveId())
		{
	
		case 3: // double
		case 2: // float
		case 5: // integer
		case 0: // untypedAtomic
		case 4: // decimal
			return new XDouble(mod(arg1.toDouble()));
	
		default:
			throw new TypeError(
				XMLMessages.createXMLMessage("TYPE_ERR_TYPE_UNMATCH", new Object[] {getType(), arg1.getType()}));
		}
	}

	public final double mod(double operand) throws TypeError
	{
		// Java's % keeps the dividend's sign, e.g. -7.0 % 2.0 is -1.0, and any value % 0.0 is NaN.
		return m_value % operand;
	}

	public XItem negate()
		throws TypeError
	{
		// Negating 0.0 gives -0.0, which compare treats as equal to 0.0.
		return new XDouble(-m_value);
	}

	public boolean equals(XItem arg1)
		throws TypeError
	{
		// Double, float, integer and decimal operands are compared as doubles. Any other id,
		// untypedAtomic included, throws TypeError without a message.
		switch (arg1.getPrimitiveId())
		{

		case 3: // double
		case 2: // float
		case 5: // integer
		case 4: // decimal
			return equals(arg1.toDouble());

		default :
			throw new TypeError();
		}
	}


	public final boolean equals(double operand)
		throws TypeError
	{
		// NaN on either side makes compare return NaN, so NaN equals nothing, not even NaN, and
		// notEquals then answers true.
		double value = compare(m_value, operand);

		if (Double.isNaN(value))
			return false;
		return (value == 0.0);
	}


	public final boolean notEquals(double operand)
		throws TypeError
	{
		return !equals(operand);
	}


	public int compareTo(XItem arg1)
		throws TypeError
	{
		switch (arg1.getPrimitiveId())
		{

		case 3: // double
		case 2: // float
		case 5: // integer
		case 4: // decimal
			return compareTo(arg1.toDouble());

		default :
			throw new TypeError();
		}
	}


	public final int compareTo(double operand)
		throws TypeError
	{
		// compare returns only NaN, -1, 0 or 1. NaN is equal to itself and orders before every
		// other number, as in a sort.
		double value = compare(m_value, operand);

		if (Double.isNaN(value))
			return Boolean.compare(!Double.isNaN(m_value), !Double.isNaN(operand));
		return (int) value;
	}


	public final boolean greaterThan(double operand)
		throws TypeError
	{
		// Because NaN answers false, greaterThan(NaN) and lessOrEquals(NaN) are both false, so
		// these helpers are not complements of each other.
		double value = compare(m_value, operand);

		if (Double.isNaN(value))
			return false;
		return (value > 0.0);
	}


	public final boolean greaterOrEquals(double operand)
		throws TypeError
	{
		double value = compare(m_value, operand);

		if (Double.isNaN(value))
			return false;
		return (value >= 0.0);
	}


	public final boolean lessThan(double operand)
		throws TypeError
	{
		double value = compare(m_value, operand);

		if (Double.isNaN(value))
			return false;
		return (value < 0.0);
	}


	public final boolean lessOrEquals(double operand)
		throws TypeError
	{
		double value = compare(m_value, operand);

		if (Double.isNaN(value))
			return false;
		return (value <= 0.0);
	}

	/**
	 * Compare two double values.
	 * @return 
	 * <ul>
	 * <li>Double.NaN - if either is NaN</li>
	 * <li>0. - if they are equivalent</li>
	 * <li>&gt; 0. - if left is greater than right</li>
	 * <li>&lt; 0. - otherwise</li>
	 * </ul>
	 */
	public static final double compare(double left, double right) {

	    if (Double.isNaN(left) || Double.isNaN(right))
	        return Double.NaN;

	    // signed zeros are equal
	    if (left == -0.0 && right == 0.0)
	        return 0.0;

	    // Infinities are matched by exact value before the finite comparison, e.g.
	    // compare(+Infinity, 5.0) is 1.0 and compare(-Infinity, -Infinity) is 0.0.
	    if (left == Double.POSITIVE_INFINITY)
	        return (right == Double.POSITIVE_INFINITY) ? 0.0 : 1.0;
	    
	    if (left == Double.NEGATIVE_INFINITY)
	        return (right == Double.NEGATIVE_INFINITY) ? 0.0 : -1.0;
	    
	    if (right == Double.POSITIVE_INFINITY)
	        return (left == Double.POSITIVE_INFINITY ) ? 0.0 : -1.0;

	    if (right == Double.NEGATIVE_INFINITY)
	        return (left == Double.NEGATIVE_INFINITY) ? 0.0 : 1.0;
	    
	    if (left == right)
	        return 0.0;
	    
	    if (left > right)
	        return 1.0;

	    return -1.0;
}
}
