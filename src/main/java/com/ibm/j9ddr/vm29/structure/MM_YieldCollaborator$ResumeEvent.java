package com.ibm.j9ddr.vm29.structure;

/**
 * Compile-only view of the enum MM_YieldCollaborator::ResumeEvent, a top-level class under its
 * binary name: SIZEOF is the width of the enum in the image, defined by the debugger host at run
 * time.
 */
public final class MM_YieldCollaborator$ResumeEvent {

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
