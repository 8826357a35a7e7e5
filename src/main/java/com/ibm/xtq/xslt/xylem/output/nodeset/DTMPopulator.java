package com.ibm.xtq.xslt.xylem.output.nodeset;

import com.ibm.xtq.xml.xdm.XDMManager;
import com.ibm.xtq.xml.xdm.XDMManagerFactory;

/**
 * Keeps, for one XDMManagerFactory, how many node sets are being populated as temporary trees:
 * code that builds a node set runs between enter and exit, which may nest. The factory hands out
 * one populator (XDMManagerFactory.get), made on first use.
 */
public class DTMPopulator implements XDMManager {

    private final XDMManagerFactory m_factory;

    private int m_depth;

    public DTMPopulator(XDMManagerFactory factory) {
        m_factory = factory;
    }

    public XDMManagerFactory getManagerFactory() {
        return m_factory;
    }

    /** How many populations are open, 0 outside of any. */
    public synchronized int getDepth() {
        return m_depth;
    }

    public static void enter(XDMManagerFactory factory) {
        DTMPopulator populator = factory.get(DTMPopulator.class);
        synchronized (populator) {
            populator.m_depth++;
        }
    }

    public static void exit(XDMManagerFactory factory) {
        DTMPopulator populator = factory.get(DTMPopulator.class);
        synchronized (populator) {
            populator.m_depth--;
        }
    }
}
