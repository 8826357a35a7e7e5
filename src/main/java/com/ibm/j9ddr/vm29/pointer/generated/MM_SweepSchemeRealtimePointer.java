/*
 * Gives typed read access to an MM_SweepSchemeRealtime structure in inspected memory, on top of
 * the segregated sweep scheme view it extends. A pointer is made through the cast methods, then
 * read through the field accessors. The add, sub and offset variants return new instances. Each
 * field has a value reader, which fetches the stored word or pointer at the structure offset, and
 * an EA form that returns the field's own address without reading it. Counter fields appear twice,
 * under a plain name and a _v1 name, and both read the same offset.
 */
package com.ibm.j9ddr.vm29.pointer.generated;

import com.ibm.j9ddr.CorruptDataException;
import com.ibm.j9ddr.GeneratedFieldAccessor;
import com.ibm.j9ddr.GeneratedPointerClass;
import com.ibm.j9ddr.NullPointerDereference;
import com.ibm.j9ddr.vm29.pointer.AbstractPointer;
import com.ibm.j9ddr.vm29.pointer.PointerPointer;
import com.ibm.j9ddr.vm29.pointer.UDATAPointer;
import com.ibm.j9ddr.vm29.structure.MM_SweepSchemeRealtime;
import com.ibm.j9ddr.vm29.types.Scalar;
import com.ibm.j9ddr.vm29.types.UDATA;

/**
 * Pointer class for MM_SweepSchemeRealtime
 *
 */
@GeneratedPointerClass(structureClass={MM_SweepSchemeRealtime.class})
public class MM_SweepSchemeRealtimePointer extends MM_SweepSchemeSegregatedPointer {

	// Returned by cast for address 0. The arithmetic methods also yield it when their result is
	// zero.
	public static final MM_SweepSchemeRealtimePointer NULL = new MM_SweepSchemeRealtimePointer(0);
	
	private static final boolean CACHE_FIELDS =  false;
	private static final boolean CACHE_CLASS = false;
	
	protected MM_SweepSchemeRealtimePointer(long address)
	{
		super(address);
	}
	
	public static MM_SweepSchemeRealtimePointer cast(AbstractPointer structure)
	{
		return cast(structure.getAddress());
	}
	
	public static MM_SweepSchemeRealtimePointer cast(UDATA udata)
	{
		return cast(udata.longValue());
	}
	
	// Zero maps to the shared NULL instead of a new object, so identity checks against NULL work
	// for every cast overload.
	public static MM_SweepSchemeRealtimePointer cast(long address)
	{
		if (address == 0) {
			return NULL;
		}
		return new MM_SweepSchemeRealtimePointer(address);
	}
	
	public MM_SweepSchemeRealtimePointer add(long count)
	{
		return cast(address + (MM_SweepSchemeRealtime.SIZEOF * count));
	}
	
	public MM_SweepSchemeRealtimePointer add(Scalar count)
	{
		return add(count.longValue());
	}
	
	public MM_SweepSchemeRealtimePointer addOffset(long offset)
	{
		return cast(address + offset);
	}
	
	public MM_SweepSchemeRealtimePointer addOffset(Scalar offset)
	{
		return addOffset(offset.longValue());
	}
	
	// Moves back by whole structures: sub(1) from 0x2000 with SIZEOF 0x40 gives 0x1FC0. If the
	// product overflows, the long arithmetic wraps without any error.
	public MM_SweepSchemeRealtimePointer sub(long count)
	{
		return cast(address - (MM_SweepSchemeRealtime.SIZEOF * count));
	}
	
	public MM_SweepSchemeRealtimePointer sub(Scalar count)
	{
		return sub(count.longValue());
	}
	
	public MM_SweepSchemeRealtimePointer subOffset(long offset)
	{
		return cast(address - offset);
	}
	
	public MM_SweepSchemeRealtimePointer subOffset(Scalar offset)
	{
		return subOffset(offset.longValue());
	}
	
	// Clears every bit that is set in mask. untag() passes the word size minus one, which drops
	// the alignment tag bits.
	public MM_SweepSchemeRealtimePointer untag(long mask)
	{
		return cast(address & ~mask);
	}
	
	public MM_SweepSchemeRealtimePointer untag()
	{
		return untag(UDATA.SIZEOF - 1);
	}
	
	// Reports the structure size as the element size for this pointer type.
	@Override
	protected long sizeOfBaseType() {
		return MM_SweepSchemeRealtime.SIZEOF;
	}
	

	// Reads the counter stored at the offset as a word-sized unsigned value.
	@GeneratedFieldAccessor(offsetFieldName="__coalesceFreeRegionCountOffset_", declaredType="uintptr_t")
	public UDATA _coalesceFreeRegionCount()
			throws CorruptDataException
		{
			return new UDATA(getUDATAAtOffset(MM_SweepSchemeRealtime.__coalesceFreeRegionCountOffset_));
		}

	// Only computes the field address, so a zero base is rejected here rather than turned into a
	// near-zero address.
	public UDATAPointer _coalesceFreeRegionCountEA()
			throws CorruptDataException
		{			
			if (address == 0) throw new NullPointerDereference();
			return UDATAPointer.cast(address + MM_SweepSchemeRealtime.__coalesceFreeRegionCountOffset_);
		}

	// Same offset and same read as the accessor above; only the declared C type in the annotation
	// differs.
	@GeneratedFieldAccessor(offsetFieldName="__coalesceFreeRegionCountOffset_", declaredType="UDATA")
	public UDATA _coalesceFreeRegionCount_v1()
			throws CorruptDataException
		{
			return new UDATA(getUDATAAtOffset(MM_SweepSchemeRealtime.__coalesceFreeRegionCountOffset_));
		}

	public UDATAPointer _coalesceFreeRegionCount_v1EA()
			throws CorruptDataException
		{			
			if (address == 0) throw new NullPointerDereference();
			return UDATAPointer.cast(address + MM_SweepSchemeRealtime.__coalesceFreeRegionCountOffset_);
		}

	// Follows the stored pointer: the field holds an address, which is read and cast. A zero field
	// therefore gives NULL rather than an exception.
	@GeneratedFieldAccessor(offsetFieldName="__realtimeGCOffset_", declaredType="class MM_RealtimeGC*")
	public MM_RealtimeGCPointer _realtimeGC()
			throws CorruptDataException
		{
			long eaddr = getPointerAtOffset(MM_SweepSchemeRealtime.__realtimeGCOffset_);
			return MM_RealtimeGCPointer.cast(eaddr);
		}

	public PointerPointer _realtimeGCEA()
			throws CorruptDataException
		{			
			if (address == 0) throw new NullPointerDereference();
			return PointerPointer.cast(address + MM_SweepSchemeRealtime.__realtimeGCOffset_);
		}

	// Same pattern as the realtime GC link: it reads the stored address, then wraps it as a
	// scheduler pointer.
	@GeneratedFieldAccessor(offsetFieldName="__schedulerOffset_", declaredType="class MM_Scheduler*")
	public MM_SchedulerPointer _scheduler()
			throws CorruptDataException
		{
			long eaddr = getPointerAtOffset(MM_SweepSchemeRealtime.__schedulerOffset_);
			return MM_SchedulerPointer.cast(eaddr);
		}

	public PointerPointer _schedulerEA()
			throws CorruptDataException
		{			
			if (address == 0) throw new NullPointerDereference();
			return PointerPointer.cast(address + MM_SweepSchemeRealtime.__schedulerOffset_);
		}

	// Word-sized counter read at its own offset; the _v1 pair below reads the same location.
	@GeneratedFieldAccessor(offsetFieldName="__sweepSmallRegionCountOffset_", declaredType="uintptr_t")
	public UDATA _sweepSmallRegionCount()
			throws CorruptDataException
		{
			return new UDATA(getUDATAAtOffset(MM_SweepSchemeRealtime.__sweepSmallRegionCountOffset_));
		}

	public UDATAPointer _sweepSmallRegionCountEA()
			throws CorruptDataException
		{			
			if (address == 0) throw new NullPointerDereference();
			return UDATAPointer.cast(address + MM_SweepSchemeRealtime.__sweepSmallRegionCountOffset_);
		}

	@GeneratedFieldAccessor(offsetFieldName="__sweepSmallRegionCountOffset_", declaredType="UDATA")
	public UDATA _sweepSmallRegionCount_v1()
			throws CorruptDataException
		{
			return new UDATA(getUDATAAtOffset(MM_SweepSchemeRealtime.__sweepSmallRegionCountOffset_));
		}

	public UDATAPointer _sweepSmallRegionCount_v1EA()
			throws CorruptDataException
		{			
			if (address == 0) throw new NullPointerDereference();
			return UDATAPointer.cast(address + MM_SweepSchemeRealtime.__sweepSmallRegionCountOffset_);
		}

	// Another word-sized counter, with a matching _v1 reader at the same offset.
	@GeneratedFieldAccessor(offsetFieldName="__yieldSmallRegionCountOffset_", declaredType="uintptr_t")
	public UDATA _yieldSmallRegionCount()
			throws CorruptDataException
		{
			return new UDATA(getUDATAAtOffset(MM_SweepSchemeRealtime.__yieldSmallRegionCountOffset_));
		}

	public UDATAPointer _yieldSmallRegionCountEA()
			throws CorruptDataException
		{			
			if (address == 0) throw new NullPointerDereference();
			return UDATAPointer.cast(address + MM_SweepSchemeRealtime.__yieldSmallRegionCountOffset_);
		}

	@GeneratedFieldAccessor(offsetFieldName="__yieldSmallRegionCountOffset_", declaredType="UDATA")
	public UDATA _yieldSmallRegionCount_v1()
			throws CorruptDataException
		{
			return new UDATA(getUDATAAtOffset(MM_SweepSchemeRealtime.__yieldSmallRegionCountOffset_));
		}

	public UDATAPointer _yieldSmallRegionCount_v1EA()
			throws CorruptDataException
		{			
			if (address == 0) throw new NullPointerDereference();
			return UDATAPointer.cast(address + MM_SweepSchemeRealtime.__yieldSmallRegionCountOffset_);
		}
}
