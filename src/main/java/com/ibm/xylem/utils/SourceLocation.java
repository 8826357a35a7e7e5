package com.ibm.xylem.utils;

/**
 * The place in a source document that a run-time error refers to.
 */
public interface SourceLocation
{
	public int getLineNumber();

	public int getColumnNumber();

	public String getPublicId();

	public String getSystemId();
}
