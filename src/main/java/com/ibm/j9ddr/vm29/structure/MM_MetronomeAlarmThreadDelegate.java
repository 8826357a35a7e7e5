/*
 * Declares only a long SIZEOF set to 0. The static initializer then always throws, so loading this
 * class fails.
 */
package com.ibm.j9ddr.vm29.structure;

public final class MM_MetronomeAlarmThreadDelegate {

	public static final boolean RUNTIME = false;
	public static final long SIZEOF;

	static {
		{
			SIZEOF = 0;
		}
		// stub classes must never be loaded
		if (!RUNTIME) {
			throw new IllegalArgumentException("This stub class should not be on your classpath");
		}
	}
}
