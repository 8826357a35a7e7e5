package com.ibm.xtq.xslt.xylem.output.nodeset;

import com.ibm.xtq.xml.xdm.XDMManagerFactory;

/**
 * Code that builds a node set as a temporary tree runs between enter and exit (which may nest),
 * each given the translet's XDMManagerFactory. The tree models of this program build each tree
 * whole, so a population has nothing to open or close.
 */
public class DTMPopulator {

    public static void enter(XDMManagerFactory factory) {
    }

    public static void exit(XDMManagerFactory factory) {
    }
}
