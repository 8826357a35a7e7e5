package com.ibm.xtq.xslt.jaxp;

import javax.xml.transform.ErrorListener;

import org.apache.xml.utils.DefaultErrorHandler;

/**
 * Base of the error handlers that pass errors on to a JAXP ErrorListener.
 */
public abstract class AbstractErrorHandler
{
	private ErrorListener m_errorListener;

	/**
	 * @param errorListener the listener to report to; when null, the default of the
	 * ErrorListener contract is used: report to System.err and throw nothing
	 */
	protected AbstractErrorHandler(ErrorListener errorListener)
	{
		m_errorListener = (errorListener != null) ? errorListener : new DefaultErrorHandler(false);
	}

	public ErrorListener getErrorListener()
	{
		return m_errorListener;
	}
}
