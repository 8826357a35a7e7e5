/*
 * Passes the algorithm name "RSAPSS" to HybridKeyPairGenerator; beyond that the constructor only
 * writes entry and exit traces when the inherited debug is set.
 */
package com.ibm.crypto.ibmjcehybrid.provider;

public final class RSAPSSKeyPairGeneratorHybrid extends HybridKeyPairGenerator {
   
    private static final String className = "com.ibm.crypto.ibmjcehybrid.provider.RSAPSSKeyPairGeneratorHybrid";

    public RSAPSSKeyPairGeneratorHybrid() {
        super("RSAPSS");
        if (debug != null) {
            debug.entry(16384L,className, "RSAPSSKeyPairGeneratorHybrid");
            debug.exit(16384L, className, "RSAPSSKeyPairGeneratorHybrid");
        }
    }
}
