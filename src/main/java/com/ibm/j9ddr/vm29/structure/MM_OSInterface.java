/*
 * Declares int fields whose names end in Offset_ and three long fields, SCHED_FIFO, SCHED_RR and
 * SIZEOF, all assigned 0 in the static block. The block then always throws, so only the constant
 * RUNTIME can be read without triggering that failure. Any other field read initializes the class
 * and fails.
 */
package com.ibm.j9ddr.vm29.structure;

public final class MM_OSInterface {

	public static final boolean RUNTIME = false;
	public static final int __extensionsOffset_;
	public static final int __hostnameOffset_;
	/**
	 * SCHED_FIFO and SCHED_RR are long like SIZEOF, unlike the int Offset_ fields. A caller using
	 * them where an int is expected needs a cast.
	 */
	public static final long SCHED_FIFO;
	public static final int __j9time_hires_clock_nanoSecondDivideFactorOffset_;
	public static final int __j9time_hires_clock_nanoSecondOffsetOffset_;
	public static final int __processorInfoOffset_;
	public static final int __physicalMemoryBytesOffset_;
	public static final int __omrtime_hires_clock_nanoSecondOffsetOffset_;
	public static final int __vmOffset_;
	public static final int __vm_v1Offset_;
	public static final int __omrtime_hires_clock_nanoSecondMultiplyFactorOffset_;
	public static final long SCHED_RR;
	public static final int __omrtime_hires_clock_nanoSecondDivideFactorOffset_;
	public static final int __ipAddrStringOffset_;
	public static final int __ticksPerMicroSecondOffset_;
	public static final int __numProcessorsOffset_;
	public static final long SIZEOF;
	public static final int __j9time_hires_clock_nanoSecondMultiplyFactorOffset_;

	static {
		{
			// The assignments run in a different order from the declarations. That is harmless
			// because no block reads another field, but each field must still be assigned exactly
			// once here.
			SCHED_RR = 0;
		}
		{
			SCHED_FIFO = 0;
		}
		{
			SIZEOF = 0;
		}
		{
			__extensionsOffset_ = 0;
		}
		{
			__j9time_hires_clock_nanoSecondOffsetOffset_ = 0;
		}
		{
			__numProcessorsOffset_ = 0;
		}
		{
			__j9time_hires_clock_nanoSecondDivideFactorOffset_ = 0;
		}
		{
			__j9time_hires_clock_nanoSecondMultiplyFactorOffset_ = 0;
		}
		{
			__ipAddrStringOffset_ = 0;
		}
		{
			__hostnameOffset_ = 0;
		}
		{
			__processorInfoOffset_ = 0;
		}
		{
			__physicalMemoryBytesOffset_ = 0;
		}
		{
			__omrtime_hires_clock_nanoSecondOffsetOffset_ = 0;
		}
		{
			__ticksPerMicroSecondOffset_ = 0;
		}
		{
			__vmOffset_ = 0;
		}
		{
			__vm_v1Offset_ = 0;
		}
		{
			__omrtime_hires_clock_nanoSecondMultiplyFactorOffset_ = 0;
		}
		{
			__omrtime_hires_clock_nanoSecondDivideFactorOffset_ = 0;
		}
		// stub classes must never be loaded
		if (!RUNTIME) {
			// This throw runs after every field has been assigned. The assignments keep the class
			// compiling, but no reader ever sees the zeros.
			throw new IllegalArgumentException("This stub class should not be on your classpath");
		}
	}
}
