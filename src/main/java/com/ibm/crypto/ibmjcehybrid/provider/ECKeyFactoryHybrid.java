/*
 * EC key-factory service that passes the algorithm name "EC" to HybridKeyFactory, which does all
 * the work; the constructor itself only writes debug traces.
 */
package com.ibm.crypto.ibmjcehybrid.provider;

public final class ECKeyFactoryHybrid extends HybridKeyFactory {

    // Constants
    private static final String className = "com.ibm.crypto.ibmjcehybrid.provider.ECKeyFactoryHybrid";

    public ECKeyFactoryHybrid() {
        super("EC");
        if (debug != null)
            debug.entry(16384L, className, "ECKeyFactoryHybrid");

        if (debug != null)
            debug.exit(16384L, className, "ECKeyFactoryHybrid");
    }
}
