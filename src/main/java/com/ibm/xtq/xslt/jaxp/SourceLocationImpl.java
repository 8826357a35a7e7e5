package com.ibm.xtq.xslt.jaxp;

import javax.xml.transform.SourceLocator;

/**
 * A run-time source location that is also a JAXP SourceLocator.
 */
public class SourceLocationImpl extends com.ibm.xtq.utils.SourceLocationImpl
	implements com.ibm.xylem.utils.SourceLocation, SourceLocator
{
	public SourceLocationImpl(String publicId, String systemId, int lineNumber, int columnNumber)
	{
		super(publicId, systemId, lineNumber, columnNumber);
	}
}
