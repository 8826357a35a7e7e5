/*
 * Represents a time of day with an optional timezone as an atomic item. It is built from parts or
 * by parsing text through a shared Xerces TimeDV validator. Adding or subtracting a duration
 * carries overflow from seconds to minutes to hours, wraps at 24 hours and keeps the timezone.
 * Subtracting another time places both on one fixed calendar day in XDateTime, normalizes them and
 * subtracts. Comparisons look only at hour, minute and second.
 */
package com.ibm.xtq.xml.datamodel;

import com.ibm.xtq.xml.types.ItemType;
import com.ibm.xtq.xml.types.Type;
import com.ibm.xtq.xml.types.TypeError;

import org.apache.xerces.impl.dv.InvalidDatatypeValueException;
import org.apache.xerces.impl.dv.xs.TimeDV;
import org.apache.xerces.impl.dv.xs.TypeValidator;

public class XTime extends XItemBase {
	/**
	 * Static and shared by every parse call; parse passes it no validation context.
	 */
	private static TypeValidator m_validator = new TimeDV();
	
	private int m_hour = 0;
	private int m_minute = 0;
	/**
	 * Whole seconds plus the fraction, so 12.5 means twelve and a half seconds.
	 */
	private double m_second = 0.0;
	/**
	 * Null means no timezone is set; the timezone getters then return Integer.MAX_VALUE.
	 */
	private XDayTimeDuration m_timezone = null;

    protected XTime(DateTimeBase dateTime) {
		m_hour = dateTime.getHours();
		m_minute = dateTime.getMinutes();
		// Adds getFraction to getSeconds so that fractional seconds survive in the single double.
		m_second = dateTime.getSeconds() + dateTime.getFraction();
		m_timezone = dateTime.getTimeZone();
		m_type = Type.TIME;
    }
	
	public XTime(int hour, int minute, double second) {
		this(hour, minute, second, null, Type.TIME);
	}
	
	public XTime(int hour, int minute, double second, ItemType type) {
		this(hour, minute, second, null, type);
	}

	public XTime(int hour, int minute, double second, XDayTimeDuration timezone) {
		this(hour, minute, second, timezone, Type.TIME);
	}

	public XTime(int hour, int minute, double second, int tzhour, int tzminute) {
		this(hour, minute, second, new XDayTimeDuration(0, tzhour, tzminute, 0.0), Type.TIME);
	}
	
	public XTime(int hour, int minute, double second, XDayTimeDuration timezone, ItemType type) {
		m_hour = hour;
		m_minute = minute;
		m_second = second;
		m_timezone = timezone;
		m_type = type;
	}
	
	public int getPrimitiveId() {
		return 10;
	}

	public static XTime parse(String strTime) {
		try {
			return new XTime(new DateTimeBase(m_validator.getActualValue(strTime, null)));
		}
		catch(InvalidDatatypeValueException e) {
			// Invalid text surfaces as DynamicError carrying the Xerces exception's text.
			throw new DynamicError(e.toString());				
		}		
	}
	
	public int getHour() {
		return m_hour;
	}
	
	public int getMinute() {
		return m_minute;
	}
	
	public double getSecond() {
		return m_second;
	}
	
	public XDayTimeDuration getTimeZone() {
		return m_timezone;
	}
	
	public int getTimeZoneHour() {
		if(m_timezone != null) return m_timezone.getHours();
		return Integer.MAX_VALUE;
	}
	
	public int getTimeZoneMinute() {
		if(m_timezone != null) return m_timezone.getMinutes();
		return Integer.MAX_VALUE;
	}
	
	public XDateTime toDateTime() {
		// Year, month and day come from the current date-time, so the result depends on when the
		// method is called.
		XDateTime dateTime = CastLibrary.current_dateTime();
		
		int year = dateTime.getYear();
		int month = dateTime.getMonth();
		int day = dateTime.getDay();
		
		return new XDateTime(year, month, day, m_hour, m_minute, m_second, m_timezone);
	}
	
	@Override
	public String toString() {
		return CastLibrary.composeTimeStrRep(m_hour, m_minute, m_second, m_timezone);
	}

	@Override
	public XTime toTime(){
		return this; 
	}
	
	@Override
	public XUntypedAtomic toUntypedAtomic() {
		return new XUntypedAtomic(toString());
	}
	
	@Override
	public XItem add(XItem other) {
		switch (other.getPrimitiveId()) {
		case 8: {
			return add(other.toDayTimeDuration());
		}
		default:
			throw new TypeError();
		}
	}
	
	/**
	 * Each unit takes the carry from the one below. For 10:30:45 plus 40 minutes 30 seconds: 75
	 * seconds gives carry 1 and 15 left; 30 + 40 + 1 = 71 minutes gives carry 1 and 11 left; 10 +
	 * 0 + 1 = 11 hours, so the result is 11:11:15. The hour carry is dropped, so 23:00:00 plus 2
	 * hours gives 01:00:00. Only the duration's hours, minutes and seconds are read.
	 */
	public XTime add(XDayTimeDuration duration){
		int m_seconds = XDataTypeUtils.fQuotient(m_second + duration.getSeconds(), 60.0);
		double s = XDataTypeUtils.modulo(m_second + duration.getSeconds(), 60.0, m_seconds);
		int m_minutes = XDataTypeUtils.fQuotient(m_minute + duration.getMinutes() + m_seconds, 60.0);
		double mi = XDataTypeUtils.modulo(m_minute + duration.getMinutes() + m_seconds, 60.0, m_minutes);
		int m_hours = XDataTypeUtils.fQuotient(m_hour + duration.getHours() + m_minutes, 24.0);
		double h = XDataTypeUtils.modulo(m_hour + duration.getHours() + m_minutes, 24.0, m_hours);
		return new XTime((int)h, (int)mi, s, m_timezone);
	}
	
	@Override
	public XItem subtract(XItem other) {
		switch (other.getPrimitiveId()) {
		case 10:{
			return subtract(other.toTime());
		}
		case 8:{
			return subtract(other.toDayTimeDuration());
		}
		default:
			throw new TypeError();
		}
	}
	
	public XDayTimeDuration subtract(XTime time){
		// Both times go onto the same fixed calendar day with their timezone parts, or
		// Integer.MAX_VALUE where no timezone is set. Both are normalized before the subtraction.
		return new XDateTime(1970, 6, 20, getHour(),getMinute(),getSecond(),getTimeZoneHour(),getTimeZoneMinute()).normalize().subtract(
					(new XDateTime(1970,6,20,time.getHour(),time.getMinute(),time.getSecond(),time.getTimeZoneHour(),time.getTimeZoneMinute())).normalize());
	}
	
	public XTime subtract(XDayTimeDuration duration){
		// Adds the negated duration, so subtraction follows the same carry and wrap rules as add.
		return add(XDataTypeUtils.negate(duration));
	}
	
	public final int compareTo(XItem other) throws TypeError {
		switch (other.getPrimitiveId()) {
		case 10:{
			return compareTo(other.toTime());
		}
		default:
			throw new TypeError();
		}
	}
	
	/**
	 * Fields are compared from most to least significant, and the first nonzero difference decides
	 * the result. Timezones are not read.
	 */
	public final int compareTo(XTime time) throws TypeError {
		double diff = 0.0;		
		diff = m_hour - time.getHour();
		if(diff != 0.0) return FormatCompareOut(diff); 
		diff = m_minute - time.getMinute();
		if(diff != 0.0) return FormatCompareOut(diff); 
		diff = m_second - time.getSecond();
		return FormatCompareOut(diff); 
	}

	public final boolean equals(XTime time) throws TypeError {
		return compareTo(time) == 0;
	}
	
	public final boolean notEquals(XTime time) throws TypeError {
		return !equals(time);
	}
	
	public final boolean greaterThan(XTime time) throws TypeError {
		return compareTo(time) > 0;
	}
	
	public final boolean greaterOrEquals(XTime time) throws TypeError {
		return compareTo(time) >= 0;
	
	}
	public final boolean lessThan(XTime time) throws TypeError {
		return compareTo(time) < 0;
	}
	
	public final boolean lessOrEquals(XTime time) throws TypeError {
		return compareTo(time) <= 0;
	}

}
