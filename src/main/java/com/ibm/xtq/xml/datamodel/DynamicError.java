package com.ibm.xtq.xml.datamodel;

/**
 * An error raised while evaluating, such as a lexical form that does not parse.
 */
public class DynamicError extends RuntimeException {
	public DynamicError(String message) {
		super(message);
	}
}
