/*
 * Passes "SHA224withECDSA" and a block size of 32768 to the HybridSignature constructor; the rest
 * of the constructor only writes entry and exit traces when the inherited debug is set.
 */
package com.ibm.crypto.ibmjcehybrid.provider;

public final class SHA224withECDSAHybrid extends HybridSignature {
    
    private static final String className = "com.ibm.crypto.ibmjcehybrid.provider.SHA224withECDSAHybrid";
    private static final int blockSize = 32768;
    
    public SHA224withECDSAHybrid() throws RuntimeException {
        super("SHA224withECDSA", blockSize);
        if (debug != null) {
            debug.entry(16384L,className, "SHA224withECDSAHybrid");
            debug.exit(16384L, className, "SHA224withECDSAHybrid");
        }
    }
}
