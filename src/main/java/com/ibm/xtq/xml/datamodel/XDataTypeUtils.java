package com.ibm.xtq.xml.datamodel;

/**
 * The helper functions of XML Schema's date arithmetic (Part 2, appendix E).
 */
public final class XDataTypeUtils {
	private XDataTypeUtils() {
	}

	/** The floor of a / b. */
	public static int fQuotient(double a, double b) {
		return (int) Math.floor(a / b);
	}

	/** a - quotient * b, where quotient is fQuotient(a, b). */
	public static double modulo(double a, double b, int quotient) {
		return a - quotient * b;
	}

	public static XDayTimeDuration negate(XDayTimeDuration duration) {
		return new XDayTimeDuration(-duration.getDays(), -duration.getHours(), -duration.getMinutes(),
				-duration.getSeconds());
	}
}
