package com.ibm.xtq.xslt.runtime;

import com.ibm.xtq.xml.xdm.XDMManagerFactory;

/**
 * The base class of generated translets: code generated for a stylesheet runs as methods of a
 * subclass and reaches the documents of the transformation through its XDMManagerFactory.
 */
public abstract class AbstractTranslet {

    protected XDMManagerFactory m_xdmManagerFactory = new XDMManagerFactory();

    public XDMManagerFactory getXDMManagerFactory() {
        return m_xdmManagerFactory;
    }
}
