package com.ibm.xtq.xml.xdm;

/**
 * A failure inside the data model.
 */
public class XDMException extends RuntimeException {
	public XDMException(String message) {
		super(message);
	}

	public XDMException(String message, Throwable cause) {
		super(message, cause);
	}
}
