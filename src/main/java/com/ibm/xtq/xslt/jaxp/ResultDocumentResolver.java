package com.ibm.xtq.xslt.jaxp;

import javax.xml.transform.Result;

/**
 * Opens and closes the secondary result documents of a transformation (xsl:result-document).
 */
public interface ResultDocumentResolver
{
	public Result getResultDocument(String baseURI, String href);

	public void closeResultDocument(Result result);
}
