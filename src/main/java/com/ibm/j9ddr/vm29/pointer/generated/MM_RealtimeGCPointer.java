/*
 * Gives a typed handle on an MM_RealtimeGC in the image: cast maps an address to a pointer, and
 * its size comes from the structure class named in the annotation.
 */
package com.ibm.j9ddr.vm29.pointer.generated;

import com.ibm.j9ddr.GeneratedPointerClass;
import com.ibm.j9ddr.vm29.pointer.AbstractPointer;
import com.ibm.j9ddr.vm29.structure.MM_RealtimeGC;

/**
 * Pointer class for MM_RealtimeGC: its address and size; no field accessors are used here.
 */
@GeneratedPointerClass(structureClass={MM_RealtimeGC.class})
public class MM_RealtimeGCPointer extends AbstractPointer {

	public static final MM_RealtimeGCPointer NULL = new MM_RealtimeGCPointer(0);

	protected MM_RealtimeGCPointer(long address)
	{
		super(address);
	}

	public static MM_RealtimeGCPointer cast(long address)
	{
		// Zero maps to the shared NULL, so every null pointer of this type is that one object.
		if (address == 0) {
			return NULL;
		}
		return new MM_RealtimeGCPointer(address);
	}

	@Override
	protected long sizeOfBaseType() {
		// Read from the structure class at run time, so the size follows the image.
		return MM_RealtimeGC.SIZEOF;
	}
}
