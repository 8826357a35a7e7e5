/*
 * Declares six int Offset_ fields and a long SIZEOF, all set to 0, then always throws from the
 * static block. Any read of a field other than RUNTIME therefore fails when the class initializes.
 */
package com.ibm.j9ddr.vm29.structure;

public final class MM_RealtimeGCDelegate {

	public static final boolean RUNTIME = false;
	public static final int __dynamicClassUnloadingEnabledOffset_;
	public static final int __finalizationRequiredOffset_;
	public static final int __extensionsOffset_;
	public static final int __realtimeGCOffset_;
	public static final int __javaVMOffset_;
	public static final int __unmarkedImpliesClassesOffset_;
	public static final long SIZEOF;

	static {
		{
			__dynamicClassUnloadingEnabledOffset_ = 0;
		}
		{
			__finalizationRequiredOffset_ = 0;
		}
		{
			__extensionsOffset_ = 0;
		}
		{
			__realtimeGCOffset_ = 0;
		}
		{
			__javaVMOffset_ = 0;
		}
		{
			__unmarkedImpliesClassesOffset_ = 0;
		}
		{
			SIZEOF = 0;
		}
		// stub classes must never be loaded
		if (!RUNTIME) {
			// Because the condition is always true, every field assignment above is dead at run
			// time once this throw is reached.
			throw new IllegalArgumentException("This stub class should not be on your classpath");
		}
	}
}
