package com.ibm.xtq.common.utils;

/**
 * Internal consistency checks.
 */
public final class Assert {
	private Assert() {
	}

	/** Marks a path that is not implemented; it always throws. */
	public static void assertNotImplemented() {
		throw new UnsupportedOperationException("Not implemented");
	}
}
