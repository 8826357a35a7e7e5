/*
 * Declares a holder of named long constants, one int constant and a boolean flag, and sets them in
 * a static block that assigns 0 to every field except RUNTIME and then throws. Every field except
 * RUNTIME is a blank final, so reading any of them forces class initialization. The first such
 * read therefore ends in an ExceptionInInitializerError that wraps the IllegalArgumentException,
 * and later reads end in NoClassDefFoundError. Only RUNTIME can be read without initializing the
 * class.
 */
package com.ibm.j9ddr.vm29.structure;

/**
 * The class has no instance members, but the implicit constructor still exists; calling it would
 * also initialize the class first and fail the same way a field read does.
 */
public final class J9BCTranslationData {
	/**
	 * This field is set inline from a literal, which makes it a constant expression. Each reader
	 * gets a copy of false at compile time, so reading it never runs the static block below.
	 */
	public static final boolean RUNTIME = false;
	/**
	 * This is a blank final assigned in the static block, so it is not a constant expression. It
	 * cannot be used as a switch case label, and each read goes through class initialization.
	 */
	static public final long SIZEOF;
	/**
	 * Every BCT_ field from here down is assigned 0, so fields that share a prefix cannot be told
	 * apart by value. No value is ever returned to a reader anyway, because initialization throws
	 * first.
	 */
	static public final long BCT_ActionBranch;
	static public final long BCT_ActionBreakpoint;
	static public final long BCT_ActionGoto;
	static public final long BCT_ActionJSR;
	static public final long BCT_ActionNone;
	static public final long BCT_ActionReturn;
	static public final long BCT_ActionTable;
	static public final long BCT_ActionUnused;
	static public final long BCT_AlwaysSplitBytecodes;
	static public final long BCT_BigEndianOutput;
	static public final long BCT_DoubleSlotAllocated;
	static public final long BCT_DumpMaps;
	static public final long BCT_DumpPreverifyData;
	/**
	 * For the error-code fields, a caller that compares a result against, say, BCT_ErrNoMemory
	 * never reaches the comparison, because evaluating the field itself throws.
	 */
	static public final long BCT_ErrArgSizeInSlotsInvalid;
	static public final long BCT_ErrBreakpointFailure;
	static public final long BCT_ErrConstantPoolMapInvalid;
	static public final long BCT_ErrConstantPoolMapTooSmall;
	static public final long BCT_ErrFallOffLastInstruction;
	static public final long BCT_ErrFlagsInvalid;
	static public final long BCT_ErrIllegalState;
	static public final long BCT_ErrInputBytecodesInvalid;
	static public final long BCT_ErrInputBytecodesSizeInvalid;
	static public final long BCT_ErrLocalAccessOutOfRange;
	static public final long BCT_ErrLocalsMapInvalid;
	static public final long BCT_ErrLocalsMapTooSmall;
	static public final long BCT_ErrMaxLocalsInvalid;
	static public final long BCT_ErrNoMemory;
	static public final long BCT_ErrNoPathToPC;
	static public final long BCT_ErrOutputBufferInvalid;
	static public final long BCT_ErrOutputBufferTooSmall;
	static public final long BCT_ErrPCMapInvalid;
	static public final long BCT_ErrPCMapTooSmall;
	static public final long BCT_ErrPopOnEmptyStack;
	static public final long BCT_ErrPushOnFullStack;
	static public final long BCT_ErrReservedLiteralsInvalid;
	static public final long BCT_ErrResultArrayTooSmall;
	static public final long BCT_ErrTempsShapeInvalid;
	static public final long BCT_ErrTempsShapeTooSmall;
	static public final long BCT_ErrTooManyTempsUsed;
	static public final long BCT_ErrUnknownBytecode;
	static public final long BCT_InitCopyDoubles;
	static public final long BCT_InitCopyDoublesW;
	static public final long BCT_InitCopyFloats;
	static public final long BCT_InitCopyFloatsW;
	static public final long BCT_InitCopyIntegers;
	static public final long BCT_InitCopyIntegersW;
	static public final long BCT_InitCopyLongs;
	static public final long BCT_InitCopyLongsW;
	static public final long BCT_InitCopySingles;
	static public final long BCT_InitCopySinglesW;
	static public final long BCT_InitEnd;
	static public final long BCT_InitInstanceFields;
	static public final long BCT_InitInstanceFieldsW;
	static public final long BCT_InitInterfaces;
	static public final long BCT_InitInterfacesW;
	static public final long BCT_InitNOP;
	static public final long BCT_InitSpecials;
	static public final long BCT_InitSpecialsW;
	static public final long BCT_InitStaticFields;
	static public final long BCT_InitStaticFieldsW;
	static public final long BCT_InitStatics;
	static public final long BCT_InitStaticsW;
	static public final long BCT_InitVirtuals;
	static public final long BCT_InitVirtualsW;
	static public final long BCT_IntermediateDataIsClassfile;
	/**
	 * The mask and the shift are both 0, so (x & BCT_J9DescriptionCpTypeMask) >>
	 * BCT_J9DescriptionCpTypeShift would give 0 for every x, if it could ever be evaluated.
	 */
	static public final long BCT_J9DescriptionCpTypeClass;
	static public final long BCT_J9DescriptionCpTypeConstantDynamic;
	static public final long BCT_J9DescriptionCpTypeMask;
	static public final long BCT_J9DescriptionCpTypeMethodHandle;
	static public final long BCT_J9DescriptionCpTypeMethodType;
	static public final long BCT_J9DescriptionCpTypeObject;
	static public final long BCT_J9DescriptionCpTypeScalar;
	static public final long BCT_J9DescriptionCpTypeShift;
	static public final long BCT_J9DescriptionImmediate;
	static public final long BCT_Java10MajorVersionShifted;
	static public final long BCT_Java11MajorVersionShifted;
	static public final long BCT_Java12MajorVersionShifted;
	static public final long BCT_Java13MajorVersionShifted;
	static public final long BCT_Java2MajorVersionShifted;
	static public final long BCT_Java5MajorVersionShifted;
	static public final long BCT_Java6MajorVersionShifted;
	static public final long BCT_Java7MajorVersionShifted;
	static public final long BCT_Java8MajorVersionShifted;
	static public final long BCT_Java9MajorVersionShifted;
	static public final long BCT_JavaMaxMajorVersionShifted;
	static public final long BCT_LittleEndianOutput;
	/**
	 * This mask/shift pair is 0 like the rest. Masking and shifting any version word with them
	 * would yield 0, the same value as every BCT_Java...Shifted field.
	 */
	static public final long BCT_MajorClassFileVersionMask;
	static public final long BCT_MajorClassFileVersionMaskShift;
	static public final long BCT_ObjectSlotAllocated;
	static public final long BCT_PcFlagBranchFlipped;
	static public final long BCT_PcFlagForwardBranch;
	static public final long BCT_PcFlagForwardBranchW;
	static public final long BCT_PcFlagLookupSwitch;
	static public final long BCT_PcFlagReturnDepthNeeded;
	static public final long BCT_PcFlagStackMapNeeded;
	static public final long BCT_PcFlagTableSwitch;
	static public final long BCT_PcFlagUnnecessaryGeneric;
	static public final long BCT_PcFlagUnnecessaryWide;
	static public final long BCT_PcFlagUsedPadByte;
	static public final long BCT_RemoteOptionalAttributes;
	static public final long BCT_RetainRuntimeInvisibleAttributes;
	static public final long BCT_SingleSlotAllocated;
	static public final long BCT_StaticVerification;
	static public final long BCT_StripDebugAttributes;
	static public final long BCT_StripDebugLines;
	static public final long BCT_StripDebugSource;
	static public final long BCT_StripDebugVars;
	static public final long BCT_StripSourceDebugExtension;
	static public final long BCT_UnsafeMode;
	static public final long BCT_Xfuture;
	/**
	 * This is the only int-typed field; like the long fields, it is a blank final that gets 0 in
	 * the static block.
	 */
	public static final int _structureUnusedButConstantsUsedInDDROffset_;

	static {
		// The language requires each blank final to be definitely assigned exactly once before the
		// static block ends, or the class does not compile. A field added above therefore needs
		// its own assignment here. The assignments run in declaration order, but none has a
		// visible effect, because the throw below leaves the class unusable.
		SIZEOF = 0L;
		BCT_ActionBranch = 0L;
		BCT_ActionBreakpoint = 0L;
		BCT_ActionGoto = 0L;
		BCT_ActionJSR = 0L;
		BCT_ActionNone = 0L;
		BCT_ActionReturn = 0L;
		BCT_ActionTable = 0L;
		BCT_ActionUnused = 0L;
		BCT_AlwaysSplitBytecodes = 0L;
		BCT_BigEndianOutput = 0L;
		BCT_DoubleSlotAllocated = 0L;
		BCT_DumpMaps = 0L;
		BCT_DumpPreverifyData = 0L;
		BCT_ErrArgSizeInSlotsInvalid = 0L;
		BCT_ErrBreakpointFailure = 0L;
		BCT_ErrConstantPoolMapInvalid = 0L;
		BCT_ErrConstantPoolMapTooSmall = 0L;
		BCT_ErrFallOffLastInstruction = 0L;
		BCT_ErrFlagsInvalid = 0L;
		BCT_ErrIllegalState = 0L;
		BCT_ErrInputBytecodesInvalid = 0L;
		BCT_ErrInputBytecodesSizeInvalid = 0L;
		BCT_ErrLocalAccessOutOfRange = 0L;
		BCT_ErrLocalsMapInvalid = 0L;
		BCT_ErrLocalsMapTooSmall = 0L;
		BCT_ErrMaxLocalsInvalid = 0L;
		BCT_ErrNoMemory = 0L;
		BCT_ErrNoPathToPC = 0L;
		BCT_ErrOutputBufferInvalid = 0L;
		BCT_ErrOutputBufferTooSmall = 0L;
		BCT_ErrPCMapInvalid = 0L;
		BCT_ErrPCMapTooSmall = 0L;
		BCT_ErrPopOnEmptyStack = 0L;
		BCT_ErrPushOnFullStack = 0L;
		BCT_ErrReservedLiteralsInvalid = 0L;
		BCT_ErrResultArrayTooSmall = 0L;
		BCT_ErrTempsShapeInvalid = 0L;
		BCT_ErrTempsShapeTooSmall = 0L;
		BCT_ErrTooManyTempsUsed = 0L;
		BCT_ErrUnknownBytecode = 0L;
		BCT_InitCopyDoubles = 0L;
		BCT_InitCopyDoublesW = 0L;
		BCT_InitCopyFloats = 0L;
		BCT_InitCopyFloatsW = 0L;
		BCT_InitCopyIntegers = 0L;
		BCT_InitCopyIntegersW = 0L;
		BCT_InitCopyLongs = 0L;
		BCT_InitCopyLongsW = 0L;
		BCT_InitCopySingles = 0L;
		BCT_InitCopySinglesW = 0L;
		BCT_InitEnd = 0L;
		BCT_InitInstanceFields = 0L;
		BCT_InitInstanceFieldsW = 0L;
		BCT_InitInterfaces = 0L;
		BCT_InitInterfacesW = 0L;
		BCT_InitNOP = 0L;
		BCT_InitSpecials = 0L;
		BCT_InitSpecialsW = 0L;
		BCT_InitStaticFields = 0L;
		BCT_InitStaticFieldsW = 0L;
		BCT_InitStatics = 0L;
		BCT_InitStaticsW = 0L;
		BCT_InitVirtuals = 0L;
		BCT_InitVirtualsW = 0L;
		BCT_IntermediateDataIsClassfile = 0L;
		BCT_J9DescriptionCpTypeClass = 0L;
		BCT_J9DescriptionCpTypeConstantDynamic = 0L;
		BCT_J9DescriptionCpTypeMask = 0L;
		BCT_J9DescriptionCpTypeMethodHandle = 0L;
		BCT_J9DescriptionCpTypeMethodType = 0L;
		BCT_J9DescriptionCpTypeObject = 0L;
		BCT_J9DescriptionCpTypeScalar = 0L;
		BCT_J9DescriptionCpTypeShift = 0L;
		BCT_J9DescriptionImmediate = 0L;
		BCT_Java10MajorVersionShifted = 0L;
		BCT_Java11MajorVersionShifted = 0L;
		BCT_Java12MajorVersionShifted = 0L;
		BCT_Java13MajorVersionShifted = 0L;
		BCT_Java2MajorVersionShifted = 0L;
		BCT_Java5MajorVersionShifted = 0L;
		BCT_Java6MajorVersionShifted = 0L;
		BCT_Java7MajorVersionShifted = 0L;
		BCT_Java8MajorVersionShifted = 0L;
		BCT_Java9MajorVersionShifted = 0L;
		BCT_JavaMaxMajorVersionShifted = 0L;
		BCT_LittleEndianOutput = 0L;
		BCT_MajorClassFileVersionMask = 0L;
		BCT_MajorClassFileVersionMaskShift = 0L;
		BCT_ObjectSlotAllocated = 0L;
		BCT_PcFlagBranchFlipped = 0L;
		BCT_PcFlagForwardBranch = 0L;
		BCT_PcFlagForwardBranchW = 0L;
		BCT_PcFlagLookupSwitch = 0L;
		BCT_PcFlagReturnDepthNeeded = 0L;
		BCT_PcFlagStackMapNeeded = 0L;
		BCT_PcFlagTableSwitch = 0L;
		BCT_PcFlagUnnecessaryGeneric = 0L;
		BCT_PcFlagUnnecessaryWide = 0L;
		BCT_PcFlagUsedPadByte = 0L;
		BCT_RemoteOptionalAttributes = 0L;
		BCT_RetainRuntimeInvisibleAttributes = 0L;
		BCT_SingleSlotAllocated = 0L;
		BCT_StaticVerification = 0L;
		BCT_StripDebugAttributes = 0L;
		BCT_StripDebugLines = 0L;
		BCT_StripDebugSource = 0L;
		BCT_StripDebugVars = 0L;
		BCT_StripSourceDebugExtension = 0L;
		BCT_UnsafeMode = 0L;
		BCT_Xfuture = 0L;
		// This is the last assignment. All blank finals are now set, as the language requires,
		// even though the block then ends by throwing.
		_structureUnusedButConstantsUsedInDDROffset_ = 0;
		// Stub: loading this class always fails.
		if (true) {
			// The if (true) wrapper lets the block compile. Java rejects a static initializer that
			// cannot complete normally, and it counts an if statement as able to complete normally
			// whatever its condition, while a bare throw cannot. On the first initialization
			// attempt the JVM wraps this exception in ExceptionInInitializerError, and it reports
			// NoClassDefFoundError on each later attempt.
			throw new IllegalArgumentException("This stub class should not be on your classpath");
		}
	}

	}
