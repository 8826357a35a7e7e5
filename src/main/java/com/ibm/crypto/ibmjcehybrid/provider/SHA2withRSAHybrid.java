/*
 * Passes "SHA2withRSA" and a block size of 32768 to the HybridSignature constructor; the rest of
 * the constructor only writes entry and exit traces when debug is set.
 */
package com.ibm.crypto.ibmjcehybrid.provider;

public final class SHA2withRSAHybrid extends HybridSignature {
    
    private static final String className = "com.ibm.crypto.ibmjcehybrid.provider.SHA2withRSAHybrid";
    private static final int blockSize = 32768;

    public SHA2withRSAHybrid() throws RuntimeException {
        super("SHA2withRSA", blockSize);
        if (debug != null) {
            debug.entry(16384L,className, "SHA2withRSAHybrid");
            debug.exit(16384L, className, "SHA2withRSAHybrid");
        }
    }
}
