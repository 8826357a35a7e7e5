package com.ibm.j9ddr.vm29.pointer.generated;

import com.ibm.j9ddr.vm29.pointer.AbstractPointer;

/**
 * Pointer class for MM_SweepSchemeSegregated: here only the parent of the pointer classes of its subclasses, which
 * give the structure size.
 */
public abstract class MM_SweepSchemeSegregatedPointer extends AbstractPointer {

	protected MM_SweepSchemeSegregatedPointer(long address)
	{
		super(address);
	}
}
