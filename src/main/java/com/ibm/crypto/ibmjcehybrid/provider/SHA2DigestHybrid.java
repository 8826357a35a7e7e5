/*
 * Passes the digest name "SHA2" and a block size of 32768 to HybridMessageDigest; the constructor
 * otherwise only writes entry and exit traces when debug is set.
 */
package com.ibm.crypto.ibmjcehybrid.provider;

public final class SHA2DigestHybrid extends HybridMessageDigest {
    
    private static final String className = "com.ibm.crypto.ibmjcehybrid.provider.SHA2DigestHybrid";
    private static final int blockSize = 32768;

    public SHA2DigestHybrid() {
        super("SHA2",  blockSize);
        if (debug != null) {
            debug.entry(16384L,className, "SHA2DigestHybrid");
            debug.exit(16384L, className, "SHA2DigestHybrid");
        }
    }
}
