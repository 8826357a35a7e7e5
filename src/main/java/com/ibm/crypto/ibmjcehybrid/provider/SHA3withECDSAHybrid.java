/*
 * Passes "SHA3withECDSA" and a block size of 32768 to the HybridSignature constructor; the rest of
 * the constructor only writes entry and exit traces when debug is set.
 */
package com.ibm.crypto.ibmjcehybrid.provider;

public final class SHA3withECDSAHybrid extends HybridSignature {
    
    private static final String className = "com.ibm.crypto.ibmjcehybrid.provider.SHA3withECDSAHybrid";
    private static final int blockSize = 32768;

    public SHA3withECDSAHybrid() throws RuntimeException {
        super("SHA3withECDSA", blockSize);
        if (debug != null) {
            debug.entry(16384L,className, "SHA3withECDSAHybrid");
            debug.exit(16384L, className, "SHA3withECDSAHybrid");
        }
    }
}
