package com.ibm.j9ddr;

/**
 * A field was read, or its address taken, through a pointer whose address is 0.
 */
public class NullPointerDereference extends CorruptDataException {
	private static final long serialVersionUID = 1L;

	public NullPointerDereference() {
		super("Null pointer dereference");
	}
}
