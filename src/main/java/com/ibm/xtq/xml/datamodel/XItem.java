/*
 * Declares what every atomic item offers: arithmetic and comparison with another item, which may
 * throw TypeError, and a to* conversion for each XML Schema primitive type. The implementations
 * shown check the other operand's getPrimitiveId, use the matching to* method to reach its value,
 * and fall back to the base class when the types differ.
 */
package com.ibm.xtq.xml.datamodel;

import com.ibm.xtq.xml.types.ItemType;
import com.ibm.xtq.xml.types.TypeError;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * A single item: arithmetic, comparison and casts with XPath 2.0 rules.
 */
public interface XItem extends XSequence {
	/**
	 * Values returned by the classes shown: 7 yearMonthDuration, 8 dayTimeDuration, 9 dateTime, 11
	 * date, 15 gDay, 17 boolean, 18 base64Binary, 20 anyURI.
	 */
	int getPrimitiveId();
	ItemType getType();
	int getTypeId();

	XItem add(XItem item) throws TypeError;
	XItem subtract(XItem item) throws TypeError;
	XItem multiply(XItem item) throws TypeError;
	XItem divide(XItem item) throws TypeError;
	XItem idiv(XItem item) throws TypeError;
	XItem mod(XItem item) throws TypeError;
	XItem negate() throws TypeError;
	XItem nop() throws TypeError;

	boolean equals(XItem item) throws TypeError;
	boolean notEquals(XItem item) throws TypeError;
	/**
	 * The implementations shown produce the sign through FormatCompareOut applied to a difference,
	 * or through Boolean.compare.
	 */
	int compareTo(XItem item) throws TypeError;
	boolean greaterThan(XItem item) throws TypeError;
	boolean greaterOrEquals(XItem item) throws TypeError;
	boolean lessThan(XItem item) throws TypeError;
	boolean lessOrEquals(XItem item) throws TypeError;

	boolean toBoolean();
	BigInteger toInteger();
	BigDecimal toDecimal();
	float toFloat();
	double toDouble();
	XAnyURI toAnyURI();
	XBase64Binary toBase64Binary();
	XDate toDate();
	XDateTime toDateTime();
	XDayTimeDuration toDayTimeDuration();
	XDuration toDuration();
	XGDay toGDay();
	XGMonth toGMonth();
	XGMonthDay toGMonthDay();
	XGYear toGYear();
	XGYearMonth toGYearMonth();
	XHexBinary toHexBinary();
	XNotation toNOTATION();
	XQName toQName();
	XTime toTime();
	XYearMonthDuration toYearMonthDuration();
	XUntypedAtomic toUntypedAtomic();
	XItem toType(ItemType type);
}
