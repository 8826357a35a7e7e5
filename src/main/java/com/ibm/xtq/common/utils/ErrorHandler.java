package com.ibm.xtq.common.utils;

/**
 * Receives the errors found while a stylesheet is compiled.
 */
public interface ErrorHandler
{
	/**
	 * @param errorType 0 warning, 1 error, 2 fatal error
	 * @param message the error message
	 * @param location where the error is, or null
	 * @param cause the exception behind the error, or null
	 * @param terminate whether processing must end after the report
	 */
	public void report(int errorType, String message, SourceLocation location, Exception cause, boolean terminate);
}
