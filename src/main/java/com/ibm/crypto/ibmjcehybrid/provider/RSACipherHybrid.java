package com.ibm.crypto.ibmjcehybrid.provider;

import java.security.NoSuchAlgorithmException;

public final class RSACipherHybrid extends HybridCipher {

    private static final String className = "com.ibm.crypto.ibmjcehybrid.provider.RSACipherHybrid";
    private static final int blockSize = 32768;

    /**
     * Passes the algorithm name "RSA" to HybridCipher; mode and padding come through
     * engineSetMode and engineSetPadding.
     */
    public RSACipherHybrid() throws NoSuchAlgorithmException {
        super("RSA", blockSize);
        if (debug != null) {
            debug.entry(16384L, className, "RSACipherHybrid");
            debug.exit(16384L, className, "RSACipherHybrid");
        }
    }
}
