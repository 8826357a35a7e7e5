/*
 * Holds a string value as an atomic item with primitive id 1, typed Type.STRING unless another
 * type is passed. Each cast hands the raw text to the target type's parse method or to
 * CastLibrary, so malformed text fails there. Equality and ordering accept items with primitive id
 * 0 or 1 and compare their toString() text. Any other item throws TypeError with
 * TYPE_ERR_TYPE_UNMATCH naming both types.
 */
package com.ibm.xtq.xml.datamodel;

import com.ibm.xtq.xml.types.ItemType;
import com.ibm.xtq.xml.types.Type;
import com.ibm.xtq.xml.types.TypeError;
import com.ibm.xtq.xml.xdm.res.XMLMessages;

import java.math.BigDecimal;
import java.math.BigInteger;

public class XString extends XItemBase {
	/**
	 * The wrapped text, returned as is by toString and getCurrentItemAsString.
	 */
	private String m_value;

	public XString(String value) {
		m_value = value;
		m_type = Type.STRING;
	}

	public XString(String value, ItemType type) {
		m_value = value;
		m_type = type;
	}

	public int getPrimitiveId() {
		return 1;
	}

	/**
	 * Builds a new instance on every call.
	 */
	public static XString valueOf(String value) {
		return new XString(value);
	}

	@Override
	public String getCurrentItemAsString() throws TypeError {
		return m_value;
	}

	@Override
	public XAnyURI toAnyURI() {
		return XAnyURI.parse(m_value);
	}

	@Override
	public XBase64Binary toBase64Binary() {
		return XBase64Binary.parse(m_value);
	}

	@Override
	public boolean toBoolean() {
		return CastLibrary.toBoolean(m_value);
	}

	@Override
	public XDate toDate() {
		return XDate.parse(m_value);
	}

	public XDateTime toDateTime() {
		return XDateTime.parse(m_value);
	}

	/**
	 * Uses parseTMP rather than parse, as toYearMonthDuration also does.
	 */
	@Override
	public XDayTimeDuration toDayTimeDuration() {
		return XDayTimeDuration.parseTMP(m_value);
	}

	@Override
	public BigDecimal toDecimal() {
		return CastLibrary.toDecimal(m_value);
	}

	@Override
	public double toDouble() {
		return CastLibrary.toDouble(m_value);
	}

	@Override
	public XDuration toDuration() {
		return XDuration.parse(m_value);
	}

	@Override
	public float toFloat() {
		return CastLibrary.toFloat(m_value);
	}

	@Override
	public XGDay toGDay() {
		return XGDay.parse(m_value);
	}

	@Override
	public XGMonth toGMonth() {
		return XGMonth.parse(m_value);
	}

	@Override
	public XGMonthDay toGMonthDay() {
		return XGMonthDay.parse(m_value);
	}

	@Override
	public XGYear toGYear() {
		return XGYear.parse(m_value);
	}

	@Override
	public XGYearMonth toGYearMonth() {
		return XGYearMonth.parse(m_value);
	}

	@Override
	public XHexBinary toHexBinary() {
		return XHexBinary.parse(m_value);
	}

	@Override
	public BigInteger toInteger() {
		return CastLibrary.toInteger(m_value);
	}

	@Override
	public String toString() {
		return m_value;
	}

	@Override
	public XTime toTime() {
		return XTime.parse(m_value);
	}

	@Override
	public XUntypedAtomic toUntypedAtomic() {
		return new XUntypedAtomic(m_value);
	}

	@Override
	public XYearMonthDuration toYearMonthDuration() {
		return XYearMonthDuration.parseTMP(m_value);
	}

	@Override
	public boolean equals(XItem other) throws TypeError {
		switch (other.getPrimitiveId()) {
		case 0:
		case 1: {
			// The other item's toString() supplies its text, so an item with primitive id 0 is
			// compared by its string form.
			return m_value.equals(other.toString());
		}
		default:
			throw new TypeError(XMLMessages.createXMLMessage(
					"TYPE_ERR_TYPE_UNMATCH", new Object[] {
							getType(), other.getType() }));
		}
	}

	public boolean equals(String other) throws TypeError {
		return m_value.equals(other);
	}

	@Override
	public int compareTo(XItem other) throws TypeError {
		switch (other.getPrimitiveId()) {
		case 0:
		case 1: {
			// Ordering follows UTF-16 code units, not a collation. "apple" against "banana" gives
			// 'a' minus 'b', that is -1, before FormatCompareOut. "Z" sorts before "a".
			return FormatCompareOut(m_value.compareTo(other.toString()));
		}
		default:
			throw new TypeError(XMLMessages.createXMLMessage(
					"TYPE_ERR_TYPE_UNMATCH", new Object[] {
							getType(), other.getType() }));
		}
	}

	public final int compareTo(String other) throws TypeError {
		return FormatCompareOut(m_value.compareTo(other));
	}

	/**
	 * The four comparison helpers all go through compareTo(String), so they share its ordering.
	 */
	public final boolean greaterThan(String other) throws TypeError {
		return compareTo(other) > 0;
	}

	public final boolean greaterOrEquals(String other) throws TypeError {
		return compareTo(other) >= 0;
	}

	public final boolean lessThan(String other) throws TypeError {
		return compareTo(other) < 0;
	}

	public final boolean lessOrEquals(String other) throws TypeError {
		return compareTo(other) <= 0;
	}
}
