/*
 * Wraps an image address as a pointer whose target is itself an address, one word wide.
 */
package com.ibm.j9ddr.vm29.pointer;

import com.ibm.j9ddr.vm29.types.UDATA;

/**
 * A pointer to a pointer.
 */
public class PointerPointer extends AbstractPointer {
	public static final PointerPointer NULL = new PointerPointer(0);

	protected PointerPointer(long address) {
		super(address);
	}

	public static PointerPointer cast(long address) {
		if (address == 0) {
			return NULL;
		}
		return new PointerPointer(address);
	}

	@Override
	protected long sizeOfBaseType() {
		// The word is UDATA.SIZEOF bytes, the image's pointer size, so 4 or 8 depending on the
		// image.
		return UDATA.SIZEOF;
	}
}
