package com.ibm.xtq.xml.datamodel;

import com.ibm.xtq.xml.types.ItemType;
import com.ibm.xtq.xml.types.Type;
import com.ibm.xtq.xml.types.TypeError;
import com.ibm.xtq.xml.xdm.res.XMLMessages;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * XUntypedAtomic is the representation of the W3C XML Schema untypedAtomic type
 */
public final class XUntypedAtomic extends com.ibm.xtq.xml.datamodel.XItemBase
{
  // Instance variables
  private String m_value;

  /**
   * Constructor
   *
   * @param value the string value for construction
   */
  public XUntypedAtomic(String value)
  {
    // The value is stored exactly as given, so every parser below sees it untrimmed.
    m_value = value;
    m_type = Type.UNTYPEDATOMIC;
  }

  /**
   * Returns the primitive type ID
   *
   * @return the primitive type ID
   */
  public int getPrimitiveId()
  {
    // The arithmetic and comparison switches below treat id 0 as untypedAtomic, so two
    // untypedAtomic operands are accepted by every operator that lists case 0.
    return 0;
  }

  /**
   * Returns the XML representation
   *
   * @return the XML representation
   */
  public String getValue()
  {
    return m_value;
  }

  /**
   * Returns the current item as String
   *
   * @return the current item as String
   */
  public String getCurrentItemAsString() throws TypeError
  {
    return m_value;
  }

  /**
   * Returns the current item as boolean
   *
   * @return the current item as boolean
   */
  public boolean getCurrentItemAsBoolean() throws TypeError
  {
    return CastLibrary.toBoolean(m_value);
  }

  /**
   * Returns the current item as BigInteger
   *
   * @return the current item as BigInteger
   */
  public BigInteger getCurrentItemAsInteger() throws TypeError
  {
    return CastLibrary.toInteger(m_value);
  }

  /**
   * Returns the current item as BigDecimal
   *
   * @return the current item as BigDecimal
   */
  public BigDecimal getCurrentItemAsDecimal() throws TypeError
  {
    return CastLibrary.toDecimal(m_value);
  }

  /**
   * Returns the current item as float
   *
   * @return the current item as float
   */
  public float getCurrentItemAsFloat() throws TypeError
  {
    return CastLibrary.toFloat(m_value);
  }

  /**
   * Returns the current item as double
   *
   * @return the current item as double
   */
  public double getCurrentItemAsDouble() throws TypeError
  {
    return CastLibrary.toDouble(m_value);
  }

  /**
   * Returns the current item as XItem of the specified type
   *
   * @return the current item as XItem of the specified type
   */
  public XItem getCurrentItemAsTypedValue(ItemType itemType) throws TypeError
  {
    // Both checks compare by identity against the Type constants. Either type leaves the value
    // unchanged and returns this, and every other type goes through toType.
    if (itemType == Type.UNTYPEDATOMIC || itemType == Type.ANYATOMICTYPE)
      return this;

    return toType(itemType);
  }

  /**
   * Constructor time type conversion to anyURI
   *
   * @return the constructed XItem
   */
  public XAnyURI toAnyURI()
  {
    return XAnyURI.parse(m_value);
  }

  /**
   * Constructor time type conversion to base64Binary
   *
   * @return the constructed XItem
   */
  public XBase64Binary toBase64Binary()
  {
    return XBase64Binary.parse(m_value);
  }

  /**
   * Constructor time type conversion to boolean
   *
   * @return the constructed XItem
   */
  public boolean toBoolean()
  {
    return CastLibrary.toBoolean(m_value);
  }

  /**
   * Constructor time type conversion to date
   *
   * @return the constructed XItem
   */
  public XDate toDate()
  {
    return XDate.parse(m_value);
  }

  /**
   * Constructor time type conversion to dateTime
   *
   * @return the constructed XItem
   */
  public XDateTime toDateTime()
  {
    return XDateTime.parse(m_value);
  }

  /**
   * Constructor time type conversion to dayTimeDuration
   *
   * @return the constructed XItem
   */
  public XDayTimeDuration toDayTimeDuration()
  {
    return XDayTimeDuration.parseTMP(m_value);
  }

  /**
   * Constructor time type conversion to decimal
   *
   * @return the constructed XItem
   */
  public BigDecimal toDecimal()
  {
    return CastLibrary.toDecimal(m_value);
  }

  /**
   * Constructor time type conversion to float
   *
   * @return the constructed XItem
   */
  public float toFloat()
  {
    return CastLibrary.toFloat(m_value);
  }

  /**
   * Constructor time type conversion to double
   *
   * @return the constructed XItem
   */
  public double toDouble()
  {
    return CastLibrary.toDouble(m_value);
  }

  /**
   * Constructor time type conversion to duration
   *
   * @return the constructed XItem
   */
  public XDuration toDuration()
  {
    return XDuration.parse(m_value);
  }

  /**
   * Constructor time type conversion to gDay
   *
   * @return the constructed XItem
   */
  public XGDay toGDay()
  {
    return XGDay.parse(m_value);
  }

  /**
   * Constructor time type conversion to gMonth
   *
   * @return the constructed XItem
   */
  public XGMonth toGMonth()
  {
    return XGMonth.parse(m_value);
  }

  /**
   * Constructor time type conversion to gMonthDay
   *
   * @return the constructed XItem
   */
  public XGMonthDay toGMonthDay()
  {
    return XGMonthDay.parse(m_value);
  }

  /**
   * Constructor time type conversion to gYear
   *
   * @return the constructed XItem
   */
  public XGYear toGYear()
  {
    return XGYear.parse(m_value);
  }

  /**
   * Constructor time type conversion to gYearMonth
   *
   * @return the constructed XItem
   */
  public XGYearMonth toGYearMonth()
  {
    return XGYearMonth.parse(m_value);
  }

  /**
   * Constructor time type conversion to hexBinary
   *
   * @return the constructed XItem
   */
  public XHexBinary toHexBinary()
  {
    return XHexBinary.parse(m_value);
  }

  /**
   * Constructor time type conversion to integer
   *
   * @return the constructed XItem
   */
  public BigInteger toInteger()
  {
    // Parses through CastLibrary, the same as getCurrentItemAsInteger.
    return CastLibrary.toInteger(m_value);
  }

  /**
   * Constructor time type conversion to string
   *
   * @return the constructed XItem
   */
  public String toString()
  {
    return m_value;
  }

  /**
   * Constructor time type conversion to time
   *
   * @return the constructed XItem
   */
  public XTime toTime()
  {
    return XTime.parse(m_value);
  }

  /**
   * Constructor time type conversion to untypedAtomic
   *
   * @return the constructed XItem
   */
  public XUntypedAtomic toUntypedAtomic()
  {
    // Returns the same instance, not a copy. This class never reassigns m_value after
    // construction.
    return this;
  }

  /**
   * Constructor time type conversion to yearMonthDuration
   *
   * @return the constructed XItem
   */
  public XYearMonthDuration toYearMonthDuration()
  {
    return XYearMonthDuration.parseTMP(m_value);
  }

  /**
   * Addition operator
   *
   * @param other the other item
   * @return <tt>this</tt> <tt>+</tt> <tt>other</tt>
   */
  public XItem add(XItem other) throws TypeError
  {
    // cases are primitive type IDs; 0 is untypedAtomic
    switch (other.getPrimitiveId())
    {
      case 0 :
      case 2 :
      case 3 :
      case 4 :
      case 5 :
        // Both sides are widened to double whatever the other id is, so the result is always an
        // XDouble. For example, "1.5" + "2" gives 3.5.
        return new XDouble(toDouble() + other.toDouble());

        // Error
      default :
        throw new TypeError();
    }
  }

  /**
   * Subtraction operator
   *
   * @param other the other item
   * @return <tt>this</tt> <tt>-</tt> <tt>other</tt>
   */
  public XItem subtract(XItem other) throws TypeError
  {
    switch (other.getPrimitiveId())
    {
      case 0 :
      case 2 :
      case 3 :
      case 4 :
      case 5 :
        return new XDouble(toDouble() - other.toDouble());
        // Error
      default :
        throw new TypeError();
    }
  }

  /**
   * Multiplication operator
   *
   * @param other the other item
   * @return <tt>this</tt> <tt>*</tt> <tt>other</tt>
   */
  public XItem multiply(XItem other) throws TypeError
  {
    switch (other.getPrimitiveId())
    {
      case 0 :
      case 2 :
      case 3 :
      case 4 :
      case 5 :
        return new XDouble(toDouble() * other.toDouble());
      case 7 :
        // Ids 7 and 8 hand the work to the duration's own multiply, with this value read as a
        // double factor. For example, "2" times a 3-month duration asks that duration to scale by
        // 2.0.
        return other.toYearMonthDuration().multiply(toDouble());
      case 8 :
        return other.toDayTimeDuration().multiply(toDouble());
        // Error
      default :
        throw new TypeError();
    }
  }

  /**
   * Division operator
   *
   * @param other the other item
   * @return <tt>this</tt> <tt>/</tt> <tt>other</tt>
   */
  public XItem divide(XItem other) throws TypeError
  {
    switch (other.getPrimitiveId())
    {
      case 0 :
      case 2 :
      case 3 :
      case 4 :
      case 5 :
        // Division is in double, so "1" div "0" gives Infinity and "0" div "0" gives NaN; nothing
        // is thrown for a zero divisor.
        return new XDouble(toDouble() / other.toDouble());
        // Error
      default :
        throw new TypeError();
    }
  }

  /**
   * Integer division operator
   *
   * @param other the other item
   * @return <tt>this</tt> <tt>div</tt> <tt>other</tt>
   */
  public XItem idiv(XItem other) throws TypeError
  {
    switch (other.getPrimitiveId())
    {
      case 0 :
      case 5 :
        // BigInteger.divide truncates toward zero, so "-7" idiv "2" gives -3. A zero divisor
        // throws ArithmeticException, and both operands must pass the integer cast of
        // toInteger.
        return new XInteger(toInteger().divide(other.toInteger()));
        // Error
      default :
        throw new TypeError();
    }
  }

  /**
   * Modulus operator
   *
   * @param other the other item
   * @return <tt>this</tt> <tt>mod</tt> <tt>other</tt>
   */
  public final XItem mod(XItem other) throws TypeError
  {
    switch (other.getPrimitiveId())
    {
      case 0 :
      case 2 :
      case 3 :
      case 4 :
      case 5 :
          // Java's % on doubles takes the sign of the dividend, so "-7" mod "2" gives -1.0. A zero
          // divisor yields NaN, not an error.
          return new XDouble(toDouble() % other.toDouble());
	    // Error
      default :
          throw
              new TypeError(
                  XMLMessages.createXMLMessage(
                      "TYPE_ERR_TYPE_UNMATCH",
                      new Object[]{ getType(), other.getType()}));
    }
  }

  /**
   * Negation operator
   *
   * @return <tt>-</tt><tt>this</tt>
   */
  public XItem negate() throws TypeError
  {
    // Negation always produces a double, so "5" negates to -5.0, not to an integer.
    return new XDouble(-toDouble());
  }

  /**
   * Equality operator
   *
   * @param other the other item
   */
  public boolean equals(XItem other) throws TypeError
  {
    switch (other.getPrimitiveId())
    {
      case 0 :
      case 1 :
        // Equality is exact string equality on the raw text with no trimming or numeric reading,
        // so "1" and "1.0" are unequal.
        return m_value.equals(other.toString());
      default :
        throw
            new TypeError(
                XMLMessages.createXMLMessage(
                    "TYPE_ERR_TYPE_UNMATCH",
                    new Object[] { getType(), other.getType()}));
    }
  }

  /**
   * Compare to another item
   *
   * @param other the other item
   * @return a negative integer, zero, or a positive integer as this object
   *         is less than, equal to, or greater than the specified object
   */
  public int compareTo(XItem other) throws TypeError
  {
    switch (other.getPrimitiveId())
    {
      case 0 :
      case 1 :
        // Ordering is by String.compareTo on the raw text, not by number. It is case-sensitive by
        // UTF-16 code unit, so "10" sorts before "9" and "B" before "a".
        return FormatCompareOut(m_value.compareTo(other.toString()));
        // Error
      default :
        throw
            new TypeError(
                XMLMessages.createXMLMessage(
                    "TYPE_ERR_TYPE_UNMATCH",
                    new Object[] { getType(), other.getType()}));
    }
  }
}
