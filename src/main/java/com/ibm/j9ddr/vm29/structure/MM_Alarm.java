/*
 * Declares two int fields and a long SIZEOF, all set to 0. The static initializer then always
 * throws, so any load or read of a non-RUNTIME field fails.
 */
package com.ibm.j9ddr.vm29.structure;

public final class MM_Alarm {

	public static final boolean RUNTIME = false;
	public static final int __extensionsOffset_;
	public static final int __osInterfaceOffset_;
	public static final long SIZEOF;

	static {
		{
			__extensionsOffset_ = 0;
		}
		{
			__osInterfaceOffset_ = 0;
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
