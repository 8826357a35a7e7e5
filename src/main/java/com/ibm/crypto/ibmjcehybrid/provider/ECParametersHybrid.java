/*
 * EC algorithm-parameters service that passes the algorithm name "EC" to
 * HybridAlgorithmParameters, which does all the work; the constructor only writes debug traces.
 */
package com.ibm.crypto.ibmjcehybrid.provider;

public final class ECParametersHybrid extends HybridAlgorithmParameters {

    // Constants
    private static final String className = "com.ibm.crypto.ibmjcehybrid.provider.ECParametersHybrid";

    public ECParametersHybrid() {
        super("EC");
        if (debug != null)
            debug.entry(16384L, className, "ECParametersHybrid");

        if (debug != null)
            debug.exit(16384L, className, "ECParametersHybrid");
    }
}
