/*
 * Wraps an image address as a typed pointer to a one-byte bool, field reads going through
 * AbstractPointer.
 */
package com.ibm.j9ddr.vm29.pointer;

/**
 * A pointer to a one-byte C++ bool.
 */
public class BoolPointer extends AbstractPointer {
	public static final BoolPointer NULL = new BoolPointer(0);

	protected BoolPointer(long address) {
		super(address);
	}

	public static BoolPointer cast(long address) {
		// Address 0 always yields the shared NULL instance rather than a new object.
		if (address == 0) {
			return NULL;
		}
		return new BoolPointer(address);
	}

	@Override
	protected long sizeOfBaseType() {
		return 1;
	}
}
