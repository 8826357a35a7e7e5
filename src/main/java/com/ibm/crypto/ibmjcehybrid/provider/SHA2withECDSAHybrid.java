/*
 * Passes "SHA2withECDSA" and a block size of 32768 to the HybridSignature constructor; the rest of
 * the constructor only writes entry and exit traces when debug is set.
 */
package com.ibm.crypto.ibmjcehybrid.provider;

public final class SHA2withECDSAHybrid extends HybridSignature {
    
    private static final String className = "com.ibm.crypto.ibmjcehybrid.provider.SHA2withECDSAHybrid";
    private static final int blockSize = 32768;

    public SHA2withECDSAHybrid() throws RuntimeException {
        super("SHA2withECDSA", blockSize);
        if (debug != null) {
            debug.entry(16384L,className, "SHA2withECDSAHybrid");
            debug.exit(16384L, className, "SHA2withECDSAHybrid");
        }
    }
}
