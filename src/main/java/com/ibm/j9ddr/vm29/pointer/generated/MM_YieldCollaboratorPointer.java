/*
 * Gives typed read access to an MM_YieldCollaborator structure found in inspected memory. Callers
 * cast an address, then read its fields. Some fields hold values, such as the yield counters and
 * the resume event. Others hold addresses that are followed to further pointers, including a
 * previous collaborator, so the records can be walked until NULL. Each field also has an EA method
 * that gives the field's own address and refuses a zero base, and several fields have a _v1 twin
 * that reads the same offset under another declared type.
 */
package com.ibm.j9ddr.vm29.pointer.generated;

import com.ibm.j9ddr.CorruptDataException;
import com.ibm.j9ddr.GeneratedFieldAccessor;
import com.ibm.j9ddr.GeneratedPointerClass;
import com.ibm.j9ddr.NullPointerDereference;
import com.ibm.j9ddr.vm29.pointer.AbstractPointer;
import com.ibm.j9ddr.vm29.pointer.EnumPointer;
import com.ibm.j9ddr.vm29.pointer.PointerPointer;
import com.ibm.j9ddr.vm29.pointer.UDATAPointer;
import com.ibm.j9ddr.vm29.structure.MM_YieldCollaborator;
import com.ibm.j9ddr.vm29.structure.MM_YieldCollaborator$ResumeEvent;
import com.ibm.j9ddr.vm29.types.Scalar;
import com.ibm.j9ddr.vm29.types.UDATA;

/**
 * Pointer class for MM_YieldCollaborator
 *
 */
@GeneratedPointerClass(structureClass={MM_YieldCollaborator.class})
public class MM_YieldCollaboratorPointer extends MM_BaseNonVirtualPointer {

	// Instance for address 0. _prev returns it when the stored link is zero, which ends a walk
	// along the chain.
	public static final MM_YieldCollaboratorPointer NULL = new MM_YieldCollaboratorPointer(0);
	
	private static final boolean CACHE_FIELDS =  false;
	private static final boolean CACHE_CLASS = false;
	
	protected MM_YieldCollaboratorPointer(long address)
	{
		super(address);
	}
	
	public static MM_YieldCollaboratorPointer cast(AbstractPointer structure)
	{
		return cast(structure.getAddress());
	}
	
	public static MM_YieldCollaboratorPointer cast(UDATA udata)
	{
		return cast(udata.longValue());
	}
	
	// Single point where a raw address becomes a pointer; every other cast and all the arithmetic
	// route through it.
	public static MM_YieldCollaboratorPointer cast(long address)
	{
		if (address == 0) {
			return NULL;
		}
		return new MM_YieldCollaboratorPointer(address);
	}
	
	// Multiplies count by SIZEOF, so add(3) from 0x1000 with SIZEOF 0x30 gives 0x1090.
	public MM_YieldCollaboratorPointer add(long count)
	{
		return cast(address + (MM_YieldCollaborator.SIZEOF * count));
	}
	
	public MM_YieldCollaboratorPointer add(Scalar count)
	{
		return add(count.longValue());
	}
	
	public MM_YieldCollaboratorPointer addOffset(long offset)
	{
		return cast(address + offset);
	}
	
	public MM_YieldCollaboratorPointer addOffset(Scalar offset)
	{
		return addOffset(offset.longValue());
	}
	
	public MM_YieldCollaboratorPointer sub(long count)
	{
		return cast(address - (MM_YieldCollaborator.SIZEOF * count));
	}
	
	public MM_YieldCollaboratorPointer sub(Scalar count)
	{
		return sub(count.longValue());
	}
	
	// Subtracts a byte offset without scaling it, unlike sub.
	public MM_YieldCollaboratorPointer subOffset(long offset)
	{
		return cast(address - offset);
	}
	
	public MM_YieldCollaboratorPointer subOffset(Scalar offset)
	{
		return subOffset(offset.longValue());
	}
	
	public MM_YieldCollaboratorPointer untag(long mask)
	{
		return cast(address & ~mask);
	}
	
	// The mask is the word size minus one, so with 4-byte words 0x1003 becomes 0x1000.
	public MM_YieldCollaboratorPointer untag()
	{
		return untag(UDATA.SIZEOF - 1);
	}
	
	@Override
	protected long sizeOfBaseType() {
		return MM_YieldCollaborator.SIZEOF;
	}
	

	// The field is a pointer to a counter, so this reads the stored address and wraps it. The
	// counter itself is read through the returned UDATAPointer.
	@GeneratedFieldAccessor(offsetFieldName="__countOffset_", declaredType="volatile uintptr_t*")
	public UDATAPointer _count()
			throws CorruptDataException
		{
			return UDATAPointer.cast(getPointerAtOffset(MM_YieldCollaborator.__countOffset_));
		}

	public PointerPointer _countEA()
			throws CorruptDataException
		{			
			if (address == 0) throw new NullPointerDereference();
			return PointerPointer.cast(address + MM_YieldCollaborator.__countOffset_);
		}

	// Reads the same address as _count; only the declared type text in the annotation differs.
	@GeneratedFieldAccessor(offsetFieldName="__countOffset_", declaredType="volatile UDATA*")
	public UDATAPointer _count_v1()
			throws CorruptDataException
		{
			return UDATAPointer.cast(getPointerAtOffset(MM_YieldCollaborator.__countOffset_));
		}

	public PointerPointer _count_v1EA()
			throws CorruptDataException
		{			
			if (address == 0) throw new NullPointerDereference();
			return PointerPointer.cast(address + MM_YieldCollaborator.__countOffset_);
		}

	// The field points to a monitor handle, so the stored address is returned as a
	// pointer-to-pointer for a further dereference.
	@GeneratedFieldAccessor(offsetFieldName="__mutexOffset_", declaredType="omrthread_monitor_t*")
	public PointerPointer _mutex()
			throws CorruptDataException
		{
			return PointerPointer.cast(getPointerAtOffset(MM_YieldCollaborator.__mutexOffset_));
		}

	public PointerPointer _mutexEA()
			throws CorruptDataException
		{			
			if (address == 0) throw new NullPointerDereference();
			return PointerPointer.cast(address + MM_YieldCollaborator.__mutexOffset_);
		}

	// Reads the previous link. A zero link becomes NULL, so loops over the chain can stop on NULL.
	@GeneratedFieldAccessor(offsetFieldName="__prevOffset_", declaredType="class MM_YieldCollaborator*")
	public MM_YieldCollaboratorPointer _prev()
			throws CorruptDataException
		{
			long eaddr = getPointerAtOffset(MM_YieldCollaborator.__prevOffset_);
			return MM_YieldCollaboratorPointer.cast(eaddr);
		}

	public PointerPointer _prevEA()
			throws CorruptDataException
		{			
			if (address == 0) throw new NullPointerDereference();
			return PointerPointer.cast(address + MM_YieldCollaborator.__prevOffset_);
		}

	// The enum's width comes from the ResumeEvent structure size, and the matching 1-, 2-, 4- or
	// 8-byte read is chosen; a size of 4, for example, uses getIntAtOffset. Any other size throws
	// IllegalArgumentException instead of guessing a width.
	@GeneratedFieldAccessor(offsetFieldName="__resumeEventOffset_", declaredType="enum MM_YieldCollaborator::ResumeEvent")
	public long _resumeEvent()
			throws CorruptDataException
		{
			if (MM_YieldCollaborator$ResumeEvent.SIZEOF == 1) {
				return getByteAtOffset(MM_YieldCollaborator.__resumeEventOffset_);
			} else if (MM_YieldCollaborator$ResumeEvent.SIZEOF == 2) {
				return getShortAtOffset(MM_YieldCollaborator.__resumeEventOffset_);
			} else if (MM_YieldCollaborator$ResumeEvent.SIZEOF == 4) {
				return getIntAtOffset(MM_YieldCollaborator.__resumeEventOffset_);
			} else if (MM_YieldCollaborator$ResumeEvent.SIZEOF == 8) {
				return getLongAtOffset(MM_YieldCollaborator.__resumeEventOffset_);
			} else  {
				throw new IllegalArgumentException("Unexpected ENUM size in core file");
			}
		}

	// Pairs the field address with the ResumeEvent class, the same type whose SIZEOF drives the
	// value reader above.
	public EnumPointer _resumeEventEA()
			throws CorruptDataException
		{			
			if (address == 0) throw new NullPointerDereference();
			return EnumPointer.cast(address + MM_YieldCollaborator.__resumeEventOffset_, MM_YieldCollaborator$ResumeEvent.class);
		}

	// Unlike _count, this field holds the value itself, so the word at the offset is read
	// directly.
	@GeneratedFieldAccessor(offsetFieldName="__yieldCountOffset_", declaredType="volatile uintptr_t")
	public UDATA _yieldCount()
			throws CorruptDataException
		{
			return new UDATA(getUDATAAtOffset(MM_YieldCollaborator.__yieldCountOffset_));
		}

	public UDATAPointer _yieldCountEA()
			throws CorruptDataException
		{			
			if (address == 0) throw new NullPointerDereference();
			return UDATAPointer.cast(address + MM_YieldCollaborator.__yieldCountOffset_);
		}

	@GeneratedFieldAccessor(offsetFieldName="__yieldCountOffset_", declaredType="volatile UDATA")
	public UDATA _yieldCount_v1()
			throws CorruptDataException
		{
			return new UDATA(getUDATAAtOffset(MM_YieldCollaborator.__yieldCountOffset_));
		}

	public UDATAPointer _yieldCount_v1EA()
			throws CorruptDataException
		{			
			if (address == 0) throw new NullPointerDereference();
			return UDATAPointer.cast(address + MM_YieldCollaborator.__yieldCountOffset_);
		}

	// Word read at its own offset; the _v1 twin below reads the identical location.
	@GeneratedFieldAccessor(offsetFieldName="__yieldIndexOffset_", declaredType="volatile uintptr_t")
	public UDATA _yieldIndex()
			throws CorruptDataException
		{
			return new UDATA(getUDATAAtOffset(MM_YieldCollaborator.__yieldIndexOffset_));
		}

	public UDATAPointer _yieldIndexEA()
			throws CorruptDataException
		{			
			if (address == 0) throw new NullPointerDereference();
			return UDATAPointer.cast(address + MM_YieldCollaborator.__yieldIndexOffset_);
		}

	// Same read as _yieldIndex; only the annotation's declared type differs.
	@GeneratedFieldAccessor(offsetFieldName="__yieldIndexOffset_", declaredType="volatile UDATA")
	public UDATA _yieldIndex_v1()
			throws CorruptDataException
		{
			return new UDATA(getUDATAAtOffset(MM_YieldCollaborator.__yieldIndexOffset_));
		}

	public UDATAPointer _yieldIndex_v1EA()
			throws CorruptDataException
		{			
			if (address == 0) throw new NullPointerDereference();
			return UDATAPointer.cast(address + MM_YieldCollaborator.__yieldIndexOffset_);
		}
}
