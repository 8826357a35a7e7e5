package com.ibm.crypto.ibmjcehybrid.provider;

/**
  * Hybrid message digest implementation for SHA-1 digest algorithm.
  *
  */
public final class SHADigestHybrid extends HybridMessageDigest {

    private static final String className = "com.ibm.crypto.ibmjcehybrid.provider.SHADigestHybrid";
    private static final int blockSize = 32 * 1024; // 32K

    /**
      * Standard constructor, creates a new SHA-1 instance.
      */
    public SHADigestHybrid() {
        // Only the algorithm name and a 32768-byte (32 * 1024) block size distinguish this class;
        // all other behaviour is inherited.
        super("SHA", blockSize);

        if (debug != null) {
            debug.entry (16384L, className, "SHADigestHybrid");
            debug.exit (16384L, className, "SHADigestHybrid");
        }
    }
}
