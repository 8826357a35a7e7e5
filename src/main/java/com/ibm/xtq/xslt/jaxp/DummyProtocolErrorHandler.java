package com.ibm.xtq.xslt.jaxp;

import com.ibm.xml.jaxp.util.ExternalResourceHelper;

/**
 * A dummy handler for reporting disallowed protocol errors
 */
public class DummyProtocolErrorHandler implements ExternalResourceHelper.ProtocolValidatorErrorHandler
{
	public void reportError(String stylesheetTarget, String protocolName, String[] valuesAllowed)
	{
		// The message is built but not reported anywhere.
		String s = "Could not read stylesheet target "
			+ stylesheetTarget
			+ ", because "
			+ protocolName
			+ " access is not allowed.";
	}
}
