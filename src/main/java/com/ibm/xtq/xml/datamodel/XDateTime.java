/*
 * Holds an xs:dateTime as separate fields: the seconds are a double that carries the fraction, and
 * the timezone is an optional XDayTimeDuration. For subtraction and comparison, normalize moves
 * the value to UTC, and epochSeconds turns it into seconds through java.time.LocalDateTime. Each
 * operand is normalized on its own, so a value without a timezone is treated as if its local time
 * were UTC. toDate and toTime split the fields out while keeping the timezone.
 */
package com.ibm.xtq.xml.datamodel;

import com.ibm.xtq.xml.types.Type;
import com.ibm.xtq.xml.types.TypeError;

import java.time.LocalDateTime;
import java.time.ZoneOffset;

import org.apache.xerces.impl.dv.InvalidDatatypeValueException;
import org.apache.xerces.impl.dv.xs.DateTimeDV;
import org.apache.xerces.impl.dv.xs.TypeValidator;

/**
 * An xs:dateTime item (primitive id 9). A null timezone means the value has none.
 */
public class XDateTime extends XItemBase {
	private static TypeValidator m_validator = new DateTimeDV();

	private final int m_year, m_month, m_day, m_hour, m_minute;
	private final double m_second;
	private final XDayTimeDuration m_timezone;

	public XDateTime(int year, int month, int day, int hour, int minute, double second, XDayTimeDuration timezone) {
		m_year = year;
		m_month = month;
		m_day = day;
		m_hour = hour;
		m_minute = minute;
		m_second = second;
		m_timezone = timezone;
		m_type = Type.DATETIME;
	}

	/** Integer.MAX_VALUE as the timezone hour means no timezone. */
	public XDateTime(int year, int month, int day, int hour, int minute, double second, int tzHour, int tzMinute) {
		// A timezone hour of Integer.MAX_VALUE gives a null timezone; otherwise hour and minute
		// become a duration, for example -5 and 0 for -05:00.
		this(year, month, day, hour, minute, second,
				tzHour == Integer.MAX_VALUE ? null : new XDayTimeDuration(0, tzHour, tzMinute, 0));
	}

	public static XDateTime parse(String s) {
		try {
			DateTimeBase dt = new DateTimeBase(m_validator.getActualValue(s, null));
			// Xerces keeps whole seconds and the fraction apart; they are added into one double,
			// so 12 and 0.25 give 12.25.
			return new XDateTime(dt.getYear(), dt.getMonth(), dt.getDay(), dt.getHours(), dt.getMinutes(),
					dt.getSeconds() + dt.getFraction(), dt.getTimeZone());
		} catch (InvalidDatatypeValueException e) {
			throw new DynamicError(e.toString());
		}
	}

	public int getPrimitiveId() {
		return 9;
	}

	public int getYear() {
		return m_year;
	}

	public int getMonth() {
		return m_month;
	}

	public int getDay() {
		return m_day;
	}

	private LocalDateTime local() {
		// Splits the double seconds into whole seconds and rounded nanoseconds, so 12.25 becomes
		// 12 s and 250000000 ns.
		return LocalDateTime.of(m_year, m_month, m_day, m_hour, m_minute, (int) m_second,
				(int) Math.round((m_second - (int) m_second) * 1e9));
	}

	private double epochSeconds() {
		LocalDateTime t = local();
		// Treats the local fields as UTC, which is correct after normalize, and adds the
		// nanoseconds back as a fraction.
		return t.toEpochSecond(ZoneOffset.UTC) + t.getNano() / 1e9;
	}

	/** The same instant in UTC (timezone Z); a value without timezone stays as it is. */
	public XDateTime normalize() {
		if (m_timezone == null) return this;
		// Subtracts the offset, so 10:00 at +05:30 becomes 04:30Z. Day, month and year roll over
		// through LocalDateTime.
		LocalDateTime t = local().minusHours(m_timezone.getHours()).minusMinutes(m_timezone.getMinutes());
		return new XDateTime(t.getYear(), t.getMonthValue(), t.getDayOfMonth(), t.getHour(), t.getMinute(),
				t.getSecond() + t.getNano() / 1e9, new XDayTimeDuration(0, 0, 0, 0));
	}

	/** this minus other, both taken in UTC. */
	public XDayTimeDuration subtract(XDateTime other) {
		// The difference in seconds, which may be negative, is split into day, hour, minute and
		// second parts by XDayTimeDuration.ofSeconds.
		return XDayTimeDuration.ofSeconds(normalize().epochSeconds() - other.normalize().epochSeconds());
	}

	public XItem subtract(XItem other) throws TypeError {
		if (other.getPrimitiveId() != 9) return super.subtract(other);
		return subtract(other.toDateTime());
	}

	public int compareTo(XItem other) throws TypeError {
		if (other.getPrimitiveId() != 9) return super.compareTo(other);
		// The signed difference of the UTC instants goes through FormatCompareOut.
		return FormatCompareOut(normalize().epochSeconds() - other.toDateTime().normalize().epochSeconds());
	}

	public XDateTime toDateTime() {
		return this;
	}

	public XDate toDate() {
		return new XDate(m_year, m_month, m_day, m_timezone);
	}

	public XTime toTime() {
		return new XTime(m_hour, m_minute, m_second, m_timezone);
	}

	public String toString() {
		// The date part is rendered without a timezone, so the timezone appears only once, after
		// the time.
		return new XDate(m_year, m_month, m_day, null) + "T"
				+ CastLibrary.composeTimeStrRep(m_hour, m_minute, m_second, m_timezone);
	}
}
