package com.ibm.xtq.xml.datamodel;

import org.apache.xerces.xs.datatypes.XSDateTime;

/**
 * The fields of a date, time or duration value that a Xerces validator returned
 * ({@link XSDateTime}); seconds are split into whole seconds and the fraction. A duration comes
 * with its months and seconds as totals.
 */
public class DateTimeBase {
	private final XSDateTime m_value;

	public DateTimeBase(Object actualValue) {
		m_value = (XSDateTime) actualValue;
	}

	public int getYear() { return m_value.getYears(); }
	public int getMonth() { return m_value.getMonths(); }
	public int getDay() { return m_value.getDays(); }
	public int getHours() { return m_value.getHours(); }
	public int getMinutes() { return m_value.getMinutes(); }
	public int getSeconds() { return (int) m_value.getSeconds(); }
	public double getFraction() { return m_value.getSeconds() - (int) m_value.getSeconds(); }

	/** The timezone as a day-time duration, or null when the value has none. */
	public XDayTimeDuration getTimeZone() {
		return m_value.hasTimeZone() ? new XDayTimeDuration(0, m_value.getTimeZoneHours(), m_value.getTimeZoneMinutes(), 0) : null;
	}
}
