/*
 * Reports runtime transformation errors to the JAXP ErrorListener held by the superclass, as
 * TransformerException objects. Severity 0, 1 and 2 map to warning, error and fatalError, and
 * unknown levels are routed through error. A listener failure and a terminate request both end in
 * HandledRuntimeException.
 */
package com.ibm.xtq.xslt.jaxp;

import com.ibm.xylem.utils.ErrorHandler;
import com.ibm.xylem.utils.SourceLocation;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.SourceLocator;
import javax.xml.transform.TransformerException;

public class RuntimeErrorHandler extends AbstractErrorHandler implements ErrorHandler
{
	public RuntimeErrorHandler(ErrorListener errorListener)
	{
		super(errorListener);
	}
	
	public void report(int errorType, String message, SourceLocation location, Exception cause, boolean terminate)
	{
		TransformerException ex = null;
		SourceLocator locator = null;

		// A SourceLocationImpl is passed as the locator directly, with no wrapper. Any other
		// location leaves the exception without a locator.
		if (location instanceof SourceLocationImpl)
		{
			locator = (SourceLocator)location;
		}

		ex = new TransformerException(message, locator, cause);
			
		try
		{
			switch (errorType)
			{
				case 0:
					getErrorListener().warning(ex);
					break;

				case 1:
					getErrorListener().error(ex);
					break;

				case 2:
					getErrorListener().fatalError(ex);
					break;
				default:
					{
						TransformerException er = new TransformerException("Unrecognized error level: " + errorType, null, ex);
						getErrorListener().error(er);
						break;
					}
			}
		}
		catch (TransformerException e)
		{
			throw new HandledRuntimeException(e);
		}
		
		if (terminate)
		{
			String errorMessage = message;
			if ((errorMessage == null) && (cause != null)) errorMessage = cause.getMessage();
			throw new HandledRuntimeException(errorMessage);
		}
	}
}
