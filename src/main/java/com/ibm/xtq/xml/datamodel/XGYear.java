/*
 * Holds an XML gYear value as one year number. The value is parsed through Xerces' YearDV
 * validator and printed through CastLibrary.convertYearToString. Equality with another item
 * requires primitive id 13 and compares year numbers; any other id raises TypeError.
 */
package com.ibm.xtq.xml.datamodel;

import com.ibm.xtq.xml.types.ItemType;
import com.ibm.xtq.xml.types.Type;
import com.ibm.xtq.xml.types.TypeError;

import org.apache.xerces.impl.dv.InvalidDatatypeValueException;
import org.apache.xerces.impl.dv.xs.TypeValidator;
import org.apache.xerces.impl.dv.xs.YearDV;

/**
 * The class to represent an item of G-Year.
 */
public class XGYear extends XItemBase {
    private int m_year;

    /**
     * One static validator is shared by every parse call of this class.
     */
    private static TypeValidator m_validator = new YearDV( );

    public XGYear(int year) {
        this(year, Type.GYEAR);
    }

    public XGYear(int year, ItemType type) {
        m_year = year;
        m_type = type;
    }

    public int getYear() {
        return m_year;
    }

    public int getPrimitiveId() {
        return 13;
    }

    public static XGYear parse(String s) {
        try {
            // Only the year of the parsed value is kept; text the validator rejects surfaces as a
            // DynamicError with the exception's text.
            DateTimeBase dt = new DateTimeBase(m_validator.getActualValue(s, null));
            return new XGYear(dt.getYear( ));
        }
        catch (InvalidDatatypeValueException idve) {
            throw new DynamicError(idve.toString( ));
        }
    }

    @Override
    public XGYear toGYear( ) {
        return this;
    }

    @Override
    public String toString( ) {
        // Year formatting is left to CastLibrary, the same helper XGYearMonth uses for its year
        // part.
        return CastLibrary.convertYearToString(m_year);
    }

    @Override
    public XUntypedAtomic toUntypedAtomic( ) {
        return new XUntypedAtomic(this.toString( ));
    }

    @Override
    public boolean equals(XItem x) throws TypeError {
        switch (x.getPrimitiveId( )) {
            case 13:
                return this.equals(x.toGYear( ));
            default:
                throw new TypeError( );
        }
    }

    public boolean equals(XGYear x) {
        return m_year == x.getYear( );
    }

    public final boolean notEquals(XGYear x) throws TypeError {
        return !equals(x);
    }
}
