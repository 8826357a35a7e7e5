package com.ibm.xtq.xml.xdm;

/**
 * Keeps the documents of one tree model; {@link XDMManagerFactory} hands out one per model.
 */
public interface XDMManager {
	XDMManagerFactory getManagerFactory();
}
