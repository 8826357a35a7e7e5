/*
 * Passes the algorithm name "RSAPSS" to HybridAlgorithmParameters; the constructor otherwise only
 * writes entry and exit traces when the inherited debug is set.
 */
package com.ibm.crypto.ibmjcehybrid.provider;

public final class PSSParametersHybrid extends HybridAlgorithmParameters {

    private static final String className = "com.ibm.crypto.ibmjcehybrid.provider.PSSParametersHybrid";
   
    public PSSParametersHybrid() {
        super("RSAPSS");
        if (debug != null) {
            debug.entry(16384L,className, "PSSParametersHybrid");
            debug.exit(16384L, className, "PSSParametersHybrid");
        }
    }
}
