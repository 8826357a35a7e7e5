/*
 * Converts strings and Java numbers to atomic-type values, and values back to canonical text. Each
 * string parser trims its input, checks the lexical form against a regex or a small literal set,
 * then builds the value with BigDecimal, BigInteger or Double; a mismatch becomes a CastError
 * carrying a CAST_TYPE_ERR message. The text writers all build on toString(BigDecimal), which the
 * double, float, duration and time writers reuse for their decimal parts.
 */
package com.ibm.xtq.xml.datamodel;

import com.ibm.xtq.xml.xdm.res.XMLMessages;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.OffsetDateTime;
import java.util.regex.Pattern;

/**
 * Casts between the lexical forms and Java values of the atomic types, and the canonical text
 * forms, following XPath 2.0 (F&amp;O 17). A form that does not fit gives CastError.
 */
public final class CastLibrary {
	private CastLibrary() {
	}

	/**
	 * These patterns admit only plain digits with an optional sign, point and exponent, so forms
	 * Double.parseDouble would take, such as hex, Infinity or a trailing d or f, are rejected
	 * first.
	 */
	private static final Pattern DECIMAL = Pattern.compile("[+-]?(\\d+(\\.\\d*)?|\\.\\d+)");
	private static final Pattern INTEGER = Pattern.compile("[+-]?\\d+");
	private static final Pattern DOUBLE = Pattern.compile("[+-]?(\\d+(\\.\\d*)?|\\.\\d+)([eE][+-]?\\d+)?");
	/**
	 * MICRO and MILLION bound the range in which a double is written in plain decimal form.
	 */
	private static final BigDecimal MILLION = BigDecimal.valueOf(1000000), MICRO = new BigDecimal("0.000001");

	private static CastError castError(String value, String type) {
		return new CastError(XMLMessages.createXMLMessage("CAST_TYPE_ERR", "\"" + value + "\"", type));
	}

	public static boolean toBoolean(String value) {
		String s = value.trim();
		// Only these four literals are accepted after trimming; "TRUE" or "yes" throws.
		if (s.equals("true") || s.equals("1")) return true;
		if (s.equals("false") || s.equals("0")) return false;
		throw castError(value, "xs:boolean");
	}

	public static boolean toBoolean(BigDecimal value) {
		return value.signum() != 0;
	}

	public static boolean toBoolean(double value) {
		// NaN counts as false, like zero.
		return value != 0 && !Double.isNaN(value);
	}

	public static BigDecimal toDecimal(String value) {
		String s = value.trim();
		if (!DECIMAL.matcher(s).matches()) throw castError(value, "xs:decimal");
		return new BigDecimal(s.startsWith("+") ? s.substring(1) : s);
	}

	public static BigDecimal toDecimal(double value) {
		if (Double.isNaN(value) || Double.isInfinite(value)) throw castError(toString(value), "xs:decimal");
		// Double.toString gives the shortest decimal text, so 0.1 becomes exactly 0.1 rather than
		// its full binary expansion.
		return new BigDecimal(Double.toString(value));
	}

	public static double toDouble(String value) {
		String s = value.trim();
		// The special literals are checked first because the DOUBLE pattern has no letters; "+INF"
		// is not among them and fails the pattern.
		switch (s) {
		case "INF": return Double.POSITIVE_INFINITY;
		case "-INF": return Double.NEGATIVE_INFINITY;
		case "NaN": return Double.NaN;
		}
		if (!DOUBLE.matcher(s).matches()) throw castError(value, "xs:double");
		return Double.parseDouble(s);
	}

	public static double toDouble(double value) {
		return value;
	}

	public static float toFloat(String value) {
		String s = value.trim();
		if (!s.equals("INF") && !s.equals("-INF") && !s.equals("NaN") && !DOUBLE.matcher(s).matches())
			throw castError(value, "xs:float");
		// The value is parsed as a double and then rounded to float.
		return (float) toDouble(s);
	}

	public static float toFloat(double value) {
		return (float) value;
	}

	public static BigInteger toInteger(String value) {
		String s = value.trim();
		if (!INTEGER.matcher(s).matches()) throw castError(value, "xs:integer");
		return new BigInteger(s.startsWith("+") ? s.substring(1) : s);
	}

	public static BigInteger toInteger(double value) {
		if (Double.isNaN(value) || Double.isInfinite(value)) throw castError(toString(value), "xs:integer");
		// new BigDecimal(double) is exact, and toBigInteger truncates toward zero: 2.7 gives 2,
		// -2.7 gives -2.
		return new BigDecimal(value).toBigInteger();
	}

	/** Canonical xs:decimal: no exponent, no trailing zeros, no point for a whole number. */
	public static String toString(BigDecimal value) {
		// Zero is handled first, so a zero of any scale prints "0".
		if (value.signum() == 0) return "0";
		BigDecimal v = value.stripTrailingZeros();
		// Example: 1200.0 strips to 1.2E+3 with scale -1, setScale(0) gives 1200, and the output
		// is "1200"; 12.500 gives "12.5".
		return (v.scale() < 0 ? v.setScale(0) : v).toPlainString();
	}

	/** Canonical xs:double: decimal form from 1e-6 to 1e6, else mantissa and exponent. */
	public static String toString(double value) {
		return toString(value, Double.toString(value));
	}

	public static String toString(float value) {
		return toString(value, Float.toString(value));
	}

	private static String toString(double value, String javaText) {
		if (Double.isNaN(value)) return "NaN";
		if (Double.isInfinite(value)) return value > 0 ? "INF" : "-INF";
		// 1/value is -Infinity only for negative zero, which prints as "-0".
		if (value == 0) return 1 / value < 0 ? "-0" : "0";
		// javaText is Float.toString for floats, so 0.1f keeps its short digits "0.1".
		BigDecimal d = new BigDecimal(javaText), abs = d.abs();
		if (abs.compareTo(MICRO) >= 0 && abs.compareTo(MILLION) < 0) return toString(d);
		String mantissa = d.unscaledValue().abs().toString().replaceFirst("0+$", "");
		if (mantissa.isEmpty()) mantissa = "0";
		// Example: 1000000.0 parses to unscaled 10000000 with scale 1 and precision 8; the
		// mantissa strips to "1", the exponent is 8-1-1=6, and the output is "1.0E6".
		int exponent = d.precision() - d.scale() - 1;
		return (d.signum() < 0 ? "-" : "") + mantissa.charAt(0) + "."
				+ (mantissa.length() > 1 ? mantissa.substring(1) : "0") + "E" + exponent;
	}

	/**
	 * Canonical duration text: months carried into years, seconds into minutes, hours and days.
	 * kind is the primitive id (6 duration, 7 yearMonthDuration, 8 dayTimeDuration) and picks the
	 * zero form. An exact seconds value, when given, stands for the seconds field.
	 */
	public static String composeDurationCRep(int years, int months, int days, int hours, int minutes, double seconds,
			BigDecimal exactSeconds, int kind) {
		// An exact seconds value wins over the double; the double goes through its shortest
		// decimal text.
		BigDecimal sec = exactSeconds != null ? exactSeconds : new BigDecimal(Double.toString(seconds));
		// Long arithmetic keeps years*12 from overflowing int.
		long totalMonths = years * 12L + months;
		// Days, hours and minutes are folded into one seconds total.
		BigDecimal total = sec.add(BigDecimal.valueOf(((days * 24L + hours) * 60 + minutes) * 60));
		boolean negative = totalMonths < 0 || total.signum() < 0;
		totalMonths = Math.abs(totalMonths);
		total = total.abs();
		long wholeSeconds = total.longValue();
		// restSeconds is the part below a whole minute, fraction included: for 3725.5 it is
		// 3725.5-3720=5.5, and the result is PT1H2M5.5S.
		BigDecimal restSeconds = total.subtract(BigDecimal.valueOf(wholeSeconds - wholeSeconds % 60));
		StringBuilder b = new StringBuilder(negative ? "-P" : "P");
		if (totalMonths / 12 != 0) b.append(totalMonths / 12).append('Y');
		if (totalMonths % 12 != 0) b.append(totalMonths % 12).append('M');
		if (wholeSeconds / 86400 != 0) b.append(wholeSeconds / 86400).append('D');
		if (wholeSeconds % 86400 != 0 || restSeconds.signum() != 0) {
			b.append('T');
			if (wholeSeconds % 86400 / 3600 != 0) b.append(wholeSeconds % 86400 / 3600).append('H');
			if (wholeSeconds % 3600 / 60 != 0) b.append(wholeSeconds % 3600 / 60).append('M');
			if (restSeconds.signum() != 0) b.append(toString(restSeconds)).append('S');
		}
		// Only "P" or "-P" written means a zero duration, so a yearMonthDuration gives P0M and
		// every other kind gives PT0S.
		if (b.length() <= 2) return kind == 7 ? "P0M" : "PT0S";
		return b.toString();
	}

	/** hh:mm:ss with the fraction when there is one, then the timezone (Z for +00:00). */
	public static String composeTimeStrRep(int hour, int minute, double second, XDayTimeDuration timezone) {
		StringBuilder b = new StringBuilder();
		b.append(convertTo2CharString(hour)).append(':').append(convertTo2CharString(minute)).append(':');
		String sec = toString(new BigDecimal(Double.toString(second)));
		// This pads single-digit seconds: 5.5 prints as "05.5".
		if (second < 10) b.append('0');
		b.append(sec);
		if (timezone != null) {
			// The offset in minutes: -5 hours and -30 minutes make -330, written "-05:30".
			int tz = timezone.getHours() * 60 + timezone.getMinutes();
			if (tz == 0) b.append('Z');
			else b.append(tz < 0 ? '-' : '+').append(convertTo2CharString(Math.abs(tz) / 60)).append(':')
					.append(convertTo2CharString(Math.abs(tz) % 60));
		}
		return b.toString();
	}

	public static String convertTo2CharString(int value) {
		// Pads 0 to 9 with a leading zero; larger values are written in full.
		return value < 10 ? "0" + value : Integer.toString(value);
	}

	/** At least four digits, with a minus sign for years before 1. */
	public static String convertYearToString(int year) {
		String digits = Integer.toString(Math.abs(year));
		while (digits.length() < 4) digits = "0" + digits;
		// Example: -45 gives "-0045"; 12345 stays as it is.
		return year < 0 ? "-" + digits : digits;
	}

	/** The current date and time with the local timezone. */
	public static XDateTime current_dateTime() {
		OffsetDateTime now = OffsetDateTime.now();
		// The offset is in minutes; / and % keep its sign, so -330 splits into -5 hours and -30
		// minutes.
		int offset = now.getOffset().getTotalSeconds() / 60;
		return new XDateTime(now.getYear(), now.getMonthValue(), now.getDayOfMonth(), now.getHour(), now.getMinute(),
				now.getSecond() + now.getNano() / 1e9, offset / 60, offset % 60);
	}
}
