/*
 * Turns error reports from the stylesheet configuration phase into
 * TransformerConfigurationException objects and hands them to the JAXP ErrorListener held by the
 * superclass. The listener method is picked from the numeric severity. A SourceLocationImpl
 * location is adapted to a SourceLocator by the inner wrapper class, and any other location yields
 * no locator. A failure thrown by the listener and a requested termination both surface as
 * HandledRuntimeException.
 */
package com.ibm.xtq.xslt.jaxp;

import com.ibm.xtq.common.utils.ErrorHandler;
import com.ibm.xtq.common.utils.SourceLocation;
import com.ibm.xtq.utils.SourceLocationImpl;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.SourceLocator;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;

public class ConfigurationErrorHandler extends AbstractErrorHandler implements ErrorHandler
{
	public ConfigurationErrorHandler(ErrorListener errorListener)
	{
		super(errorListener);
	}

	public void report(int errorType, String message, SourceLocation location, Exception cause, boolean terminate)
	{
		TransformerConfigurationException ex = null;
		SourceLocationWrapper locationWrapper = null;

		if (location instanceof SourceLocationImpl)
		{
			locationWrapper = new SourceLocationWrapper((SourceLocationImpl)location);
		}

		ex = new TransformerConfigurationException(message, locationWrapper, cause);
		try
		{			
			// Severity 0 goes to warning, 1 to error and 2 to fatalError. Any other value, say 5,
			// is reported through error as a new exception whose cause is the original one.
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
						TransformerConfigurationException er = new TransformerConfigurationException("Unrecognized error level: " + errorType, null, ex);
						getErrorListener().error(er);
						break;
					}
			}
		}
		catch (TransformerException e)
		{
			throw new HandledRuntimeException(e);
		}

		// Reached only if the listener returned normally. The message falls back to the cause's
		// message when null, and stays null if both are null.
		if (terminate)
		{
			String errorMessage = message;
			if ((errorMessage == null) && (cause != null)) errorMessage = cause.getMessage();
			throw new HandledRuntimeException(errorMessage);
		}
	}

	/**
	 * Passes source location information. If line or column is undefined, passes -1.
	 */
	private class SourceLocationWrapper implements SourceLocator
	{			
		private SourceLocationImpl _location;
		
		public SourceLocationWrapper(SourceLocationImpl location)
		{
			_location = location;
		}
						
      public int getColumnNumber() 
      { 
      	// A column of 0 or below, for example 0, is reported as -1; line numbers get the same
      	// treatment below.
      	int column = _location.getColumnNumber();
        return (column > 0 ? column: -1); 
      }
      
      public int getLineNumber() 
      { 
      	int line = _location.getLineNumber();
      	return (line > 0 ? line: -1);
      }
      
      public String getPublicId() 
      { 
        return _location.getPublicId(); 
      }
      
      public String getSystemId() 
      { 
        return _location.getSystemId(); 
      }
	}
}
