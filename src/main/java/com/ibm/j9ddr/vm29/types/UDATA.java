package com.ibm.j9ddr.vm29.types;

import com.ibm.j9ddr.host.MemoryImage;

/**
 * An unsigned pointer-sized number (uintptr_t) of the image.
 */
public class UDATA extends Scalar {
	/** Bytes in a UDATA: the pointer size of the image whose loader defined this class. */
	public static final long SIZEOF = MemoryImage.of(UDATA.class).pointerSize();

	public UDATA(long value) {
		super(value);
	}
}
