package com.ibm.crypto.ibmjcehybrid.provider;

import java.security.NoSuchAlgorithmException;

public final class AESCipherHybrid extends HybridCipher {

    private static final String className = "com.ibm.crypto.ibmjcehybrid.provider.AESCipherHybrid";
    private static final int blockSize = 32768;

    /**
     * Passes the algorithm name "AES" to HybridCipher; mode and padding come through
     * engineSetMode and engineSetPadding.
     */
    public AESCipherHybrid() throws NoSuchAlgorithmException {
        super("AES", blockSize);
        if (debug != null) {
            debug.entry(16384L, className, "AESCipherHybrid");
            debug.exit(16384L, className, "AESCipherHybrid");
        }
    }
}
