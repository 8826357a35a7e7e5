/*
 * Wraps an image address as a pointer to one unsigned pointer-sized word.
 */
package com.ibm.j9ddr.vm29.pointer;

import com.ibm.j9ddr.vm29.types.UDATA;

/**
 * A pointer to a UDATA.
 */
public class UDATAPointer extends AbstractPointer {
	public static final UDATAPointer NULL = new UDATAPointer(0);

	protected UDATAPointer(long address) {
		super(address);
	}

	public static UDATAPointer cast(long address) {
		// Address 0 returns the shared NULL constant; any other address gets a fresh instance.
		if (address == 0) {
			return NULL;
		}
		return new UDATAPointer(address);
	}

	@Override
	protected long sizeOfBaseType() {
		return UDATA.SIZEOF;
	}
}
