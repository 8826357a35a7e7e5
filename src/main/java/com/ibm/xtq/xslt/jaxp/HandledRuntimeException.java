package com.ibm.xtq.xslt.jaxp;

/**
 * Ends processing after an error has been reported to the ErrorListener.
 */
public class HandledRuntimeException extends RuntimeException
{
	public HandledRuntimeException(String message)
	{
		super(message);
	}

	public HandledRuntimeException(Throwable cause)
	{
		super(cause);
	}
}
