/*
 * Passes "RSAPSS" and a block size of 8192 to HybridSignature, a quarter of the 32768 the other
 * signature classes here pass; the constructor otherwise only traces.
 */
package com.ibm.crypto.ibmjcehybrid.provider;

public final class RSAPSSSignatureHybrid extends HybridSignature {
    
    private static final String className = "com.ibm.crypto.ibmjcehybrid.provider.RSAPSSSignatureHybrid";
    private static final int blockSize = 8192;

    public RSAPSSSignatureHybrid() throws RuntimeException {
        super("RSAPSS", blockSize);
        if (debug != null) {
            debug.entry(16384L,className, "RSAPSSSignatureHybrid");
            debug.exit(16384L, className, "RSAPSSSignatureHybrid");
        }
    }
}
