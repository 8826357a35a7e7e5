/*
 * Gives a typed handle on an MM_StaccatoGCDelegate in the image: cast wraps an address, mapping 0
 * to the shared NULL, and the size is read from the structure class named in the annotation.
 */
package com.ibm.j9ddr.vm29.pointer.generated;

import com.ibm.j9ddr.GeneratedPointerClass;
import com.ibm.j9ddr.vm29.pointer.AbstractPointer;
import com.ibm.j9ddr.vm29.structure.MM_StaccatoGCDelegate;

/**
 * Pointer class for MM_StaccatoGCDelegate: its address and size; no field accessors are used here.
 */
@GeneratedPointerClass(structureClass={MM_StaccatoGCDelegate.class})
public class MM_StaccatoGCDelegatePointer extends AbstractPointer {

	public static final MM_StaccatoGCDelegatePointer NULL = new MM_StaccatoGCDelegatePointer(0);

	protected MM_StaccatoGCDelegatePointer(long address)
	{
		super(address);
	}

	public static MM_StaccatoGCDelegatePointer cast(long address)
	{
		// Zero always yields NULL, so callers can compare against that constant.
		if (address == 0) {
			return NULL;
		}
		return new MM_StaccatoGCDelegatePointer(address);
	}

	@Override
	protected long sizeOfBaseType() {
		// The size is taken from the structure class, so it matches the image being read.
		return MM_StaccatoGCDelegate.SIZEOF;
	}
}
