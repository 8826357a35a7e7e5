package com.ibm.xtq.xml.datamodel;

/**
 * A value cannot be cast to the requested type (XPath err:XPTY0004, err:FORG0001).
 */
public class CastError extends RuntimeException {
	public CastError() {
	}

	public CastError(String message) {
		super(message);
	}
}
