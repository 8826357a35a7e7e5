/*
 * EC parameter-generator service that passes the algorithm name "EC" to
 * HybridAlgorithmParameterGenerator, which does all the work; the constructor itself only writes
 * debug traces.
 */
package com.ibm.crypto.ibmjcehybrid.provider;

public final class ECParameterGeneratorHybrid extends HybridAlgorithmParameterGenerator {

    // Constants
    private static final String className = "com.ibm.crypto.ibmjcehybrid.provider.ECParameterGeneratorHybrid";

    public ECParameterGeneratorHybrid() {
        super("EC");
        if (debug != null)
            debug.entry(16384L, className, "ECParameterGeneratorHybrid");

        if (debug != null)
            debug.exit(16384L, className, "ECParameterGeneratorHybrid");
    }
}
