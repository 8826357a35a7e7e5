/*
 * Passes "SHA1withDSA" and a block size of 32768 to the HybridSignature constructor; the rest of
 * the constructor only writes entry and exit traces when debug is set.
 */
package com.ibm.crypto.ibmjcehybrid.provider;

public final class SHA1withDSAHybrid extends HybridSignature {

    private static final String className = "com.ibm.crypto.ibmjcehybrid.provider.SHA1withDSAHybrid";
    private static final int blockSize = 32768;


    public SHA1withDSAHybrid() throws RuntimeException {
        super("SHA1withDSA", blockSize);
        if (debug != null) {
            debug.entry(16384L,className, "SHA1withDSAHybrid");
            debug.exit(16384L, className, "SHA1withDSAHybrid");
        }
    }
}
