package com.ibm.j9ddr.vm29.structure;

/**
 * Compile-only view of MM_Scheduler: only SIZEOF, defined by the debugger host at run time.
 */
public final class MM_Scheduler {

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
