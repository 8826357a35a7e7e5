/*
 * Holds an XML gYearMonth value as year and month numbers. The value is parsed through Xerces'
 * YearMonthDV validator. It is printed as the CastLibrary year text, a hyphen, then the
 * two-character month. Equality with another item requires primitive id 12 and compares both
 * fields; any other id raises TypeError.
 */
package com.ibm.xtq.xml.datamodel;

import com.ibm.xtq.xml.types.ItemType;
import com.ibm.xtq.xml.types.Type;
import com.ibm.xtq.xml.types.TypeError;

import org.apache.xerces.impl.dv.InvalidDatatypeValueException;
import org.apache.xerces.impl.dv.xs.TypeValidator;
import org.apache.xerces.impl.dv.xs.YearMonthDV;

/**
 * The class to represent an item of G-YearMonth.
 */
public class XGYearMonth extends XItemBase {
    private int m_year;
    private int m_month;

    /**
     * One static validator is shared by every parse call of this class.
     */
    private static TypeValidator m_validator = new YearMonthDV( );

    public XGYearMonth(int year, int month) {
        this(year, month, Type.GYEARMONTH);
    }

    public XGYearMonth(int year, int month, ItemType type) {
        m_year = year;
        m_month = month;
        m_type = type;
    }

    public int getYear() {
        return m_year;
    }

    public int getMonth() {
        return m_month;
    }

    public int getPrimitiveId() {
        return 12;
    }

    public static XGYearMonth parse(String s) {
        try {
            DateTimeBase dt = new DateTimeBase(m_validator.getActualValue(s, null));
            // Only year and month of the parsed value are kept; rejected text becomes a
            // DynamicError carrying the exception's text.
            return new XGYearMonth(dt.getYear( ), dt.getMonth( ));
        }
        catch (InvalidDatatypeValueException idve) {
            throw new DynamicError(idve.toString( ));
        }
    }

    @Override
    public XGYearMonth toGYearMonth( ) {
        return this;
    }

    @Override
    public String toString( ) {
        StringBuffer buf = new StringBuffer( );
        // The year uses convertYearToString, so this part reads the same as XGYear's text for the
        // same year.
        buf.append(CastLibrary.convertYearToString(m_year));
        buf.append("-");
        buf.append(CastLibrary.convertTo2CharString(m_month));
        return buf.toString( );
    }

    @Override
    public XUntypedAtomic toUntypedAtomic( ) {
        return new XUntypedAtomic(this.toString( ));
    }

    @Override
    public boolean equals(XItem x) throws TypeError {
        switch (x.getPrimitiveId( )) {
            case 12:
                return this.equals(x.toGYearMonth( ));
            default:
                throw new TypeError( );
        }
    }

    public boolean equals(XGYearMonth x) {
        // Both fields must match; the argument must be non-null since its getters are called
        // directly.
        return (m_year == x.getYear( ) && m_month == x.getMonth( ));
    }

    public final boolean notEquals(XGYearMonth x) throws TypeError {
        return !equals(x);
    }
}
