package com.ibm.crypto.ibmjcehybrid.provider;

/**
  * Hybrid message digest implementation for SHA-512 digest algorithm.
  *
  */
public final class SHA5DigestHybrid extends HybridMessageDigest {

    private static final String className = "com.ibm.crypto.ibmjcehybrid.provider.SHA5DigestHybrid";
    private static final int blockSize = 32 * 1024; // 32K

    /**
      * Standard constructor, creates a new SHA-512 instance.
      */
    public SHA5DigestHybrid() {
        // Only the algorithm name and a 32768-byte (32 * 1024) block size distinguish this class;
        // all other behaviour is inherited.
        super("SHA5", blockSize);

        if (debug != null) {
            debug.entry (16384L, className, "SHA5DigestHybrid");
            debug.exit (16384L, className, "SHA5DigestHybrid");
        }
    }
}
