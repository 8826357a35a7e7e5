/*
 * Loads a native library once, when the class initializes, and declares the native entry points
 * that the rest of the provider calls through it. loadNative reads two system properties and uses
 * them to pick one file under the directory from libraryDir, then loads it. It also decides
 * whether a native library is required at all, and records that in nativeRequired.
 * checkInstallPath and checkVersion read that flag and do nothing when it is false. The native
 * methods mostly take a long context from initializeICC plus long handles returned by create or
 * generate calls, and those handles are later passed to the matching delete calls.
 */
package com.ibm.crypto.plus.provider.icc;

import com.ibm.misc.Debug;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.ProviderException;

/**
 * Every member is static, and the only mutable state is nativeRequired, which loadNative sets and
 * the two check methods read.
 */
final class NativeInterface
{
  private static final boolean DEBUG_ENABLED = false;
  
  private static final String libraryVersion = "";
  
  // String table indexed by the methods below
  private static final String[] strings = new String[] {
    "", "", "", "", "", "", "", "", "", "",
    "", "", "", "", "", "", "", "", "", "",
    "", "", "", "", "", "", "", "", "", "",
    "", "", "", "", "", "", "", "", "", "",
    "", "", "", "", "", "", "", "", "", "",
    ""
  };
  
  /**
   * The error paths below test this for null to choose between a detailed message, built from
   * property values or paths, and a fixed message from the table.
   */
  private static Debug debug = Debug.getInstance("");
  
  private static final boolean ENABLED_FLAG = true;
  /**
   * Starts true and is cleared only by one selector branch in loadNative. Once false it stays
   * false: a failed load is tolerated and both check methods return at once.
   */
  private static boolean nativeRequired = true;
  
  /**
   * Joins a system property value with two table entries, using the platform separator. If the
   * property is unset, concatenation gives the text null instead of throwing.
   */
  static String libraryDir()
  {
    String base = System.getProperty(strings[0]);
    
    return base + File.separator + strings[2] + File.separator + strings[1];
  }
  
  // Picks the native library file from two system property values and loads it
  static void loadNative()
  {
    // Both properties must be set: a null selector makes startsWith throw a NullPointerException,
    // and so does a null subSelector once an equals test on it is reached.
    String selector = System.getProperty(strings[43]);
    String subSelector = System.getProperty(strings[16]);
    String libDir = libraryDir();
    File libFile = null;
    // Only this branch matches by prefix; the others need exact equality. Because it is tested
    // first, a selector with this prefix never reaches the later branches.
    if (selector.startsWith(strings[23])) {
      // Any subSelector other than strings[45] falls to strings[41], so this branch always chooses
      // a file.
      if (subSelector.equals(strings[45])) {
        libFile = new File(libDir, strings[29]);
      } else {
        libFile = new File(libDir, strings[41]);
      }
    } else if (selector.equals(strings[44])) {
      // In this branch and the next, a subSelector that matches nothing leaves libFile null, which
      // leads to the exception at the end when a library is required.
      if (subSelector.equals(strings[37])) {
        libFile = new File(libDir, strings[25]);
      } else if ((subSelector.equals(strings[32])) || (subSelector.equals(strings[42]))) {
        libFile = new File(libDir, strings[19]);
      } else if (subSelector.equals(strings[26])) {
        libFile = new File(libDir, strings[20]);
      } else if (subSelector.equals(strings[40])) {
        libFile = new File(libDir, strings[50]);
      } else if (subSelector.equals(strings[49])) {
        libFile = new File(libDir, strings[46]);
      } else if (subSelector.equals(strings[35])) {
        libFile = new File(libDir, strings[39]);
      } else if (subSelector.equals(strings[48])) {
        libFile = new File(libDir, strings[27]);
      }
    } else if (selector.equals(strings[33])) {
      if (subSelector.equals(strings[34])) {
        libFile = new File(libDir, strings[47]);
      } else if (subSelector.equals(strings[28])) {
        libFile = new File(libDir, strings[31]);
      }
    } else if (selector.equals(strings[30])) {
      // The flag is cleared before the subSelector test, so even when nothing matches here,
      // loadNative returns without throwing.
      nativeRequired = false;
      if (subSelector.equals(strings[21])) {
        libFile = new File(libDir, strings[22]);
      }
    }
    if (libFile != null) {
      String libPath = libFile.getAbsolutePath();
      boolean success = tryLoad(libFile);
      // A failed load is an error only when the library is required; otherwise the class finishes
      // loading without native code.
      if ((!success) && (nativeRequired))
      {
        String message = strings[36];
        if (debug != null) {
          message = strings[17] + selector + strings[24] + subSelector;
        }
        throw new ProviderException(message);
      }
    }
    else if (nativeRequired)
    {
      // No file was chosen for this property pair, and the message names both values.
      throw new ProviderException(strings[38] + selector + strings[18] + subSelector);
    }
  }
  
  /**
   * Returns false when the file does not exist, or when System.load throws anything. Catching
   * Throwable covers link errors, which are not Exceptions, so the caller just gets a boolean.
   */
  private static boolean tryLoad(File path)
  {
    String libPath = path.getAbsolutePath();
    // The existence test keeps a missing file from reaching System.load at all.
    if (path.exists()) {
      try
      {
        System.load(libPath);
        return true;
      }
      catch (Throwable e) {}
    }
    return false;
  }
  
  /**
   * Requires the context's install path to lie under libraryDir. Example: with root R, an install
   * path of R/sub passes, and a path outside R throws ProviderException.
   */
  static void checkInstallPath(ICCContext ctx)
    throws ProviderException, ICCException
  {
    if (!nativeRequired) {
      return;
    }
    try
    {
      // Canonical paths resolve links and relative segments before the prefix test.
      // getCanonicalPath can throw IOException, which is rethrown below as a ProviderException
      // with the cause attached.
      String root = new File(libraryDir()).getCanonicalPath();
      String icc = new File(ctx.getICCInstallPath()).getCanonicalPath();
      if (!icc.startsWith(root))
      {
        String msg = strings[13];
        if (debug != null) {
          msg = strings[14] + icc;
        }
        throw new ProviderException(msg);
      }
    }
    catch (IOException e)
    {
      throw new ProviderException(strings[15], e);
    }
  }
  
  /**
   * A null actual version (no file, a read error, or no matching line) gives its own exception.
   * Otherwise the file's version must equal the context's value exactly, and a null expected value
   * counts as a mismatch.
   */
  static void checkVersion(ICCContext ctx)
    throws ProviderException, ICCException
  {
    if (!nativeRequired) {
      return;
    }
    String actual = readVersion(ctx);
    String expect = ctx.getICCVersion();
    if (actual == null) {
      throw new ProviderException(strings[10]);
    }
    if (!actual.equals(expect)) {
      throw new ProviderException(strings[11] + actual + strings[12] + expect);
    }
  }
  
  /**
   * Picks one of two version file paths by FIPS mode and returns the rest of the first line that
   * starts with the prefix, trimmed. Example: with prefix P, the line "P  2.1 " yields "2.1".
   */
  private static String readVersion(ICCContext ctx)
  {
    String libraryDir = libraryDir();
    String versionFile;
    if (ctx.isFIPS()) {
      versionFile = libraryDir + File.separator + "" + File.separator + strings[8] + File.separator + strings[3] + File.separator + strings[4];
    } else {
      versionFile = libraryDir + File.separator + "" + File.separator + strings[9] + File.separator + strings[6] + File.separator + strings[5];
    }
    // Declared outside the try so that finally can close it; an exception from close is ignored.
    BufferedReader r = null;
    try
    {
      String linePrefix = strings[7];
      r = new BufferedReader(new FileReader(versionFile));
      
      String line;
      while ((line = r.readLine()) != null) {
        if (line.startsWith(linePrefix))
        {
          String tmp = line.substring(linePrefix.length()).trim();
          
          return tmp;
        }
      }
    }
    catch (Exception e)
    {
      // Any failure, including a missing file, gives null, and the finally block still closes the
      // reader if it was opened.
      return null;
    }
    finally
    {
      if (r != null) {
        try
        {
          r.close();
        }
        catch (Exception e) {}
      }
    }
    // Reached when no line carries the prefix, which checkVersion treats the same as a read
    // failure.
    return null;
  }
  
  public static native String getLibraryBuildDate();
  
  /**
   * The returned long is the context that almost every native method below takes as its first
   * argument.
   */
  public static native long initializeICC(boolean isFIPS)
    throws ICCException;
  
  public static native String CTX_getValue(long iccContext, int valueId)
    throws ICCException;
  
  static native long getByteBufferPointer(ByteBuffer buffer);
  
  public static native void RAND_nextBytes(long iccContext, byte[] bytes)
    throws ICCException;
  
  public static native void RAND_setSeed(long iccContext, byte[] seed)
    throws ICCException;
  
  public static native void RAND_generateSeed(long iccContext, byte[] seed)
    throws ICCException;
  
  /**
   * The returned long is the randId that the other EXTRAND methods take; EXTRAND_delete releases
   * it.
   */
  public static native long EXTRAND_create(long iccContext, String algName)
    throws ICCException;
  
  public static native void EXTRAND_nextBytes(long iccContext, long randId, byte[] bytes)
    throws ICCException;
  
  public static native void EXTRAND_setSeed(long iccContext, long randId, byte[] seed)
    throws ICCException;
  
  public static native void EXTRAND_delete(long iccContext, long randId)
    throws ICCException;
  
  /**
   * The returned cipherId is set up with CIPHER_init, used by the update and final calls, and
   * released by CIPHER_delete.
   */
  public static native long CIPHER_create(long iccContext, String cipherName)
    throws ICCException;
  
  public static native void CIPHER_init(long iccContext, long cipherId, int mode, byte[] key, byte[] iv)
    throws ICCException;
  
  public static native void CIPHER_clean(long iccContext, long cipherId)
    throws ICCException;
  
  public static native void CIPHER_setPadding(long iccContext, long cipherId, int padding)
    throws ICCException;
  
  public static native int CIPHER_getBlockSize(long iccContext, long cipherId);
  
  public static native int CIPHER_getKeyLength(long iccContext, long cipherId);
  
  public static native int CIPHER_getIVLength(long iccContext, long cipherId);
  
  public static native int CIPHER_getOID(long iccContext, long cipherId);
  
  /**
   * The input is the inLen bytes starting at inOffset in input, and output is written starting at
   * outOffset.
   */
  public static native int CIPHER_encryptUpdate(long iccContext, long cipherId, byte[] input, int inOffset, int inLen, byte[] output, int outOffset)
    throws ICCException;
  
  public static native int CIPHER_decryptUpdate(long iccContext, long cipherId, byte[] input, int inOffset, int inLen, byte[] output, int outOffset)
    throws ICCException;
  
  public static native int CIPHER_encryptFinal(long iccContext, long cipherId, byte[] input, int inOffset, int inLen, byte[] output, int outOffset)
    throws ICCException;
  
  public static native int CIPHER_decryptFinal(long iccContext, long cipherId, byte[] input, int inOffset, int inLen, byte[] output, int outOffset)
    throws ICCException;
  
  public static native void CIPHER_delete(long iccContext, long cipherId)
    throws ICCException;
  
  /**
   * The FastJNI variants take long values in place of key, iv, input, output and aad arrays, while
   * lengths and offsets are still passed as ints.
   */
  public static native int do_GCM_encryptFastJNI(long iccContext, int keyLen, int ivLen, int inOffset, int inLen, int outOffset, int aadLen, int tagLen, long parameterBuffer, long inputBuffer, long outputBuffer)
    throws ICCException;
  
  public static native int do_GCM_decryptFastJNI(long iccContext, int keyLen, int ivLen, int inOffset, int inLen, int outOffset, int aadLen, int tagLen, long parameterBuffer, long inputBuffer, long outputBuffer)
    throws ICCException;
  
  public static native int do_GCM_encrypt(long iccContext, byte[] key, int keyLen, byte[] iv, int ivLen, byte[] input, int inOffset, int inLen, byte[] output, int outOffset, byte[] aad, int aadLen, byte[] tag, int tagLen)
    throws ICCException;
  
  /**
   * Unlike do_GCM_encrypt, which has a tag array, this takes only tagLen.
   */
  public static native int do_GCM_decrypt(long iccContext, byte[] key, int keyLen, byte[] iv, int ivLen, byte[] input, int inOffset, int inLen, byte[] output, int outOffset, byte[] aad, int aadLen, int tagLen)
    throws ICCException;
  
  public static native int RSACIPHER_public_encrypt(long iccContext, long rsaKeyId, int padding, byte[] input, int inOffset, int inLen, byte[] output, int outOffset)
    throws ICCException;
  
  public static native int RSACIPHER_private_encrypt(long iccContext, long rsaKeyId, int padding, byte[] input, int inOffset, int inLen, byte[] output, int outOffset)
    throws ICCException;
  
  public static native int RSACIPHER_public_decrypt(long iccContext, long rsaKeyId, int padding, byte[] input, int inOffset, int inLen, byte[] output, int outOffset)
    throws ICCException;
  
  public static native int RSACIPHER_private_decrypt(long iccContext, long rsaKeyId, int padding, byte[] input, int inOffset, int inLen, byte[] output, int outOffset)
    throws ICCException;
  
  /**
   * Overloaded: this one generates from a bit size, and the one below generates from encoded
   * parameter bytes.
   */
  public static native long DHKEY_generate(long iccContext, int numBits)
    throws ICCException;
  
  public static native byte[] DHKEY_generateParameters(long iccContext, int numBits);
  
  public static native long DHKEY_generate(long iccContext, byte[] parameters)
    throws ICCException;
  
  public static native long DHKEY_createPrivateKey(long iccContext, byte[] privateKeyBytes)
    throws ICCException;
  
  public static native long DHKEY_createPublicKey(long iccContext, byte[] publicKeyBytes)
    throws ICCException;
  
  public static native byte[] DHKEY_getParameters(long iccContext, long dhKeyId);
  
  public static native byte[] DHKEY_getPrivateKeyBytes(long iccContext, long dhKeyId)
    throws ICCException;
  
  public static native byte[] DHKEY_getPublicKeyBytes(long iccContext, long dhKeyId)
    throws ICCException;
  
  /**
   * The createPKey methods for DH, RSA, DSA and EC all return a pkeyId of the kind that
   * SIGNATURE_sign and SIGNATURE_verify take and PKEY_delete releases.
   */
  public static native long DHKEY_createPKey(long iccContext, long dhKeyId)
    throws ICCException;
  
  public static native byte[] DHKEY_computeDHSecret(long iccContext, long pubKeyId, long privKeyId)
    throws ICCException;
  
  public static native void DHKEY_delete(long iccContext, long dhKeyId)
    throws ICCException;
  
  public static native long RSAKEY_generate(long iccContext, int numBits, long publicExponent)
    throws ICCException;
  
  public static native long RSAKEY_createPrivateKey(long iccContext, byte[] privateKeyBytes)
    throws ICCException;
  
  public static native long RSAKEY_createPublicKey(long iccContext, byte[] publicKeyBytes)
    throws ICCException;
  
  public static native byte[] RSAKEY_getPrivateKeyBytes(long iccContext, long rsaKeyId)
    throws ICCException;
  
  public static native byte[] RSAKEY_getPublicKeyBytes(long iccContext, long rsaKeyId)
    throws ICCException;
  
  public static native long RSAKEY_createPKey(long iccContext, long rsaKeyId)
    throws ICCException;
  
  public static native int RSAKEY_size(long iccContext, long rsaKeyId);
  
  public static native void RSAKEY_delete(long iccContext, long rsaKeyId);
  
  public static native long DSAKEY_generate(long iccContext, int numBits)
    throws ICCException;
  
  public static native byte[] DSAKEY_generateParameters(long iccContext, int numBits);
  
  public static native long DSAKEY_generate(long iccContext, byte[] parameters)
    throws ICCException;
  
  public static native long DSAKEY_createPrivateKey(long iccContext, byte[] privateKeyBytes)
    throws ICCException;
  
  public static native long DSAKEY_createPublicKey(long iccContext, byte[] publicKeyBytes)
    throws ICCException;
  
  public static native byte[] DSAKEY_getParameters(long iccContext, long dsaKeyId);
  
  public static native byte[] DSAKEY_getPrivateKeyBytes(long iccContext, long dsaKeyId)
    throws ICCException;
  
  public static native byte[] DSAKEY_getPublicKeyBytes(long iccContext, long dsaKeyId)
    throws ICCException;
  
  public static native long DSAKEY_createPKey(long iccContext, long dsaKeyId)
    throws ICCException;
  
  public static native void DSAKEY_delete(long iccContext, long dsaKeyId)
    throws ICCException;
  
  public static native void PKEY_delete(long iccContext, long pkeyId)
    throws ICCException;
  
  public static native long DIGEST_create(long iccContext, String digestAlgo)
    throws ICCException;
  
  public static native void DIGEST_update(long iccContext, long digestId, byte[] input, int offset, int length)
    throws ICCException;
  
  public static native byte[] DIGEST_digest(long iccContext, long digestId)
    throws ICCException;
  
  public static native int DIGEST_size(long iccContext, long digestId)
    throws ICCException;
  
  public static native void DIGEST_reset(long iccContext, long digestId)
    throws ICCException;
  
  public static native void DIGEST_delete(long iccContext, long digestId)
    throws ICCException;
  
  /**
   * Takes a digestId from DIGEST_create together with a pkeyId, not raw digest bytes.
   */
  public static native byte[] SIGNATURE_sign(long iccContext, long digestId, long pkeyId)
    throws ICCException;
  
  public static native boolean SIGNATURE_verify(long iccContext, long digestId, long pkeyId, byte[] sigBytes)
    throws ICCException;
  
  /**
   * The DSANONE and RSASSL methods take digest bytes directly, with a key handle, instead of a
   * digest handle.
   */
  public static native byte[] DSANONE_SIGNATURE_sign(long iccContext, byte[] digest, long dsaKeyId)
    throws ICCException;
  
  public static native boolean DSANONE_SIGNATURE_verify(long iccContext, byte[] digest, long dsaKeyId, byte[] sigBytes)
    throws ICCException;
  
  public static native byte[] RSASSL_SIGNATURE_sign(long iccContext, byte[] digest, long rsaKeyId)
    throws ICCException;
  
  public static native boolean RSASSL_SIGNATURE_verify(long iccContext, byte[] digest, long rsaKeyId, byte[] sigBytes)
    throws ICCException;
  
  /**
   * The returned hmacId is keyed by HMAC_init, fed by HMAC_update, read by HMAC_doFinal and
   * released by HMAC_delete.
   */
  public static native long HMAC_create(long iccContext, String digestAlgo)
    throws ICCException;
  
  public static native void HMAC_init(long iccContext, long hmacId, byte[] key)
    throws ICCException;
  
  public static native void HMAC_update(long iccContext, long hmacId, byte[] input, int offset, int length)
    throws ICCException;
  
  public static native byte[] HMAC_doFinal(long iccContext, long hmacId)
    throws ICCException;
  
  public static native int HMAC_size(long iccContext, long hmacId)
    throws ICCException;
  
  public static native void HMAC_delete(long iccContext, long hmacId)
    throws ICCException;
  
  public static native long ECKEY_generate(long iccContext, int numBits)
    throws ICCException;
  
  /**
   * Overloaded: generates by bit size, by curve name, or from encoded parameter bytes.
   */
  public static native long ECKEY_generate(long iccContext, String curveName)
    throws ICCException;
  
  public static native byte[] ECKEY_generateParameters(long iccContext, int numBits)
    throws ICCException;
  
  public static native byte[] ECKEY_generateParameters(long iccContext, String curveName)
    throws ICCException;
  
  public static native long ECKEY_generate(long iccContext, byte[] parameters)
    throws ICCException;
  
  public static native long ECKEY_createPrivateKey(long iccContext, byte[] privateKeyBytes)
    throws ICCException;
  
  /**
   * Unlike the other algorithms' createPublicKey, this takes encoded parameters alongside the key
   * bytes.
   */
  public static native long ECKEY_createPublicKey(long iccContext, byte[] publicKeyBytes, byte[] parameters)
    throws ICCException;
  
  public static native byte[] ECKEY_getParameters(long iccContext, long ecKeyId);
  
  public static native byte[] ECKEY_getPrivateKeyBytes(long iccContext, long ecKeyId)
    throws ICCException;
  
  public static native byte[] ECKEY_getPublicKeyBytes(long iccContext, long ecKeyId)
    throws ICCException;
  
  public static native long ECKEY_createPKey(long iccContext, long ecKeyId)
    throws ICCException;
  
  public static native void ECKEY_delete(long iccContext, long ecKeyId)
    throws ICCException;
  
  public static native byte[] ECKEY_computeECDHSecret(long iccContext, long pubEcKeyId, long privEcKeyId)
    throws ICCException;
  
  /**
   * The lengths are passed explicitly next to the arrays in both ECDSA calls.
   */
  public static native byte[] ECKEY_signDatawithECDSA(long iccContext, byte[] digest, int digestLen, long ecPrivKeyId)
    throws ICCException;
  
  public static native boolean ECKEY_verifyDatawithECDSA(long iccContext, byte[] digest, int digestLen, byte[] sigBytes, int sigLen, long ecPubKeyId)
    throws ICCException;
  
  // Load the native library with the caller's privileges
  static
  {
    // Runs once during class initialization, so loading finishes before any native method here can
    // be called. A ProviderException from loadNative surfaces to the first user of the class as an
    // ExceptionInInitializerError.
    AccessController.doPrivileged(new PrivilegedAction<Object>()
    {
      public Object run()
      {
        // The action has no result to return, so run returns null.
        loadNative();
        return null;
      }
    });
  }
}
