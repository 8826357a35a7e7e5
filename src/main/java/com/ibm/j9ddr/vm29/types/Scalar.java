package com.ibm.j9ddr.vm29.types;

/**
 * A number read out of the image.
 */
public abstract class Scalar {
	protected final long data;

	protected Scalar(long data) {
		this.data = data;
	}

	public long longValue() {
		return data;
	}

	public String toString() {
		return Long.toUnsignedString(data);
	}
}
