package com.ibm.xtq.common.utils;

/**
 * Helpers for qualified names.
 */
public final class Util {
	private Util() {
	}

	/** The prefix of a QName ("" when it has none). */
	public static String getPrefix(String qname) {
		int colon = qname.indexOf(':');
		return colon < 0 ? "" : qname.substring(0, colon);
	}

	/** The local part of a QName. */
	public static String getLocalName(String qname) {
		return qname.substring(qname.indexOf(':') + 1);
	}
}
