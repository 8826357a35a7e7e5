package com.ibm.crypto.ibmjcehybrid.provider;

/**
  * Signature implementation class for SHA-512 with ECDSA.
  *
  */
public final class SHA5withECDSAHybrid extends HybridSignature
{
   private static final String className = "com.ibm.crypto.ibmjcehybrid.provider.SHA5withECDSAHybrid";
   private static final int blockSize = 32 * 1024; // 32K

   /**
     * Creates a hybrid SHA-512/ECDSA object.
     */

   public SHA5withECDSAHybrid() throws RuntimeException
   {
      // Only the algorithm name and a 32768-byte (32 * 1024) block size distinguish this class;
      // all other behaviour is inherited.
      super ( "SHA5withECDSA", blockSize);

      if (debug != null) {
         debug.entry (16384L, className, "SHA5withECDSAHybrid");
         debug.exit (16384L, className, "SHA5withECDSAHybrid");
      }
   }
}
