/*
 * Passes "SHA1withRSA" and a block size of 32768 to the HybridSignature constructor; the rest of
 * the constructor only writes entry and exit traces when debug is set.
 */
package com.ibm.crypto.ibmjcehybrid.provider;

public final class SHA1withRSAHybrid extends HybridSignature {
    
    private static final String className = "com.ibm.crypto.ibmjcehybrid.provider.SHA1withRSAHybrid";
    private static final int blockSize = 32768;

    public SHA1withRSAHybrid() throws RuntimeException {
        super("SHA1withRSA", blockSize);
        if (debug != null) {
            debug.entry(16384L,className, "SHA1withRSAHybrid");
            debug.exit(16384L, className, "SHA1withRSAHybrid");
        }
    }
}
