/*
 * Holds the year, month, day and optional timezone of an xs:date. parse reads these fields from
 * the result of the Xerces DateDV validator. Comparison turns both dates into dateTimes at 00:00,
 * so timezones are handled by XDateTime's UTC ordering.
 */
package com.ibm.xtq.xml.datamodel;

import com.ibm.xtq.xml.types.Type;
import com.ibm.xtq.xml.types.TypeError;

import org.apache.xerces.impl.dv.InvalidDatatypeValueException;
import org.apache.xerces.impl.dv.xs.DateDV;
import org.apache.xerces.impl.dv.xs.TypeValidator;

/**
 * An xs:date item (primitive id 11). A null timezone means the value has none.
 */
public class XDate extends XItemBase {
	/**
	 * One validator instance is shared by all parse calls.
	 */
	private static TypeValidator m_validator = new DateDV();

	private final int m_year, m_month, m_day;
	private final XDayTimeDuration m_timezone;

	public XDate(int year, int month, int day, XDayTimeDuration timezone) {
		m_year = year;
		m_month = month;
		m_day = day;
		m_timezone = timezone;
		m_type = Type.DATE;
	}

	public static XDate parse(String s) {
		try {
			DateTimeBase dt = new DateTimeBase(m_validator.getActualValue(s, null));
			return new XDate(dt.getYear(), dt.getMonth(), dt.getDay(), dt.getTimeZone());
		} catch (InvalidDatatypeValueException e) {
			throw new DynamicError(e.toString());
		}
	}

	public int getPrimitiveId() {
		return 11;
	}

	private XDateTime atMidnight() {
		return new XDateTime(m_year, m_month, m_day, 0, 0, 0, m_timezone);
	}

	public XDate toDate() {
		return this;
	}

	public XDateTime toDateTime() {
		return atMidnight();
	}

	public int compareTo(XItem other) throws TypeError {
		if (other.getPrimitiveId() != 11) return super.compareTo(other);
		// Dates compare as UTC instants at midnight. For example, 2020-01-02+14:00 is
		// 2020-01-01T10:00Z, so it sorts after 2020-01-01Z.
		return atMidnight().compareTo(other.toDate().atMidnight());
	}

	public String toString() {
		// Renders midnight with the timezone and drops the first eight characters, the hh:mm:ss
		// part that XDateTime.toString places after the T, so only the timezone suffix is left.
		String tz = m_timezone == null ? "" : CastLibrary.composeTimeStrRep(0, 0, 0, m_timezone).substring(8);
		return CastLibrary.convertYearToString(m_year) + "-" + CastLibrary.convertTo2CharString(m_month) + "-"
				+ CastLibrary.convertTo2CharString(m_day) + tz;
	}
}
