/*
 * Declares named long constants, which include flag bits, a shift, a mask and type codes. They are
 * set only in a static block that assigns 0 to all of them and then throws, so the first read of
 * any field other than RUNTIME fails with ExceptionInInitializerError and later reads fail with
 * NoClassDefFoundError. RUNTIME is a literal constant copied into readers, so reading it never
 * initializes the class.
 */
package com.ibm.j9ddr.vm29.structure;

public final class J9FieldFlags {
	public static final boolean RUNTIME = false;
	static public final long SIZEOF;
	static public final long J9FieldFlagConstant;
	static public final long J9FieldFlagFlattened;
	static public final long J9FieldFlagHasFieldAnnotations;
	static public final long J9FieldFlagHasGenericSignature;
	static public final long J9FieldFlagHasTenantAnnotation;
	static public final long J9FieldFlagHasTypeAnnotations;
	static public final long J9FieldFlagIsContended;
	static public final long J9FieldFlagObject;
	static public final long J9FieldFlagPutResolved;
	static public final long J9FieldFlagResolved;
	static public final long J9FieldFlagUnused_1000000;
	static public final long J9FieldFlagUnused_2000000;
	static public final long J9FieldFlagUnused_4000000;
	static public final long J9FieldFlagUnused_7000000;
	/**
	 * The shift and the mask (J9FieldTypeMask below) are both 0. Any flags-and-mask-then-shift
	 * expression built from them would give 0 for every input, and so would every J9FieldType
	 * code.
	 */
	static public final long J9FieldFlagsBaseTypeShift;
	static public final long J9FieldSizeDouble;
	static public final long J9FieldTypeBoolean;
	static public final long J9FieldTypeByte;
	static public final long J9FieldTypeChar;
	static public final long J9FieldTypeDouble;
	static public final long J9FieldTypeFloat;
	static public final long J9FieldTypeInt;
	static public final long J9FieldTypeLong;
	static public final long J9FieldTypeMask;
	static public final long J9FieldTypeShort;

	static {
		SIZEOF = 0L;
		J9FieldFlagConstant = 0L;
		J9FieldFlagFlattened = 0L;
		J9FieldFlagHasFieldAnnotations = 0L;
		J9FieldFlagHasGenericSignature = 0L;
		J9FieldFlagHasTenantAnnotation = 0L;
		J9FieldFlagHasTypeAnnotations = 0L;
		J9FieldFlagIsContended = 0L;
		J9FieldFlagObject = 0L;
		J9FieldFlagPutResolved = 0L;
		J9FieldFlagResolved = 0L;
		J9FieldFlagUnused_1000000 = 0L;
		J9FieldFlagUnused_2000000 = 0L;
		J9FieldFlagUnused_4000000 = 0L;
		J9FieldFlagUnused_7000000 = 0L;
		J9FieldFlagsBaseTypeShift = 0L;
		J9FieldSizeDouble = 0L;
		J9FieldTypeBoolean = 0L;
		J9FieldTypeByte = 0L;
		J9FieldTypeChar = 0L;
		J9FieldTypeDouble = 0L;
		J9FieldTypeFloat = 0L;
		J9FieldTypeInt = 0L;
		J9FieldTypeLong = 0L;
		J9FieldTypeMask = 0L;
		J9FieldTypeShort = 0L;
		// Stub: loading this class always fails.
		if (true) {
			// The constant-true if lets the compiler accept a static block that always throws.
			// Every blank final above has already been assigned by this point, which the language
			// also requires.
			throw new IllegalArgumentException("This stub class should not be on your classpath");
		}
	}

	}
