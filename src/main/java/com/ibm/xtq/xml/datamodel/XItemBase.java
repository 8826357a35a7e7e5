/*
 * Supplies the default behaviour shared by atomic items: each item acts as a sequence of exactly
 * one member positioned on itself, and derived comparisons are expressed through compareTo.
 * Arithmetic and comparison defaults throw TypeError with a TYPE_ERR_TYPE_UNMATCH message built
 * from both operands' types. The to... conversions throw CastError with CAST_TYPE_ERR naming the
 * source type and the target. toType routes a requested ItemType id to one of these conversions,
 * so a subclass gains casting by overriding only the to... methods it supports. The type comes
 * from m_type, which subclasses set, or from an override of getType.
 */
package com.ibm.xtq.xml.datamodel;

import org.apache.xml.utils.URI;
import com.ibm.xtq.xml.types.ItemType;
import com.ibm.xtq.xml.types.Type;
import com.ibm.xtq.xml.types.TypeConstants;
import com.ibm.xtq.xml.types.TypeError;
import com.ibm.xtq.xml.xdm.XDMNode;
import com.ibm.xtq.xml.xdm.res.XMLMessages;

import java.math.BigDecimal;
import java.math.BigInteger;

import javax.xml.namespace.QName;

public abstract class XItemBase
	implements XItem, TypeConstants
{

	/**
	 * Decimal constants with scale 0, built from BigInteger.ONE and BigInteger.ZERO.
	 */
	public static final BigDecimal DECIMAL_ONE = new BigDecimal(BigInteger.ONE);
	public static final BigDecimal DECIMAL_ZERO = new BigDecimal(BigInteger.ZERO);
	/**
	 * Set by subclass constructors; getType returns it unless a subclass overrides getType, as
	 * XNode does.
	 */
	protected ItemType m_type;

	public ItemType getType()
	{
		return m_type;
	}
	public Object clone()
		throws CloneNotSupportedException
	{
		// Returns this same instance, so no copy is made.
		return this;
	}
	public boolean isEmpty()
	{
		return false;
	}
	public boolean isSingleton()
	{
		return true;
	}
	public int getLength()
	{
		return 1;
	}
	public boolean next()
	{
		// There is no item after the first, so an iteration loop stops after one pass.
		return false;
	}
	public void resetIteration()
	{
	}
	public XItem getCurrentItem()
	{
		return this;
	}
	public ItemType getCurrentItemType()
	{
		return getType();
	}
	public int getCurrentPos()
	{
		return 0;
	}
	public boolean setCurrentPos( int i )
	{
		// Only position 0 exists; any other index is rejected with false.
		return i == 0;
	}
	/**
	 * Already a single item, so it returns itself whatever the flag.
	 */
	public XItem getSingleton(boolean flag)
		throws TypeError
	{
		return this;
	}

	/**
	 * The getCurrentItemAs... accessors all throw TypeError here; subclasses override only those
	 * their value supports, e.g. XInteger for integer, decimal, float and double.
	 */
	public String getCurrentItemAsString()
		throws TypeError
	{
		throw new TypeError();
	}

	public boolean getCurrentItemAsBoolean()
		throws TypeError
	{
		throw new TypeError();
	}

	public BigInteger getCurrentItemAsInteger()
		throws TypeError
	{
		throw new TypeError();
	}

	public BigDecimal getCurrentItemAsDecimal()
		throws TypeError
	{
		throw new TypeError();
	}

	public float getCurrentItemAsFloat()
		throws TypeError
	{
		throw new TypeError();
	}

	public double getCurrentItemAsDouble()
		throws TypeError
	{
		throw new TypeError();
	}

	public XDMNode getCurrentItemAsNode()
		throws TypeError
	{
		throw new TypeError();
	}

	public byte[] getCurrentItemAsBase64Binary()
	{
		throw new TypeError();
	}

	public int[] getCurrentItemAsDate()
	{
		throw new TypeError();
	}

	public int[] getCurrentItemAsDateTime()
	{
		throw new TypeError();
	}

	public int[] getCurrentItemAsDay()
	{
		throw new TypeError();
	}

	public int[] getCurrentItemAsDuration()
	{
		throw new TypeError();
	}

	public int[] getCurrentItemAsDayTimeDuration()
	{
		throw new TypeError();
	}

	public byte[] getCurrentItemAsHexBinary()
	{
		throw new TypeError();
	}

	public int[] getCurrentItemAsMonth()
	{
		throw new TypeError();
	}

	public int[] getCurrentItemAsMonthDay()
	{
		throw new TypeError();
	}

	public QName getCurrentItemAsQName()
	{
		throw new TypeError();
	}

	public QName getCurrentItemAsNotation()
	{
		throw new TypeError();
	}

	public int[] getCurrentItemAsTime()
	{
		throw new TypeError();
	}

	public int getCurrentItemAsInt()
	{
		throw new TypeError();
	}


	public URI getCurrentItemAsURI() {
		
		throw new TypeError();
	}

	public int[] getCurrentItemAsYear()
	{
		throw new TypeError();
	}

	public int[] getCurrentItemAsYearMonth()
	{
		throw new TypeError();
	}

	public int[] getCurrentItemAsYearMonthDuration()
	{
		throw new TypeError();
	}

	public XItem getCurrentItemAsTypedValue(ItemType anothertype)
		throws TypeError
	{
		// A type derived from the target needs no conversion, so the item itself is returned;
		// otherwise only float and double targets are converted, through the subclass accessors,
		// and any other target throws TypeError.
		if(m_type.isDerivedFrom(anothertype))
			return this;
		if(anothertype == Type.FLOAT)
			return new XFloat(getCurrentItemAsFloat());
		if(anothertype == Type.DOUBLE)
			return new XDouble(getCurrentItemAsDouble());
		else
			throw new TypeError();
	}
	public XSequence setAtomized()
	{
		// Already atomic, so atomizing yields the same item.
		return this;
	}
	public int typeMatches(ItemType itemtype, int i)
	{
		// A promotion result of 0 or 2 is reported as 0; any other result passes through
		// unchanged.
		int j = getType().typeMatchesWithPromotion(itemtype);
		if(j == 0 || j == 2)
			return 0;
		else
			return j;
	}

	public int getTypeId()
	{
		// Goes through getType, so a subclass that overrides it is honoured.
		return getType().getId();
	}
	public XItem add(XItem item)
		throws TypeError
	{
		// Default for every binary arithmetic operator: the message names this item's type and the
		// other item's type.
		throw new TypeError(XMLMessages.createXMLMessage("TYPE_ERR_TYPE_UNMATCH", new Object[] {
				getType(), item.getType()
		}));
	}

	public XItem subtract(XItem item)
		throws TypeError
	{
		throw new TypeError(XMLMessages.createXMLMessage("TYPE_ERR_TYPE_UNMATCH", new Object[] {
				getType(), item.getType()
		}));
	}

	public XItem multiply(XItem item)
		throws TypeError
	{
		throw new TypeError(XMLMessages.createXMLMessage("TYPE_ERR_TYPE_UNMATCH", new Object[] {
				getType(), item.getType()
		}));
	}

	public XItem divide(XItem item)
		throws TypeError
	{
		throw new TypeError(XMLMessages.createXMLMessage("TYPE_ERR_TYPE_UNMATCH", new Object[] {
				getType(), item.getType()
		}));
	}

	public XItem idiv(XItem item)
		throws TypeError
	{
		throw new TypeError(XMLMessages.createXMLMessage("TYPE_ERR_TYPE_UNMATCH", new Object[] {
				getType(), item.getType()
		}));
	}

	public XItem mod(XItem item)
		throws TypeError
	{
		throw new TypeError(XMLMessages.createXMLMessage("TYPE_ERR_TYPE_UNMATCH", new Object[] {
				getType(), item.getType()
		}));
	}

	public XItem negate()
		throws TypeError
	{
		// Negation has its own message key, which names only this item's type.
		throw new TypeError(XMLMessages.createXMLMessage("TYPE_ERR_UNSUPPORTED_NEG", new Object[] {getType() }));
	}
	public final XItem nop()
		throws TypeError
	{
		return this;
	}

	public boolean equals(XItem item)
		throws TypeError
	{
		// Equality is derived from compareTo, so a subclass that overrides only compareTo also
		// gets equals and notEquals; with the default compareTo, these throw TypeError.
		return compareTo(item) == 0;
	}

	public final boolean notEquals(XItem item)
		throws TypeError
	{
		return !equals(item);
	}

	public int compareTo(XItem item)
		throws TypeError
	{
		throw new TypeError(XMLMessages.createXMLMessage("TYPE_ERR_TYPE_UNMATCH", new Object[] {
				getType(), item.getType()
		}));
	}

	public final boolean greaterThan(XItem item)
		throws TypeError
	{
		// The ordering helpers follow compareTo's sign: greaterThan is true for any positive
		// result and lessThan for any negative one.
		return compareTo(item) > 0;
	}

	public boolean greaterOrEquals(XItem item)
		throws TypeError
	{
		return compareTo(item) >= 0;
	}

	public final boolean lessThan(XItem item)
		throws TypeError
	{
		return compareTo(item) < 0;
	}

	public boolean lessOrEquals(XItem item)
		throws TypeError
	{
		return compareTo(item) <= 0;
	}
	public boolean toBoolean()
	{
		// Conversions default to CastError, whose message gets this item's type and the target
		// type name.
		throw new CastError(XMLMessages.createXMLMessage("CAST_TYPE_ERR", new Object[] {
				getType(), "xs:boolean"
		}));
	}

	public BigInteger toInteger()
	{
		throw new CastError(XMLMessages.createXMLMessage("CAST_TYPE_ERR", new Object[] {
				getType(), "xs:interger"
		}));
	}

	public BigDecimal toDecimal()
	{
		throw new CastError(XMLMessages.createXMLMessage("CAST_TYPE_ERR", new Object[] {
				getType(), "xs:decimal"
		}));
	}

	public float toFloat()
	{
		throw new CastError(XMLMessages.createXMLMessage("CAST_TYPE_ERR", new Object[] {
				getType(), "xs:float"
		}));
	}

	public double toDouble()
	{
		throw new CastError(XMLMessages.createXMLMessage("CAST_TYPE_ERR", new Object[] {
				getType(), "xs:double"
		}));
	}

	public XAnyURI toAnyURI()
	{
		throw new CastError(XMLMessages.createXMLMessage("CAST_TYPE_ERR", new Object[] {
				getType(), "xs:anyURI"
		}));
	}

	public XBase64Binary toBase64Binary()
	{
		throw new CastError(XMLMessages.createXMLMessage("CAST_TYPE_ERR", new Object[] {
				getType(), "xs:base64Binary"
		}));
	}

	public XDate toDate()
	{
		throw new CastError(XMLMessages.createXMLMessage("CAST_TYPE_ERR", new Object[] {
				getType(), "xs:date"
		}));
	}

	public XDateTime toDateTime()
	{
		throw new CastError(XMLMessages.createXMLMessage("CAST_TYPE_ERR", new Object[] {
				getType(), "xs:dateTime"
		}));
	}

	public XDayTimeDuration toDayTimeDuration()
	{
		throw new CastError(XMLMessages.createXMLMessage("CAST_TYPE_ERR", new Object[] {
				getType(), "xs:dayTimeDuration"
		}));
	}

	public XDuration toDuration()
	{
		throw new CastError(XMLMessages.createXMLMessage("CAST_TYPE_ERR", new Object[] {
				getType(), "xs:duration"
		}));
	}

	public XGDay toGDay()
	{
		throw new CastError(XMLMessages.createXMLMessage("CAST_TYPE_ERR", new Object[] {
				getType(), "xs:gDay"
		}));
	}

	public XGMonth toGMonth()
	{
		throw new CastError(XMLMessages.createXMLMessage("CAST_TYPE_ERR", new Object[] {
				getType(), "xs:gMonth"
		}));
	}

	public XGMonthDay toGMonthDay()
	{
		throw new CastError(XMLMessages.createXMLMessage("CAST_TYPE_ERR", new Object[] {
				getType(), "xs:gMonthDay"
		}));
	}

	public XGYear toGYear()
	{
		throw new CastError(XMLMessages.createXMLMessage("CAST_TYPE_ERR", new Object[] {
				getType(), "xs:gYear"
		}));
	}

	public XGYearMonth toGYearMonth()
	{
		throw new CastError(XMLMessages.createXMLMessage("CAST_TYPE_ERR", new Object[] {
				getType(), "xs:gYearMonth"
		}));
	}

	public XHexBinary toHexBinary()
	{
		throw new CastError(XMLMessages.createXMLMessage("CAST_TYPE_ERR", new Object[] {
			getType(), "xs:hexBinary"
		}));
	}

	public XNotation toNOTATION()
	{
		// The NOTATION cast message takes no arguments.
		throw new CastError(XMLMessages.createXMLMessage("CAST_TYPE_ERR_NOTATION", new Object[0]));
	}

	public XQName toQName()
	{
		throw new CastError(XMLMessages.createXMLMessage("CAST_TYPE_ERR", new Object[] {
				getType(), "xs:QName"
		}));
	}

	public XTime toTime()
	{
		throw new CastError(XMLMessages.createXMLMessage("CAST_TYPE_ERR", new Object[] {
				getType(), "xs:time"
		}));
	}

	public XYearMonthDuration toYearMonthDuration()
	{
		throw new CastError(XMLMessages.createXMLMessage("CAST_TYPE_ERR", new Object[] {
				getType(), "xs:yearMonthDuration"
		}));
	}

	public XUntypedAtomic toUntypedAtomic()
	{
		// Built from toString, so the untyped value is the subclass's string form.
		return new XUntypedAtomic(toString());
	}

	public XItem toType(ItemType itemtype)
	{
		// Maps the target type's id to a conversion. The ids that build XString, XFloat, XDouble,
		// XDecimal, XInteger or XBoolean wrap the result of the matching to... method, so they
		// throw that method's CastError when the conversion is unsupported. An id not in the
		// switch throws a CastError with no message.
		switch(itemtype.getId())
		{
		case 1:
			// Every item can become a string, because toString exists on every object.
			return new XString(toString());

		case 2:
			return new XFloat(toFloat());

		case 3:
			return new XDouble(toDouble());

		case 4:
			return new XDecimal(toDecimal());

		case 5:
			return new XInteger(toInteger());

		case 6:
			return toDuration();

		case 7:
			return toYearMonthDuration();

		case 8:
			return toDayTimeDuration();

		case 9:
			return toDateTime();

		case 10:
			return toTime();

		case 11:
			return toDate();

		case 12:
			return toGYearMonth();

		case 13:
			return toGYear();

		case 14:
			return toGMonthDay();

		case 15:
			return toGDay();

		case 16:
			return toGMonth();

		case 17:
			return new XBoolean(toBoolean());

		case 18:
			return toBase64Binary();

		case 19:
			return toHexBinary();

		case 20:
			return toAnyURI();

		case 21:
			return toQName();

		case 22:
			return toNOTATION();

		case 0:
			return toUntypedAtomic();
		}
		throw new CastError();
	}
	public static final int FormatCompareOut(double d){
		// Reduces a difference to -1, 0 or 1 by its sign, e.g. -0.3 gives -1; -0.0 compares equal
		// to 0.0 and gives 0.
		if (d<0.0){
			return -1;
		}
		else if (d==0.0){
			return 0;
		}
		else{
			return 1;
		}
	}
	/**
	 * Because signum ignores scale, 0.00 gives 0.
	 */
	public static final int FormatCompareOut(BigDecimal d){
		// The sign is taken from the signum of d.
		if (d.signum()<0){
			return -1;
		}
		else if (d.signum()==0){
			return 0;
		}
		else{
			return 1;
		}
	}
	
}
