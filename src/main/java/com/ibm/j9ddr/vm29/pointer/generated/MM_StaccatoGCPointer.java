/*
 * Gives typed read access to an MM_StaccatoGC structure at an address in inspected memory, on top
 * of the realtime GC view it extends. Static cast methods wrap an address. The arithmetic methods
 * return new pointers and leave this one unchanged. The field accessors locate data using offsets
 * taken from the MM_StaccatoGC structure class.
 */
package com.ibm.j9ddr.vm29.pointer.generated;

import com.ibm.j9ddr.CorruptDataException;
import com.ibm.j9ddr.GeneratedFieldAccessor;
import com.ibm.j9ddr.GeneratedPointerClass;
import com.ibm.j9ddr.NullPointerDereference;
import com.ibm.j9ddr.vm29.pointer.AbstractPointer;
import com.ibm.j9ddr.vm29.pointer.BoolPointer;
import com.ibm.j9ddr.vm29.pointer.PointerPointer;
import com.ibm.j9ddr.vm29.structure.MM_StaccatoGC;
import com.ibm.j9ddr.vm29.types.Scalar;
import com.ibm.j9ddr.vm29.types.UDATA;

/**
 * Pointer class for MM_StaccatoGC
 *
 */
@GeneratedPointerClass(structureClass={MM_StaccatoGC.class})
public class MM_StaccatoGCPointer extends MM_RealtimeGCPointer {

	// Shared instance for address 0. cast returns it for every zero address, so callers can
	// compare a result against NULL.
	public static final MM_StaccatoGCPointer NULL = new MM_StaccatoGCPointer(0);
	
	private static final boolean CACHE_FIELDS =  false;
	private static final boolean CACHE_CLASS = false;
	
	protected MM_StaccatoGCPointer(long address)
	{
		super(address);
	}
	
	public static MM_StaccatoGCPointer cast(AbstractPointer structure)
	{
		return cast(structure.getAddress());
	}
	
	public static MM_StaccatoGCPointer cast(UDATA udata)
	{
		return cast(udata.longValue());
	}
	
	// All other cast overloads end here, so a zero from a UDATA or from another pointer also
	// yields NULL.
	public static MM_StaccatoGCPointer cast(long address)
	{
		if (address == 0) {
			return NULL;
		}
		return new MM_StaccatoGCPointer(address);
	}
	
	// Steps by whole structures: with SIZEOF 16, add(2) from 0x1000 gives 0x1020. A result of zero
	// comes back as NULL.
	public MM_StaccatoGCPointer add(long count)
	{
		return cast(address + (MM_StaccatoGC.SIZEOF * count));
	}
	
	public MM_StaccatoGCPointer add(Scalar count)
	{
		return add(count.longValue());
	}
	
	public MM_StaccatoGCPointer addOffset(long offset)
	{
		return cast(address + offset);
	}
	
	public MM_StaccatoGCPointer addOffset(Scalar offset)
	{
		return addOffset(offset.longValue());
	}
	
	public MM_StaccatoGCPointer sub(long count)
	{
		return cast(address - (MM_StaccatoGC.SIZEOF * count));
	}
	
	public MM_StaccatoGCPointer sub(Scalar count)
	{
		return sub(count.longValue());
	}
	
	public MM_StaccatoGCPointer subOffset(long offset)
	{
		return cast(address - offset);
	}
	
	public MM_StaccatoGCPointer subOffset(Scalar offset)
	{
		return subOffset(offset.longValue());
	}
	
	public MM_StaccatoGCPointer untag(long mask)
	{
		return cast(address & ~mask);
	}
	
	// Clears the low bits below the word size: with an 8-byte UDATA the mask is 7, so 0x1007
	// becomes 0x1000.
	public MM_StaccatoGCPointer untag()
	{
		return untag(UDATA.SIZEOF - 1);
	}
	
	@Override
	protected long sizeOfBaseType() {
		return MM_StaccatoGC.SIZEOF;
	}
	

	@GeneratedFieldAccessor(offsetFieldName="__moreTracingRequiredOffset_", declaredType="bool")
	public boolean _moreTracingRequired()
			throws CorruptDataException
		{
			return getBoolAtOffset(MM_StaccatoGC.__moreTracingRequiredOffset_);
		}

	public BoolPointer _moreTracingRequiredEA()
			throws CorruptDataException
		{			
			if (address == 0) throw new NullPointerDereference();
			return BoolPointer.cast(address + MM_StaccatoGC.__moreTracingRequiredOffset_);
		}

	// The delegate is embedded in the structure rather than pointed to. Its pointer is this
	// address plus the offset and no memory is read, which is why the zero address is checked
	// explicitly here.
	@GeneratedFieldAccessor(offsetFieldName="__staccatoDelegateOffset_", declaredType="class MM_StaccatoGCDelegate")
	public MM_StaccatoGCDelegatePointer _staccatoDelegate()
			throws CorruptDataException
		{
			if (address == 0) throw new NullPointerDereference();
			return MM_StaccatoGCDelegatePointer.cast(address + MM_StaccatoGC.__staccatoDelegateOffset_);
		}

	public PointerPointer _staccatoDelegateEA()
			throws CorruptDataException
		{			
			if (address == 0) throw new NullPointerDereference();
			return PointerPointer.cast(address + MM_StaccatoGC.__staccatoDelegateOffset_);
		}
}
