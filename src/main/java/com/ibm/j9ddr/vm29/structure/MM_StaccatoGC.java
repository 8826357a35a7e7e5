/*
 * Declares two int fields and a long SIZEOF, all set to 0. The static initializer then always
 * throws, so loading this class fails.
 */
package com.ibm.j9ddr.vm29.structure;

public final class MM_StaccatoGC {

	public static final boolean RUNTIME = false;
	public static final int __moreTracingRequiredOffset_;
	public static final int __staccatoDelegateOffset_;
	public static final long SIZEOF;

	static {
		{
			__moreTracingRequiredOffset_ = 0;
		}
		{
			__staccatoDelegateOffset_ = 0;
		}
		{
			SIZEOF = 0;
		}
		// stub classes must never be loaded
		if (!RUNTIME) {
			throw new IllegalArgumentException("This stub class should not be on your classpath");
		}
	}
}
