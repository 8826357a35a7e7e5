package com.ibm.j9ddr;

/**
 * The image could not give the data asked for: an address outside its memory, or a read through
 * a NULL pointer.
 */
public class CorruptDataException extends Exception {
	private static final long serialVersionUID = 1L;

	public CorruptDataException(String message) {
		super(message);
	}
}
