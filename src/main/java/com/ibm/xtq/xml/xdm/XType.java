package com.ibm.xtq.xml.xdm;

/**
 * Ids of the built-in simple types as the typed-value accessors number them.
 */
public final class XType {
	private XType() {
	}

	private static final String[] NAMES = { null, "boolean", "double", "string", null, null, "base64Binary",
			"hexBinary", "float", "decimal", "integer", "anyURI", "QName", "NOTATION", "duration", "dateTime",
			"time", "date", "gYearMonth", "gYear", "gMonthDay", "gDay", "gMonth", "yearMonthDuration",
			"dayTimeDuration" };

	/** The local name in the XML Schema namespace of the type with this id, or null. */
	public static String getLocalNameFromType(int type) {
		return type > 0 && type < NAMES.length ? NAMES[type] : null;
	}
}
