/*
 * Holds an XML gMonthDay value as month and day numbers. The value is parsed through Xerces'
 * MonthDayDV and printed as "--", the month, "-", then the day. equals(Object), equals(XItem) and
 * equals(XGMonthDay) all compare the same two fields. Only equals(XItem) rejects a mismatched
 * kind: for any id but 14 it raises TypeError.
 */
package com.ibm.xtq.xml.datamodel;

import com.ibm.xtq.xml.types.ItemType;
import com.ibm.xtq.xml.types.Type;
import com.ibm.xtq.xml.types.TypeError;

import org.apache.xerces.impl.dv.InvalidDatatypeValueException;
import org.apache.xerces.impl.dv.xs.MonthDayDV;
import org.apache.xerces.impl.dv.xs.TypeValidator;

/**
 * The class to represent an item of G-MonthDay.
 */
public class XGMonthDay extends XItemBase {
    private int m_month;
    private int m_day;

    /**
     * One static validator is shared by every parse call of this class.
     */
    private static TypeValidator m_validator = new MonthDayDV( );

    public XGMonthDay(int month, int day) {
        this(month, day, Type.GMONTHDAY);
    }

    public XGMonthDay(int month, int day, ItemType type) {
        m_month = month;
        m_day = day;
        m_type = type;
    }

    public int getPrimitiveId() {
        return 14;
    }

    public int getMonth() {
        return m_month;
    }

    public int getDay() {
        return m_day;
    }

    public static XGMonthDay parse(String s) {
        try {
            DateTimeBase dt = new DateTimeBase(m_validator.getActualValue(s, null));
            // Only the month and day of the parsed value are kept; rejected text becomes a
            // DynamicError carrying the exception's text.
            return new XGMonthDay(dt.getMonth( ), dt.getDay( ));
        }
        catch (InvalidDatatypeValueException idve) {
            throw new DynamicError(idve.toString( ));
        }
    }

    @Override
    public boolean equals(Object o) {
        // An object that is not an XGMonthDay, null included, is simply unequal here instead of
        // raising an error as equals(XItem) does.
        if (o instanceof XGMonthDay) {
            XGMonthDay d = (XGMonthDay)o;
            return (m_month == d.getMonth( ) && m_day == d.getDay( ));
        }
        return false;
    }

    @Override
    public XGMonthDay toGMonthDay( ) {
        return this;
    }

    @Override
    public String toString( ) {
        StringBuffer buf = new StringBuffer( );
        buf.append("--");
        buf.append(CastLibrary.convertTo2CharString(m_month));
        buf.append("-");
        buf.append(CastLibrary.convertTo2CharString(m_day));

        return buf.toString( );
    }

    @Override
    public XUntypedAtomic toUntypedAtomic( ) {
        return new XUntypedAtomic(this.toString( ));
    }

    @Override
    public boolean equals(XItem x) throws TypeError {
        switch (x.getPrimitiveId( )) {
            case 14:
                return this.equals(x.toGMonthDay( ));
            default:
                throw new TypeError( );
        }
    }

    public boolean equals(XGMonthDay x) {
        // Both fields must match, and the argument must be non-null since its getters are called
        // directly.
        return (m_month == x.getMonth( ) && m_day == x.getDay( ));
    }

    public final boolean notEquals(XGMonthDay x) throws TypeError {
        return !equals(x);
    }
}
