/*
 * Declares named long class-flag constants plus a boolean RUNTIME. A static block gives every long
 * 0 and then throws, so any read of a long field first initializes the class and fails:
 * ExceptionInInitializerError the first time, NoClassDefFoundError afterwards. RUNTIME, a literal
 * constant, is copied into readers and never triggers that failure.
 */
package com.ibm.j9ddr.vm29.structure;

public final class J9JavaClassFlags {
	public static final boolean RUNTIME = false;
	static public final long SIZEOF;
	static public final long J9ClassContainsJittedMethods;
	static public final long J9ClassContainsMethodsPresentInMCCHash;
	static public final long J9ClassDoNotAttemptToSetInitCache;
	static public final long J9ClassGCScanned;
	static public final long J9ClassHasIllegalFinalFieldModifications;
	static public final long J9ClassHasWatchedFields;
	static public final long J9ClassIsAnonymous;
	static public final long J9ClassIsDerivedValueType;
	static public final long J9ClassIsExemptFromValidation;
	static public final long J9ClassIsFlattened;
	static public final long J9ClassIsValueType;
	static public final long J9ClassLargestAlignmentConstraintDouble;
	static public final long J9ClassLargestAlignmentConstraintReference;
	static public final long J9ClassReservableLockWordInit;
	static public final long J9ClassReusedStatics;
	static public final long J9ClassUnused02;

	static {
		SIZEOF = 0L;
		J9ClassContainsJittedMethods = 0L;
		J9ClassContainsMethodsPresentInMCCHash = 0L;
		J9ClassDoNotAttemptToSetInitCache = 0L;
		J9ClassGCScanned = 0L;
		J9ClassHasIllegalFinalFieldModifications = 0L;
		J9ClassHasWatchedFields = 0L;
		J9ClassIsAnonymous = 0L;
		J9ClassIsDerivedValueType = 0L;
		J9ClassIsExemptFromValidation = 0L;
		J9ClassIsFlattened = 0L;
		J9ClassIsValueType = 0L;
		J9ClassLargestAlignmentConstraintDouble = 0L;
		J9ClassLargestAlignmentConstraintReference = 0L;
		J9ClassReservableLockWordInit = 0L;
		J9ClassReusedStatics = 0L;
		J9ClassUnused02 = 0L;
		// Stub: loading this class always fails.
		if (true) {
			// The throw sits inside if (true) because Java refuses to compile a static initializer
			// that cannot complete normally. Because all flags share the value 0, the class could
			// not tell flags apart even if a read succeeded.
			throw new IllegalArgumentException("This stub class should not be on your classpath");
		}
	}

	}
