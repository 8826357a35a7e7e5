package com.ibm.j9ddr.vm29.pointer;

import java.nio.ByteBuffer;

import com.ibm.j9ddr.CorruptDataException;
import com.ibm.j9ddr.NullPointerDereference;
import com.ibm.j9ddr.host.MemoryImage;
import com.ibm.j9ddr.vm29.types.UDATA;

/**
 * A typed address in the image. Field reads go to the memory of the image whose loader defined
 * the pointer classes; reading through address 0 gives NullPointerDereference.
 */
public abstract class AbstractPointer {
	protected final long address;

	protected AbstractPointer(long address) {
		this.address = address;
	}

	public long getAddress() {
		return address;
	}

	/** Bytes of the type this pointer points at. */
	protected abstract long sizeOfBaseType();

	private ByteBuffer read(long offset, int length) throws CorruptDataException {
		if (address == 0) {
			throw new NullPointerDereference();
		}
		return MemoryImage.of(AbstractPointer.class).read(address + offset, length);
	}

	protected boolean getBoolAtOffset(long offset) throws CorruptDataException {
		return read(offset, 1).get() != 0;
	}

	protected byte getByteAtOffset(long offset) throws CorruptDataException {
		return read(offset, 1).get();
	}

	protected short getShortAtOffset(long offset) throws CorruptDataException {
		return read(offset, 2).getShort();
	}

	protected int getIntAtOffset(long offset) throws CorruptDataException {
		return read(offset, 4).getInt();
	}

	protected long getLongAtOffset(long offset) throws CorruptDataException {
		return read(offset, 8).getLong();
	}

	/** An unsigned word of UDATA.SIZEOF bytes. */
	protected long getUDATAAtOffset(long offset) throws CorruptDataException {
		return UDATA.SIZEOF == 4 ? getIntAtOffset(offset) & 0xFFFFFFFFL : getLongAtOffset(offset);
	}

	/** An address: pointers are as wide as UDATA. */
	protected long getPointerAtOffset(long offset) throws CorruptDataException {
		return getUDATAAtOffset(offset);
	}

	public boolean equals(Object o) {
		return o != null && o.getClass() == getClass() && ((AbstractPointer) o).address == address;
	}

	public int hashCode() {
		return Long.hashCode(address);
	}

	public String toString() {
		return getClass().getSimpleName() + " @ 0x" + Long.toHexString(address);
	}
}
