package com.ibm.xtq.xml.datamodel;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Parses the lexical form of a typed node value into Java parts. The numeric parsers return
 * {status, value}, status 0 when the value fits and 1 when it does not; the date, time and
 * duration parsers return the fields in the order their names give, seconds as whole seconds
 * followed by milliseconds. A form that does not parse gives CastError or DynamicError.
 */
public final class LibraryUtilities {
	private LibraryUtilities() {
	}

	public static BigDecimal[] parseDecimalfromStr(char[] text) {
		return new BigDecimal[] { BigDecimal.ZERO, CastLibrary.toDecimal(new String(text)) };
	}

	public static double[] parseDoublefromStr(char[] text) {
		return new double[] { 0, CastLibrary.toDouble(new String(text)) };
	}

	public static float[] parseFloatfromStr(char[] text) {
		return new float[] { 0, CastLibrary.toFloat(new String(text)) };
	}

	public static int[] parseIntegerfromStr(char[] text) {
		BigInteger v = CastLibrary.toInteger(new String(text));
		return v.bitLength() < 32 ? new int[] { 0, v.intValue() } : new int[] { 1, 0 };
	}

	public static byte[] parseBase64Binary(char[] text) {
		return XBase64Binary.parse(new String(text)).getCurrentItemAsBase64Binary();
	}

	public static byte[] parseHexBinary(char[] text) {
		return XHexBinary.parse(new String(text)).getBytes();
	}

	public static int[] parseDate(char[] text) {
		XDateTime t = XDate.parse(new String(text)).toDateTime();
		return new int[] { t.getYear(), t.getMonth(), t.getDay() };
	}

	public static int[] parseDateTime(char[] text) {
		String s = new String(text);
		XDateTime t = XDateTime.parse(s);
		int[] hms = parseTime(s.substring(s.indexOf('T') + 1).toCharArray());
		return new int[] { t.getYear(), t.getMonth(), t.getDay(), hms[0], hms[1], hms[2], hms[3] };
	}

	public static int[] parseTime(char[] text) {
		XTime t = XTime.parse(new String(text));
		return new int[] { t.getHour(), t.getMinute(), (int) t.getSecond(),
				(int) Math.round((t.getSecond() - (int) t.getSecond()) * 1000) };
	}

	public static int[] parseGDay(char[] text) {
		return new int[] { XGDay.parse(new String(text)).getDay() };
	}

	public static int[] parseGMonth(char[] text) {
		return new int[] { XGMonth.parse(new String(text)).getMonth() };
	}

	public static int[] parseGMonthDay(char[] text) {
		XGMonthDay v = XGMonthDay.parse(new String(text));
		return new int[] { v.getMonth(), v.getDay() };
	}

	public static int[] parseGYear(char[] text) {
		return new int[] { XGYear.parse(new String(text)).getYear() };
	}

	public static int[] parseGYearMonth(char[] text) {
		XGYearMonth v = XGYearMonth.parse(new String(text));
		return new int[] { v.getYear(), v.getMonth() };
	}

	/** {months, seconds, milliseconds}, all with the sign of the duration. */
	public static int[] parseDuration(char[] text) {
		XDuration d = XDuration.parse(new String(text));
		double seconds = XDayTimeDuration.totalSeconds(d);
		return new int[] { d.getYears() * 12 + d.getMonths(), (int) seconds,
				(int) Math.round((seconds - (int) seconds) * 1000) };
	}

	public static int[] parseDayTimeDuration(char[] text) {
		XDayTimeDuration d = XDayTimeDuration.parseTMP(new String(text));
		return new int[] { d.getDays(), d.getHours(), d.getMinutes(), (int) d.getSeconds(),
				(int) Math.round((d.getSeconds() - (int) d.getSeconds()) * 1000) };
	}

	public static int[] parseYearMonthDuration(char[] text) {
		XYearMonthDuration d = XYearMonthDuration.parseTMP(new String(text));
		return new int[] { d.getYears(), d.getMonths() };
	}
}
