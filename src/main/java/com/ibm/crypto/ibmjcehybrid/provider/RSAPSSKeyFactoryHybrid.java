/*
 * Passes the algorithm name "RSAPSS" to HybridKeyFactory; the constructor adds nothing but entry
 * and exit traces, written only when the inherited debug is not null.
 */
package com.ibm.crypto.ibmjcehybrid.provider;

public final class RSAPSSKeyFactoryHybrid extends HybridKeyFactory {
   
   private static final String className = "com.ibm.crypto.ibmjcehybrid.provider.RSAPSSKeyFactoryHybrid";

    public RSAPSSKeyFactoryHybrid() {
        super("RSAPSS");
        if (debug != null) {
            debug.entry(16384L,className, "RSAPSSKeyFactoryHybrid");
            debug.exit(16384L, className, "RSAPSSKeyFactoryHybrid");
        }
    }
}
