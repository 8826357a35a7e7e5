package com.ibm.j9ddr.vm29.structure;

/**
 * Compile-only view of MM_SweepSchemeRealtime, in the pattern of JvmtiConstants: the debugger host
 * defines the real offsets and SIZEOF at run time.
 */
public final class MM_SweepSchemeRealtime {

	public static final boolean RUNTIME = false;
	public static final int __coalesceFreeRegionCountOffset_;
	public static final int __realtimeGCOffset_;
	public static final int __schedulerOffset_;
	public static final int __sweepSmallRegionCountOffset_;
	public static final int __yieldSmallRegionCountOffset_;
	public static final long SIZEOF;

	static {
		{
			__coalesceFreeRegionCountOffset_ = 0;
		}
		{
			__realtimeGCOffset_ = 0;
		}
		{
			__schedulerOffset_ = 0;
		}
		{
			__sweepSmallRegionCountOffset_ = 0;
		}
		{
			__yieldSmallRegionCountOffset_ = 0;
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
