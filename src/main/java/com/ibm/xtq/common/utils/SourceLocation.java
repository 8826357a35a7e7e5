package com.ibm.xtq.common.utils;

/**
 * The place in a source document (stylesheet) that a reported error refers to.
 */
public interface SourceLocation
{
	public int getLineNumber();

	public int getColumnNumber();

	public String getPublicId();

	public String getSystemId();
}
