/*
 * EC key-pair-generator service that passes the algorithm name "EC" to HybridKeyPairGenerator,
 * which does all the work; the constructor itself only writes debug traces.
 */
package com.ibm.crypto.ibmjcehybrid.provider;

public final class ECKeyPairGeneratorHybrid extends HybridKeyPairGenerator {

    // Constants
    private static final String className = "com.ibm.crypto.ibmjcehybrid.provider.ECKeyPairGeneratorHybrid";

    public ECKeyPairGeneratorHybrid() {
        super("EC");
        if (debug != null)
            debug.entry(16384L, className, "ECKeyPairGeneratorHybrid");

        if (debug != null)
            debug.exit(16384L, className, "ECKeyPairGeneratorHybrid");
    }
}
