package com.ibm.xtq.xslt.jaxp;

import javax.xml.transform.Result;

/**
 * Resolves a result URI (href against base) to a Result to write to.
 */
public interface ResultURIResolver
{
	public Result resolve(String href, String base);
}
