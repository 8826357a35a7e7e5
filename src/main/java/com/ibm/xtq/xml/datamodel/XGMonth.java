/*
 * Holds an XML gMonth value as a single month number. parse builds it from text through Xerces'
 * MonthDV validator. toString writes it back between two "--" markers. Equality with another item
 * requires primitive id 16 and compares month numbers only; any other id raises TypeError.
 */
package com.ibm.xtq.xml.datamodel;

import com.ibm.xtq.xml.types.ItemType;
import com.ibm.xtq.xml.types.Type;
import com.ibm.xtq.xml.types.TypeError;

import org.apache.xerces.impl.dv.InvalidDatatypeValueException;
import org.apache.xerces.impl.dv.xs.MonthDV;
import org.apache.xerces.impl.dv.xs.TypeValidator;

/**
 * The class to represent an item of G-Month.
 */
public class XGMonth extends XItemBase {
    private int m_month;

    /**
     * One static validator is shared by every parse call of this class.
     */
    private static TypeValidator m_validator = new MonthDV( );

    public XGMonth(int month) {
        this(month, Type.GMONTH);
    }

    public XGMonth(int month, ItemType type) {
        m_month = month;
        m_type = type;
    }

    public int getPrimitiveId() {
        return 16;
    }

    public int getMonth() {
        return m_month;
    }

    public static XGMonth parse(String s) {
        try {
            // The validator gets a null validation context and only the month of the parsed value
            // is kept; rejected text becomes a DynamicError carrying the exception's text.
            DateTimeBase dt = new DateTimeBase(m_validator.getActualValue(s, null));
            return new XGMonth(dt.getMonth( ));
        }
        catch (InvalidDatatypeValueException idve) {
            throw new DynamicError(idve.toString( ));
        }
    }

    @Override
    public XGMonth toGMonth( ) {
        return this;
    }

    @Override
    public String toString( ) {
        StringBuffer buf = new StringBuffer( );
        buf.append("--");
        buf.append(CastLibrary.convertTo2CharString(m_month));
        buf.append("--");
        return buf.toString( );
    }

    @Override
    public XUntypedAtomic toUntypedAtomic( ) {
        return new XUntypedAtomic(this.toString( ));
    }

    @Override
    public boolean equals(XItem x) throws TypeError {
        switch (x.getPrimitiveId( )) {
            case 16:
                return this.equals(x.toGMonth( ));
            default:
                throw new TypeError( );
        }
    }

    public boolean equals(XGMonth x) {
        // The argument must be non-null, since its getter is called directly.
        return m_month == x.getMonth( );
    }

    public final boolean notEquals(XGMonth x) throws TypeError {
        return !equals(x);
    }
}
