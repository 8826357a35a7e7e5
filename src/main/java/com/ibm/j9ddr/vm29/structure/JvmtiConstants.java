/*
 * Declares a set of JVMTI-named long fields and sets every one of them to 0 in the static
 * initializer. That initializer then always throws, so no code can successfully load this class or
 * read any of these fields. Only RUNTIME can be read without loading the class. The other fields
 * exist so that code naming them compiles. At run time, some other class under the same name has
 * to supply the real values.
 */
package com.ibm.j9ddr.vm29.structure;

public final class JvmtiConstants {

	/**
	 * RUNTIME is set from a constant expression, so javac copies its value into any class that
	 * reads it. That read does not initialize this class and does not throw. Because the value is
	 * false, the guard at the end of the static block always throws.
	 */
	public static final boolean RUNTIME = false;
	/**
	 * These fields are blank finals assigned in the static block, so they are not compile-time
	 * constants. A read from another class is therefore not copied in at compile time. It forces
	 * this class to initialize, which ends in the exception.
	 */
	public static final long JVMTI_VERSION_1_2;
	public static final long JVMTI_VERSION_MASK_INTERFACE_TYPE;
	public static final long JVMTI_CLASS_STATUS_PREPARED;
	public static final long JVMTI_HEAP_FILTER_CLASS_UNTAGGED;
	public static final long JVMTI_VERSION_1_0;
	public static final long JVMTI_JAVA_LANG_THREAD_STATE_TERMINATED;
	public static final long JVMTI_THREAD_MAX_PRIORITY;
	public static final long JVMTI_VERSION_INTERFACE_JVMTI;
	public static final long JVMTI_HEAP_FILTER_TAGGED;
	public static final long JVMTI_THREAD_STATE_SUSPENDED;
	public static final long JVMTI_VERSION_MASK_MICRO;
	public static final long JVMTI_VERSION_1;
	public static final long JVMTI_CLASS_STATUS_ARRAY;
	public static final long JVMTI_VISIT_ABORT;
	public static final long JVMTI_VERSION_11;
	public static final long JVMTI_THREAD_STATE_TERMINATED;
	public static final long JVMTI_VERSION_SHIFT_MINOR;
	public static final long JVMTI_THREAD_STATE_WAITING;
	public static final long JVMTI_VERSION_1_1;
	public static final long JVMTI_VERSION_MASK_MINOR;
	public static final long JVMTI_1_0_SPEC_VERSION;
	/**
	 * SIZEOF is a long zero like every other field here, and this class gives it no other meaning.
	 */
	public static final long SIZEOF;
	public static final long JVMTI_THREAD_STATE_VENDOR_2;
	public static final long JVMTI_CLASS_STATUS_INITIALIZED;
	public static final long JVMTI_THREAD_STATE_INTERRUPTED;
	public static final long JVMTI_RESOURCE_EXHAUSTED_THREADS;
	public static final long JVMTI_VERSION_SHIFT_MICRO;
	public static final long JVMTI_THREAD_STATE_VENDOR_1;
	public static final long JVMTI_THREAD_STATE_ALIVE;
	public static final long JVMTI_HEAP_FILTER_UNTAGGED;
	public static final long JVMTI_THREAD_STATE_IN_NATIVE;
	public static final long JVMTI_RESOURCE_EXHAUSTED_OOM_ERROR;
	public static final long JVMTI_THREAD_STATE_RUNNABLE;
	public static final long JVMTI_HEAP_FILTER_CLASS_TAGGED;
	public static final long JVMTI_VERSION_MASK_MAJOR;
	public static final long JVMTI_1_1_SPEC_VERSION;
	public static final long JVMTI_THREAD_STATE_IN_OBJECT_WAIT;
	public static final long JVMTI_JAVA_LANG_THREAD_STATE_NEW;
	public static final long JVMTI_RESOURCE_EXHAUSTED_JAVA_HEAP;
	public static final long JVMTI_VERSION_9;
	public static final long JVMTI_THREAD_STATE_PARKED;
	public static final long JVMTI_THREAD_MIN_PRIORITY;
	public static final long JVMTI_VISIT_OBJECTS;
	public static final long JVMTI_CLASS_STATUS_VERIFIED;
	public static final long JVMTI_VERSION_INTERFACE_JNI;
	public static final long JVMTI_THREAD_STATE_BLOCKED_ON_MONITOR_ENTER;
	public static final long JVMTI_CLASS_STATUS_ERROR;
	public static final long JVMTI_VERSION_9_0;
	public static final long JVMTI_CLASS_STATUS_PRIMITIVE;
	public static final long JVMTI_THREAD_STATE_VENDOR_3;
	public static final long JVMTI_THREAD_STATE_WAITING_INDEFINITELY;
	public static final long JVMTI_THREAD_STATE_WAITING_WITH_TIMEOUT;
	public static final long JVMTI_THREAD_STATE_SLEEPING;
	public static final long JVMTI_VERSION;
	public static final long JVMTI_VERSION_SHIFT_MAJOR;
	public static final long JVMTI_THREAD_NORM_PRIORITY;

	static {
		{
			// Java requires each blank final to be assigned exactly once before the initializer
			// finishes. Deleting any of these blocks is a compile error. Their order is free,
			// since no block reads another field.
			JVMTI_VERSION_1_2 = 0;
		}
		{
			JVMTI_VERSION_MASK_INTERFACE_TYPE = 0;
		}
		{
			JVMTI_CLASS_STATUS_PREPARED = 0;
		}
		{
			JVMTI_HEAP_FILTER_CLASS_UNTAGGED = 0;
		}
		{
			JVMTI_VERSION_1_0 = 0;
		}
		{
			JVMTI_JAVA_LANG_THREAD_STATE_TERMINATED = 0;
		}
		{
			JVMTI_THREAD_MAX_PRIORITY = 0;
		}
		{
			JVMTI_VERSION_INTERFACE_JVMTI = 0;
		}
		{
			JVMTI_HEAP_FILTER_TAGGED = 0;
		}
		{
			JVMTI_THREAD_STATE_SUSPENDED = 0;
		}
		{
			JVMTI_VERSION_MASK_MICRO = 0;
		}
		{
			JVMTI_VERSION_1 = 0;
		}
		{
			JVMTI_CLASS_STATUS_ARRAY = 0;
		}
		{
			JVMTI_VISIT_ABORT = 0;
		}
		{
			JVMTI_VERSION_11 = 0;
		}
		{
			JVMTI_THREAD_STATE_TERMINATED = 0;
		}
		{
			JVMTI_VERSION_SHIFT_MINOR = 0;
		}
		{
			JVMTI_THREAD_STATE_WAITING = 0;
		}
		{
			JVMTI_VERSION_1_1 = 0;
		}
		{
			JVMTI_VERSION_MASK_MINOR = 0;
		}
		{
			JVMTI_1_0_SPEC_VERSION = 0;
		}
		{
			SIZEOF = 0;
		}
		{
			JVMTI_THREAD_STATE_VENDOR_2 = 0;
		}
		{
			JVMTI_CLASS_STATUS_INITIALIZED = 0;
		}
		{
			JVMTI_THREAD_STATE_INTERRUPTED = 0;
		}
		{
			JVMTI_RESOURCE_EXHAUSTED_THREADS = 0;
		}
		{
			JVMTI_VERSION_SHIFT_MICRO = 0;
		}
		{
			JVMTI_THREAD_STATE_VENDOR_1 = 0;
		}
		{
			JVMTI_THREAD_STATE_ALIVE = 0;
		}
		{
			JVMTI_HEAP_FILTER_UNTAGGED = 0;
		}
		{
			JVMTI_THREAD_STATE_IN_NATIVE = 0;
		}
		{
			JVMTI_RESOURCE_EXHAUSTED_OOM_ERROR = 0;
		}
		{
			JVMTI_THREAD_STATE_RUNNABLE = 0;
		}
		{
			JVMTI_HEAP_FILTER_CLASS_TAGGED = 0;
		}
		{
			JVMTI_VERSION_MASK_MAJOR = 0;
		}
		{
			JVMTI_1_1_SPEC_VERSION = 0;
		}
		{
			JVMTI_THREAD_STATE_IN_OBJECT_WAIT = 0;
		}
		{
			JVMTI_JAVA_LANG_THREAD_STATE_NEW = 0;
		}
		{
			JVMTI_RESOURCE_EXHAUSTED_JAVA_HEAP = 0;
		}
		{
			JVMTI_VERSION_9 = 0;
		}
		{
			JVMTI_THREAD_STATE_PARKED = 0;
		}
		{
			JVMTI_THREAD_MIN_PRIORITY = 0;
		}
		{
			JVMTI_VISIT_OBJECTS = 0;
		}
		{
			JVMTI_CLASS_STATUS_VERIFIED = 0;
		}
		{
			JVMTI_VERSION_INTERFACE_JNI = 0;
		}
		{
			JVMTI_THREAD_STATE_BLOCKED_ON_MONITOR_ENTER = 0;
		}
		{
			JVMTI_CLASS_STATUS_ERROR = 0;
		}
		{
			JVMTI_VERSION_9_0 = 0;
		}
		{
			JVMTI_CLASS_STATUS_PRIMITIVE = 0;
		}
		{
			JVMTI_THREAD_STATE_VENDOR_3 = 0;
		}
		{
			JVMTI_THREAD_STATE_WAITING_INDEFINITELY = 0;
		}
		{
			JVMTI_THREAD_STATE_WAITING_WITH_TIMEOUT = 0;
		}
		{
			JVMTI_THREAD_STATE_SLEEPING = 0;
		}
		{
			JVMTI_VERSION = 0;
		}
		{
			JVMTI_VERSION_SHIFT_MAJOR = 0;
		}
		{
			JVMTI_THREAD_NORM_PRIORITY = 0;
		}
		// stub classes must never be loaded
		if (!RUNTIME) {
			// The first attempt to initialize the class surfaces this as an
			// ExceptionInInitializerError. Later uses of the class fail with NoClassDefFoundError.
			throw new IllegalArgumentException("This stub class should not be on your classpath");
		}
	}
}
