package com.ibm.xtq.xml.dtm;

import com.ibm.xtq.xml.xdm.XDMManagerFactory;

/**
 * Keeps the DTM documents of one manager factory; the expanded-name ids of its documents are
 * shared.
 */
public abstract class DTMManager {
	public abstract XDMManagerFactory getManagerFactory();
}
