package com.ibm.j9ddr.vm29.structure;

/**
 * Compile-only view of MM_YieldCollaborator, in the pattern of JvmtiConstants: the debugger host
 * defines the real offsets and SIZEOF at run time.
 */
public final class MM_YieldCollaborator {

	public static final boolean RUNTIME = false;
	public static final int __countOffset_;
	public static final int __mutexOffset_;
	public static final int __prevOffset_;
	public static final int __resumeEventOffset_;
	public static final int __yieldCountOffset_;
	public static final int __yieldIndexOffset_;
	public static final long SIZEOF;

	static {
		{
			__countOffset_ = 0;
		}
		{
			__mutexOffset_ = 0;
		}
		{
			__prevOffset_ = 0;
		}
		{
			__resumeEventOffset_ = 0;
		}
		{
			__yieldCountOffset_ = 0;
		}
		{
			__yieldIndexOffset_ = 0;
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
