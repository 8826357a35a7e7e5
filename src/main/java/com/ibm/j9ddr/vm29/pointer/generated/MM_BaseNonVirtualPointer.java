package com.ibm.j9ddr.vm29.pointer.generated;

import com.ibm.j9ddr.vm29.pointer.AbstractPointer;

/**
 * Pointer class for MM_BaseNonVirtual, used here only as a parent: the pointer classes of its
 * subclasses give the structure size.
 */
public abstract class MM_BaseNonVirtualPointer extends AbstractPointer {

	protected MM_BaseNonVirtualPointer(long address)
	{
		super(address);
	}
}
