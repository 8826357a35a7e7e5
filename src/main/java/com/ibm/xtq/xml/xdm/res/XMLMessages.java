/*
 * Maps message keys to English MessageFormat patterns and formats them with the arguments given.
 */
package com.ibm.xtq.xml.xdm.res;

import java.text.MessageFormat;
import java.util.Map;

/**
 * Message texts of the data model, by key; the arguments fill the {n} places.
 */
public class XMLMessages {
	private static final Map<String, String> MESSAGES = Map.of(
			"CAST_TYPE_ERR", "Cannot cast {0} to {1}.",
			"CAST_TYPE_ERR_NOTATION", "Cannot cast to xs:NOTATION.",
			"ERR_SYSTEM", "System error: {0}",
			"ER_CAN_NOT_CAST_HEXBINARY", "Cannot cast \"{0}\" to xs:hexBinary.",
			"ER_UNKNOWN_RESULT_STRIPSPACE", "Unknown result of the whitespace filter: {0}",
			"NOT_SINGLETON", "A sequence of more than one item is not allowed here.",
			"TYPE_ERR_TYPE_UNMATCH", "The types {0} and {1} do not match for this operation.",
			"TYPE_ERR_UNSUPPORTED_NEG", "A value of type {0} cannot be negated.");

	public static String createXMLMessage(String key, Object... args) {
		String text = MESSAGES.get(key);
		// An unknown key comes back as the key itself, unformatted, so the caller still gets a
		// readable message; e.g. CAST_TYPE_ERR with xs:string and xs:int gives Cannot cast
		// xs:string to xs:int.
		return text == null ? key : MessageFormat.format(text, args);
	}
}
