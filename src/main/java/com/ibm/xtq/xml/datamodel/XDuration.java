/*
 * Represents a duration as separate year, month, day, hour and minute counts plus fractional
 * seconds, stored as given without rebalancing. parse runs the text through a shared Xerces
 * DurationDV, wraps the actual value in DateTimeBase and copies its components out. The conversion
 * methods split the value: toYearMonthDuration keeps years and months, and toDayTimeDuration keeps
 * days through seconds.
 */
package com.ibm.xtq.xml.datamodel;

import com.ibm.xtq.xml.types.ItemType;

import java.math.BigDecimal;

import org.apache.xerces.impl.dv.InvalidDatatypeValueException;
import org.apache.xerces.impl.dv.xs.DurationDV;
import org.apache.xerces.impl.dv.xs.TypeValidator;

public class XDuration
	extends XItemBase
{

	/**
	 * Static, so every parse call shares this one validator.
	 */
	protected static TypeValidator m_validator = new DurationDV();

	protected int	m_years  = 0;
	protected int	m_months = 0;
	protected int	m_days   = 0;
	protected int	m_hours  = 0;
	protected int	m_minutes = 0;
	protected double	m_seconds = 0;	
	/**
	 * This class leaves it null, so getCValue returns null and toString passes null unless a
	 * subclass assigns it.
	 */
	protected BigDecimal	m_CValue = null;

	protected XDuration(){}

	protected XDuration(DateTimeBase duration){
	
		m_years = duration.getYear();
		m_months = duration.getMonth();
		m_days = duration.getDay();
		m_hours = duration.getHours();
		m_minutes = duration.getMinutes();
		// Whole seconds and fraction are summed into one double, e.g. 5 and 0.25 give 5.25.
		m_seconds = duration.getSeconds() + duration.getFraction();
		m_type = com.ibm.xtq.xml.types.Type.DURATION;
	}

    public XDuration(int years, int months, int days, int hours, int minutes, double seconds) {
        this(years, months, days, hours, minutes, seconds, com.ibm.xtq.xml.types.Type.DURATION);
    }
    

    public XDuration(int years, int months, int days, int hours, int minutes, double seconds, ItemType type)
	{
		m_years = years;
		m_months = months;
		m_days = days;
		m_hours = hours;
		m_minutes = minutes;
		m_seconds = seconds;
                m_type = type;
	}

	public int getPrimitiveId()
	{
		return 6; // Type.DURATION
	}

	public BigDecimal getCValue(){
		return m_CValue;
	}

	public int getYears(){
		return m_years;
	}

	public int getMonths(){
		return m_months;
	}

	public int getDays(){
		return m_days;
	}

	public int getHours(){
		return m_hours;
	}

	public int getMinutes(){
		return m_minutes;
	}

	public double getSeconds(){
		return m_seconds;
	}

	static public XDuration parse(String str)
	{
		try
		{
			return new XDuration(new DateTimeBase(m_validator.getActualValue(str, null)));
		}
		catch (InvalidDatatypeValueException e)
		{
			// parse declares no exceptions, so DynamicError must be unchecked. Its message is the
			// Xerces exception's text.
			throw new DynamicError(e.toString());
		}
	}

	public XDayTimeDuration toDayTimeDuration(){
		// Years and months are dropped, e.g. P1Y2M3DT4H gives a day-time duration of 3 days and 4
		// hours.
		return new XDayTimeDuration(m_days, m_hours, m_minutes, m_seconds);
	}

        public XDuration toDuration(){
		// Returns this instance itself, not a copy.
		return this;
	}

	public String toString(){
		return CastLibrary.composeDurationCRep(m_years, m_months, m_days, m_hours, m_minutes, m_seconds, m_CValue, 6);
	}

    public XUntypedAtomic toUntypedAtomic()
	{
		return new XUntypedAtomic(toString());
	}
    public XYearMonthDuration toYearMonthDuration() {
    		return new  XYearMonthDuration(m_years, m_months);
    }	
}
