/*
 * Holds an xs:yearMonthDuration as year and month fields in XDuration, with zero days and time.
 * Arithmetic and comparison work on the total month count, and results are split back into years
 * and months.
 */
package com.ibm.xtq.xml.datamodel;

import com.ibm.xtq.xml.types.Type;
import com.ibm.xtq.xml.types.TypeError;

import java.util.regex.Pattern;

/**
 * An xs:yearMonthDuration item (primitive id 7).
 */
public class XYearMonthDuration extends XDuration {
	/**
	 * The lookahead requires a digit after P, so "P" fails while "P1Y2M" and "P14M" match; days
	 * and time parts are rejected.
	 */
	private static final Pattern LEXICAL = Pattern.compile("-?P(?=\\d)(\\d+Y)?(\\d+M)?");

	public XYearMonthDuration(int years, int months) {
		super(years, months, 0, 0, 0, 0, Type.YEARMONTHDURATION);
	}

	/** Parses the lexical form; anything else is a DynamicError. */
	public static XYearMonthDuration parseTMP(String s) {
		String v = s.trim();
		if (!LEXICAL.matcher(v).matches()) throw new DynamicError("Invalid xs:yearMonthDuration: " + s);
		int months = XDuration.parse(v).getMonths();
		// Splits the parsed month count, so 14 gives 1 year 2 months; Java division truncates
		// toward zero, so -14 gives -1 year -2 months.
		return new XYearMonthDuration(months / 12, months % 12);
	}

	public int getPrimitiveId() {
		return 7;
	}

	int getTotalMonths() {
		return m_years * 12 + m_months;
	}

	public XYearMonthDuration toYearMonthDuration() {
		return this;
	}

	public String toString() {
		return CastLibrary.composeDurationCRep(m_years, m_months, 0, 0, 0, 0, null, 7);
	}

	/** The months times factor, rounded to whole months. */
	public XYearMonthDuration multiply(double factor) {
		// Math.round rounds halves upward. For 1 year 5 months (17) times 1.5, 25.5 rounds to 26,
		// giving 2 years 2 months, while -25.5 rounds to -25.
		int months = (int) Math.round(getTotalMonths() * factor);
		return new XYearMonthDuration(months / 12, months % 12);
	}

	public XItem multiply(XItem other) throws TypeError {
		return multiply(other.toDouble());
	}

	public int compareTo(XItem other) throws TypeError {
		if (other.getPrimitiveId() != 7) return super.compareTo(other);
		// The difference of month totals decides the order, so P1Y equals P12M.
		return FormatCompareOut(getTotalMonths() - other.toYearMonthDuration().getTotalMonths());
	}
}
