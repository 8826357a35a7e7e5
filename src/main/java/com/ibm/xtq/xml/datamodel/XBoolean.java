/*
 * Wraps one boolean as an xs:boolean item and gives it to the numeric types as 1 or 0. Two
 * booleans compare with Boolean.compare, so false is less than true; other types go to the base
 * class.
 */
package com.ibm.xtq.xml.datamodel;

import com.ibm.xtq.xml.types.Type;
import com.ibm.xtq.xml.types.TypeError;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * An xs:boolean item (primitive id 17). false sorts before true.
 */
public class XBoolean extends XItemBase {
	private final boolean m_value;

	public XBoolean(boolean value) {
		m_value = value;
		m_type = Type.BOOLEAN;
	}

	public int getPrimitiveId() {
		return 17;
	}

	public boolean getCurrentItemAsBoolean() throws TypeError {
		return m_value;
	}

	public boolean toBoolean() {
		return m_value;
	}

	public BigInteger toInteger() {
		return m_value ? BigInteger.ONE : BigInteger.ZERO;
	}

	public BigDecimal toDecimal() {
		return m_value ? DECIMAL_ONE : DECIMAL_ZERO;
	}

	public float toFloat() {
		// true gives 1 and false gives 0, the same for float and double.
		return m_value ? 1 : 0;
	}

	public double toDouble() {
		return m_value ? 1 : 0;
	}

	public String toString() {
		return m_value ? "true" : "false";
	}

	public int compareTo(XItem other) throws TypeError {
		if (other.getPrimitiveId() != 17) return super.compareTo(other);
		return Boolean.compare(m_value, other.toBoolean());
	}
}
