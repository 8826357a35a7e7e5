/*
 * ECDSAforSSL signature service that passes its algorithm name and a block size of -1 to
 * HybridSignature; the constructor itself only writes debug entry and exit traces.
 */
package com.ibm.crypto.ibmjcehybrid.provider;

public final class ECDSAforSSLHybrid extends HybridSignature {

    // Constants
    private static final String className = "com.ibm.crypto.ibmjcehybrid.provider.ECDSAforSSLHybrid";
    private static final int blockSize = -1;

    public ECDSAforSSLHybrid() {
        super("ECDSAforSSL", blockSize);
        if (debug != null)
            debug.entry(16384L, className, "ECDSAforSSLHybrid");

        if (debug != null)
            debug.exit(16384L, className, "ECDSAforSSLHybrid ");
    }
}
