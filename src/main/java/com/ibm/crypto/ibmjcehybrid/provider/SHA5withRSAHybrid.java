package com.ibm.crypto.ibmjcehybrid.provider;

/**
  * Signature implementation class for SHA-512 with RSA.
  *
  */
public final class SHA5withRSAHybrid extends HybridSignature
{
   private static final String className = "com.ibm.crypto.ibmjcehybrid.provider.SHA5withRSAHybrid";
   private static final int blockSize = 32 * 1024; // 32K

   /**
     * Creates a hybrid SHA-512/RSA object.
     */

   public SHA5withRSAHybrid() throws RuntimeException
   {
      // Only the algorithm name and a 32768-byte (32 * 1024) block size distinguish this class;
      // all other behaviour is inherited.
      super ( "SHA5withRSA" , blockSize);

      if (debug != null) {
         debug.entry (16384L, className, "SHA5withRSAHybrid");
         debug.exit (16384L, className, "SHA5withRSAHybrid");
      }
   }
}
