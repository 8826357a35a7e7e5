package com.ibm.xtq.xml.types;

/**
 * A value does not have the type an operation needs (XPath err:XPTY0004 and kin).
 */
public class TypeError extends RuntimeException {
	public TypeError() {
	}

	public TypeError(String message) {
		super(message);
	}
}
