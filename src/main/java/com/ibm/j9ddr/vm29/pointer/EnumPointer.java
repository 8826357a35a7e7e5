package com.ibm.j9ddr.vm29.pointer;

/**
 * A pointer to an enum value; the enum's structure class gives its width (SIZEOF).
 */
public class EnumPointer extends AbstractPointer {
	private final Class<?> enumClazz;

	protected EnumPointer(long address, Class<?> enumClazz) {
		super(address);
		this.enumClazz = enumClazz;
	}

	public static EnumPointer cast(long address, Class<?> enumClazz) {
		return new EnumPointer(address, enumClazz);
	}

	@Override
	protected long sizeOfBaseType() {
		try {
			return enumClazz.getField("SIZEOF").getLong(null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException(enumClazz + " has no SIZEOF", e);
		}
	}
}
