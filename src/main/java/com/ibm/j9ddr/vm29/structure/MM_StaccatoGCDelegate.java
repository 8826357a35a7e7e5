/*
 * Declares two int fields and a long SIZEOF, all set to 0. The static initializer always throws,
 * so reading any field except RUNTIME fails.
 */
package com.ibm.j9ddr.vm29.structure;

public final class MM_StaccatoGCDelegate {

	public static final boolean RUNTIME = false;
	public static final int __staccatoGCOffset_;
	public static final int __vmOffset_;
	public static final long SIZEOF;

	static {
		{
			__staccatoGCOffset_ = 0;
		}
		{
			__vmOffset_ = 0;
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
