/*
 * Gives a typed handle on an MM_Scheduler in the image, with cast turning an address into a
 * pointer and the size taken from the MM_Scheduler structure class.
 */
package com.ibm.j9ddr.vm29.pointer.generated;

import com.ibm.j9ddr.GeneratedPointerClass;
import com.ibm.j9ddr.vm29.pointer.AbstractPointer;
import com.ibm.j9ddr.vm29.structure.MM_Scheduler;

/**
 * Pointer class for MM_Scheduler: its address and size; no field accessors are used here.
 */
@GeneratedPointerClass(structureClass={MM_Scheduler.class})
public class MM_SchedulerPointer extends AbstractPointer {

	public static final MM_SchedulerPointer NULL = new MM_SchedulerPointer(0);

	protected MM_SchedulerPointer(long address)
	{
		super(address);
	}

	public static MM_SchedulerPointer cast(long address)
	{
		// Address 0 returns the shared NULL rather than a new instance.
		if (address == 0) {
			return NULL;
		}
		return new MM_SchedulerPointer(address);
	}

	@Override
	protected long sizeOfBaseType() {
		// The structure class supplies the size for the image being read.
		return MM_Scheduler.SIZEOF;
	}
}
