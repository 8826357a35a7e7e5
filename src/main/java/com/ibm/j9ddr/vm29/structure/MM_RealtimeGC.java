/*
 * Declares many int fields named with an Offset_ suffix plus two long fields, ITEM_IS_ARRAYLET and
 * SIZEOF, all set to 0 in the static block. Because RUNTIME is the constant false, the block
 * always ends by throwing. Reading any field other than RUNTIME from elsewhere therefore fails at
 * class initialization, and callers get no values from this class.
 */
package com.ibm.j9ddr.vm29.structure;

public final class MM_RealtimeGC {

	public static final boolean RUNTIME = false;
	public static final int __finalizationRequiredOffset_;
	public static final int __previousCycleBelowTriggerOffset_;
	public static final int __javaVMOffset_;
	public static final int __sweepingArrayletsOffset_;
	public static final int __allowGrowthOffset_;
	public static final int __avgPercentFreeHeapAfterCollectOffset_;
	public static final int __schedOffset_;
	public static final int __realtimeDelegateOffset_;
	public static final int __osInterfaceOffset_;
	public static final int __currentGCThreadPriorityOffset_;
	/**
	 * ITEM_IS_ARRAYLET is one of only two long fields here. The rest are int, so code combining it
	 * with them widens them to long.
	 */
	public static final long ITEM_IS_ARRAYLET;
	public static final int __dynamicClassUnloadingEnabledOffset_;
	public static final int __cycleStateOffset_;
	public static final int __markingSchemeOffset_;
	public static final int __fixHeapForWalkOffset_;
	public static final int __workPacketsOffset_;
	public static final int __unmarkedImpliesClearedOffset_;
	public static final int __gcPhaseOffset_;
	public static final int __stopTracingOffset_;
	public static final int __sweepSchemeOffset_;
	public static final int __unmarkedImpliesStringsClearedOffset_;
	public static final int __memorySubSpaceOffset_;
	public static final int __memoryPoolOffset_;
	public static final int __unmarkedImpliesClassesOffset_;
	public static final int __vmOffset_;
	public static final long SIZEOF;
	public static final int __extensionsOffset_;

	static {
		{
			// Each blank final needs exactly one assignment in this block for the class to
			// compile. Adding a field means adding a matching block before the guard.
			__finalizationRequiredOffset_ = 0;
		}
		{
			__previousCycleBelowTriggerOffset_ = 0;
		}
		{
			__javaVMOffset_ = 0;
		}
		{
			__sweepingArrayletsOffset_ = 0;
		}
		{
			__allowGrowthOffset_ = 0;
		}
		{
			__avgPercentFreeHeapAfterCollectOffset_ = 0;
		}
		{
			__schedOffset_ = 0;
		}
		{
			__realtimeDelegateOffset_ = 0;
		}
		{
			__osInterfaceOffset_ = 0;
		}
		{
			__currentGCThreadPriorityOffset_ = 0;
		}
		{
			ITEM_IS_ARRAYLET = 0;
		}
		{
			__dynamicClassUnloadingEnabledOffset_ = 0;
		}
		{
			__cycleStateOffset_ = 0;
		}
		{
			__markingSchemeOffset_ = 0;
		}
		{
			__fixHeapForWalkOffset_ = 0;
		}
		{
			__workPacketsOffset_ = 0;
		}
		{
			__unmarkedImpliesClearedOffset_ = 0;
		}
		{
			__gcPhaseOffset_ = 0;
		}
		{
			__stopTracingOffset_ = 0;
		}
		{
			__sweepSchemeOffset_ = 0;
		}
		{
			__unmarkedImpliesStringsClearedOffset_ = 0;
		}
		{
			__memorySubSpaceOffset_ = 0;
		}
		{
			__memoryPoolOffset_ = 0;
		}
		{
			__unmarkedImpliesClassesOffset_ = 0;
		}
		{
			__vmOffset_ = 0;
		}
		{
			SIZEOF = 0;
		}
		{
			__extensionsOffset_ = 0;
		}
		// stub classes must never be loaded
		if (!RUNTIME) {
			// A read of, for example, __vmOffset_ from another class starts initialization. That
			// runs every assignment, then reaches this throw, so the read ends in
			// ExceptionInInitializerError instead of returning 0.
			throw new IllegalArgumentException("This stub class should not be on your classpath");
		}
	}
}
