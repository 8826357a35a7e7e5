/*
 * Holds an xs:dayTimeDuration as day, hour, minute and second fields in XDuration, with zero years
 * and months. Every arithmetic result is built through ofSeconds from a total number of seconds,
 * so the fields come out split the same way each time. Comparison also works on totals.
 */
package com.ibm.xtq.xml.datamodel;

import com.ibm.xtq.xml.types.Type;
import com.ibm.xtq.xml.types.TypeError;

import java.util.regex.Pattern;

/**
 * An xs:dayTimeDuration item (primitive id 8).
 */
public class XDayTimeDuration extends XDuration {
	/**
	 * The lookaheads require a digit after P and after T, so "P" and "PT" fail while "P1D" and
	 * "PT1.5S" match; years and months are rejected.
	 */
	private static final Pattern LEXICAL = Pattern.compile("-?P(?=\\d|T\\d)(\\d+D)?(T(?=\\d)(\\d+H)?(\\d+M)?(\\d+(\\.\\d*)?S)?)?");

	public XDayTimeDuration(int days, int hours, int minutes, double seconds) {
		super(0, 0, days, hours, minutes, seconds, Type.DAYTIMEDURATION);
	}

	/** The duration of this many seconds, split into days, hours, minutes and seconds. */
	static XDayTimeDuration ofSeconds(double total) {
		double abs = Math.abs(total), sign = Math.signum(total);
		long whole = (long) abs;
		// Splits the magnitude and then applies the sign to every part. For -90061.5: 1 day, 3661
		// % 3600 / 60 = 1 minute, 1 hour, and 61 % 60 + 0.5 = 1.5 s, all negated.
		return new XDayTimeDuration((int) (sign * (whole / 86400)), (int) (sign * (whole % 86400 / 3600)),
				(int) (sign * (whole % 3600 / 60)), sign * (abs - whole + whole % 60));
	}

	/** Parses the lexical form; anything else is a DynamicError. */
	public static XDayTimeDuration parseTMP(String s) {
		String v = s.trim();
		if (!LEXICAL.matcher(v).matches()) throw new DynamicError("Invalid xs:dayTimeDuration: " + s);
		// Reuses the general duration parser, then folds the fields through their total, so
		// "PT90M" is stored as 1 hour 30 minutes.
		return ofSeconds(totalSeconds(XDuration.parse(v)));
	}

	public int getPrimitiveId() {
		return 8;
	}

	static double totalSeconds(XDuration d) {
		// The 24.0 makes the whole sum double arithmetic, so a large day count does not overflow
		// int.
		return ((d.getDays() * 24.0 + d.getHours()) * 60 + d.getMinutes()) * 60 + d.getSeconds();
	}

	double getTotalSeconds() {
		return totalSeconds(this);
	}

	public XDayTimeDuration toDayTimeDuration() {
		return this;
	}

	public String toString() {
		return CastLibrary.composeDurationCRep(0, 0, m_days, m_hours, m_minutes, m_seconds, m_CValue, 8);
	}

	public XDayTimeDuration multiply(double factor) {
		return ofSeconds(getTotalSeconds() * factor);
	}

	public XItem multiply(XItem other) throws TypeError {
		return multiply(other.toDouble());
	}

	public XItem add(XItem other) throws TypeError {
		if (other.getPrimitiveId() != 8) return super.add(other);
		return ofSeconds(getTotalSeconds() + other.toDayTimeDuration().getTotalSeconds());
	}

	public int compareTo(XItem other) throws TypeError {
		if (other.getPrimitiveId() != 8) return super.compareTo(other);
		return FormatCompareOut(getTotalSeconds() - other.toDayTimeDuration().getTotalSeconds());
	}
}
