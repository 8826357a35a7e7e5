/*
 * Holds a reported error's position in a stylesheet: the constructor stores the four values
 * exactly as given, with no checks, and each getter returns its value unchanged.
 */
package com.ibm.xtq.utils;

import com.ibm.xtq.common.utils.SourceLocation;

/**
 * A source location: system and public id, line and column (0 or less when unknown).
 */
public class SourceLocationImpl implements SourceLocation
{
	private String m_publicId;
	private String m_systemId;
	private int m_lineNumber;
	private int m_columnNumber;

	public SourceLocationImpl(String publicId, String systemId, int lineNumber, int columnNumber)
	{
		// Either id may be null; it is stored and returned as is.
		m_publicId = publicId;
		m_systemId = systemId;
		// Line and column are kept as given, so 0 or negative means unknown.
		m_lineNumber = lineNumber;
		m_columnNumber = columnNumber;
	}

	public int getLineNumber()
	{
		return m_lineNumber;
	}

	public int getColumnNumber()
	{
		return m_columnNumber;
	}

	public String getPublicId()
	{
		return m_publicId;
	}

	public String getSystemId()
	{
		return m_systemId;
	}
}
