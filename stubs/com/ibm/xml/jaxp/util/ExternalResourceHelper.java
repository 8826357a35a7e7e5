/*
 * Stand-in for the external-resource helper of the XML parser product that hosts the XSLT
 * processor (not available here). Only the callback type that this project implements is given.
 */
package com.ibm.xml.jaxp.util;

public class ExternalResourceHelper
{
	/**
	 * Told when a stylesheet target is refused because its access protocol is not allowed.
	 */
	public interface ProtocolValidatorErrorHandler
	{
		public void reportError(String stylesheetTarget, String protocolName, String[] valuesAllowed);
	}
}
