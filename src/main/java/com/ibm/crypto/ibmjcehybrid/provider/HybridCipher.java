package com.ibm.crypto.ibmjcehybrid.provider;

import com.ibm.misc.Debug;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Vector;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

/**
 * Abstract so a concrete subclass fixes the algorithm, and optionally mode and padding, plus the
 * caching budget through one of the two constructors; failing providers are marked through the
 * table object returned by AlgorithmTable.getStateData.
 */
abstract class HybridCipher extends CipherSpi
{
  //-------------------------------------------------------------------------
  // Attributes
  //-------------------------------------------------------------------------

  private Cipher             theCipher;

  /**
   * Service type under which AlgorithmTable.getStateData looks up provider lists; also used in log
   * and error text.
   */
  private static final String serviceType = "Cipher";
  /**
   * Base algorithm name; always the first part of cipherSpec, and the table key when
   * algorithmPassedSeparately is true.
   */
  private String              algorithm;
  /**
   * Mode and padding stay null when not given, and getCipher then leaves them out of cipherSpec.
   */
  private String              cipherMode     = null;
  private String              padding        = null;
  /**
   * Chooses the table key: true keys the provider table by algorithm alone, false by the whole
   * cipherSpec. Only the four-argument constructor sets false; setMode, setPadding and the
   * fallback in getBestInstance set true.
   */
  private boolean             algorithmPassedSeparately = true;
  /**
   * Transformation string built by getCipher and reInitCipher from algorithm, mode and padding;
   * passed to Cipher.getInstance and compared in shouldFrameworkHandle, and null until a cipher is
   * first requested.
   */
  private String              cipherSpec = null;

  /**
   * Name of the provider that supplied theCipher, or null before the first lookup; reInitCipher
   * invalidates this name, and unwravelKey picks the key form from it.
   */
  private String              theProvider = null;

  /**
   * Tags for which init overload was last used, so reInitCipher and the doFinal recovery can
   * repeat the same call on a new provider.
   */
  private static final int    ThreeArgInit = 1;
  private static final int    FourArgInitParam = 2;
  private static final int    FourArgInitParamSpec = 3;

  /**
   * Stays 0 until an init runs; reInitCipher treats 0 as an internal error and throws, so nothing
   * can be failed over before an init.
   */
  private int                 initMethod  = 0;

  /**
   * Last init arguments, kept so the init can be repeated on another provider.
   */
  private Key                 key         = null;
  private SecureRandom        random      = null;
  private int                 opmode      = -1;

  /**
   * Only the one that matches initMethod is read during replay, so a value left over from an
   * earlier overload is not used.
   */
  private AlgorithmParameterSpec paramspec  = null;
  private AlgorithmParameters    params  = null;

  // a list of all of the segments of AAD data fed to updateAAD
  private Vector              aadList;
  
  /**
   * True until getBestInstance first returns a cipher for this object; decides whether exhaustion
   * is reported as no provider found or as failover exhausted. The constructors, setMode and
   * setPadding set it back to true.
   */
  private boolean             firstProvider  = true;
 
  /**
   * Caching budget in bytes once the constructor has normalized it: 0 means no data caching, -1
   * means unlimited caching, and a positive value means caching stops once that many bytes have
   * passed. The initial -2 is replaced in both constructors.
   */
  private int                 blockSize = -2;
  /**
   * True while data segments are copied into dataSegList for replay.
   */
  private boolean             blocking_active = false;
  /**
   * False only for the unlimited budget (-1); while true, reaching blockSize turns caching off.
   */
  private boolean             blocking_limited = true;
  /**
   * Sum of the lengths of the segments in dataSegList; a value above 0 is what tells the recovery
   * paths there is data to replay.
   */
  private int                 data_bytes_saved = 0;

  // a list of all of the segments of data fed to update
  private Vector              dataSegList;
  
  // boolean to indicate if failover should be attempted
  private boolean             failoverPossible = true;

  /**
   * Set once getBestInstance has reset the current table object's provider list, so a second
   * exhaustion ends the search instead of resetting again. Every external init, AAD, update,
   * doFinal, wrap and unwrap call clears it.
   */
  private boolean             tableObjectReset = false;

  /**
   * Failures collected since the last external call began, attached to the IBMJCEHybridException
   * raised on exhaustion; most successful delegate calls outside recovery empty it again.
   */
  private Vector<Exception>   ExceptionHistory = new Vector<Exception>();

  //-------------------------------------------------------------------------
  // Variables
  //-------------------------------------------------------------------------
  
  // Debug object for tracing
  static Debug debug = Debug.getInstance("ibmjcehybrid");
  //-------------------------------------------------------------------------
  // Constructors
  //-------------------------------------------------------------------------

  public HybridCipher(String algorithm, int block_size) throws NoSuchAlgorithmException {
    final String hybridClassName = "com.ibm.crypto.ibmjcehybrid.provider.HybridCipher";
    if (debug!= null) {
      debug.entry(16384L,
                  hybridClassName, "HybridCipher", algorithm, Integer.valueOf(block_size));
    }
    // The one-argument form keys the provider table by algorithm alone and leaves mode and padding
    // to setMode and setPadding.
    this.algorithm = algorithm;
    this.cipherMode = null;
    this.padding = null;
    this.blockSize = block_size;
    this.algorithmPassedSeparately = true;
    aadList = new Vector();
    // Normalizes the budget. For example, block_size -5 or -2 becomes 0 (no data caching), -1
    // keeps unlimited caching, and 4096 caches until 4096 bytes have passed.
    if (-2 >= blockSize) {
      blockSize = 0;
    }
    if (0 == blockSize) {
      blocking_active = false;
    }
    else {
      blocking_active = true;
      if (-1 == blockSize) {
        blocking_limited = false;
      }
      else {
        blocking_limited = true;
      }
      // dataSegList exists only when caching is configured, so later uses are guarded by
      // blocking_active or by blockSize being nonzero.
      dataSegList = new Vector();
      // turn_on_data_blocking reads dataSegList, so it must follow the allocation; on empty lists
      // it only sets the flags and zeroes the counter.
      turn_on_data_blocking();
    }  
    tableObjectReset = false;
    firstProvider = true;
    // The purpose of the AlgorithmTable class is to acquire and save
    // the list of provider services for an algorithm.
    AlgorithmTable algTbl = new AlgorithmTable();
    if (null == algTbl )
    {
      String rteMessage = new String("Internal error in AlgorithmTable class.");
      RuntimeException rte = new RuntimeException(rteMessage);              
      if (debug != null) {
        debug.text(16384L,
                   hybridClassName, "HybridAlgorithmParameterGenerator", rteMessage);
        debug.exception(16384L,
                        hybridClassName, "HybridAlgorithmParameterGenerator", rte);
        debug.exit(16384L,
                   hybridClassName, "HybridAlgorithmParameterGenerator");
      }
      throw new RuntimeException(rte);
    }
    if (debug!= null) {
      debug.exit(16384L,
                 hybridClassName, "HybridCipher");
    }
  }

  /**
   * Takes the full transformation, so the table is first searched under the whole cipherSpec;
   * getBestInstance falls back to algorithm alone only after that table has run out twice.
   */
  public HybridCipher(String algorithm, String mode, String paddingScheme, int block_size) throws NoSuchAlgorithmException, NoSuchPaddingException {
    final String hybridClassName = "com.ibm.crypto.ibmjcehybrid.provider.HybridCipher";
    if (debug!= null) {
      debug.entry(16384L,
                  hybridClassName, "HybridCipher", new String("algorithm:"+algorithm+
                                                                 "  mode:"+mode+
                                                                 "  paddingScheme:"+paddingScheme+
                                                                 "  blockSize: "+block_size));
    }
    this.algorithm = algorithm;
    this.cipherMode = mode;
    this.padding = paddingScheme;
    this.blockSize = block_size; 
    this.algorithmPassedSeparately = false;
    aadList = new Vector();
    if (-2 >= blockSize) {
      blockSize = 0;
    }
    // Same normalization as the other constructor: block_size 0 or -3 gives no data caching, so
    // failover is possible only until the first successful update.
    if (0 == blockSize) {
      blocking_active = false;
    }
    else {
      blocking_active = true;
      if (-1 == blockSize) {
        blocking_limited = false;
      }
      else {
        blocking_limited = true;
      }
      dataSegList = new Vector();
      turn_on_data_blocking();
    }
    tableObjectReset = false;
    // The purpose of the AlgorithmTable class is to acquire and save
    // the list of provider services for an algorithm.
    AlgorithmTable algTbl = new AlgorithmTable();
    if (null == algTbl )
    {
      String rteMessage = new String("Internal error in AlgorithmTable class.");
      RuntimeException rte = new RuntimeException(rteMessage);              
      if (debug != null) {
        debug.text(16384L,
                   hybridClassName, "HybridCipher", rteMessage);
        debug.exception(16384L,
                        hybridClassName, "HybridCipher", rte);
        debug.exit(16384L,
                   hybridClassName, "HybridCipher");
      }
      throw new RuntimeException(rte);
    }
    firstProvider = true;
    if (debug!= null) {
      debug.exit(16384L,
                 hybridClassName, "HybridCipher");
    }
  }  

  //-------------------------------------------------------------------------
  // JCA Methods
  //-------------------------------------------------------------------------

  protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
    final String hybridClassName = "com.ibm.crypto.ibmjcehybrid.provider.HybridCipher";
    if (debug!= null) {
      debug.entry(16384L,
                  hybridClassName, "engineSetMode", mode);
    }
    // Only cipherMode changes here; cipherSpec is rebuilt by the next getCipher or reInitCipher.
    // Switching to algorithm-only table keys and resetting tableObjectReset and firstProvider make
    // that next lookup start fresh.
    cipherMode = mode;
    algorithmPassedSeparately = true;
    tableObjectReset = false;
    firstProvider = true;
    if (debug!= null) {
      debug.exit(16384L,
                 hybridClassName, "engineSetMode");
    }
  }
  protected void engineSetPadding(String paddingScheme) throws NoSuchPaddingException {
    final String hybridClassName = "com.ibm.crypto.ibmjcehybrid.provider.HybridCipher";
    if (debug!= null) {
      debug.entry(16384L,
                  hybridClassName, "engineSetPadding", paddingScheme);
    }
    // Same handling as engineSetMode, applied to the padding part of cipherSpec.
    padding = paddingScheme;
    algorithmPassedSeparately = true;
    tableObjectReset = false;
    firstProvider = true;
    if (debug!= null) {
      debug.exit(16384L,
                 hybridClassName, "engineSetPadding");
    }
  }

  //-------------------------------------------------------------------------
  // JCE Methods
  //-------------------------------------------------------------------------
  protected int engineGetBlockSize() {
    int result = 0;
    final String hybridClassName = "com.ibm.crypto.ibmjcehybrid.provider.HybridCipher";
    if (debug!= null) {
      debug.entry(16384L,
                  hybridClassName, "engineGetBlocksize");
    }
    // Gets a delegate on first use. Queries do not fail over, so an exception from theCipher
    // reaches the caller directly.
    if ( null == theCipher ) {
      getCipher();
    }
    result = theCipher.getBlockSize();
    if (debug!= null) {
      debug.text(16384L,
                 hybridClassName, "engineGetBlocksize",
                 "Successful call to getBlockSize() in provider: "+
                 theProvider);
    }
    // A successful query discards failures recorded by earlier calls.
    ExceptionHistory = new Vector<Exception>();
    if (debug!= null) {
      debug.exit(16384L,
                 hybridClassName, "engineGetBlocksize", result);
    }
    return result;
  }
  protected int engineGetKeySize(Key key) throws InvalidKeyException {
    final String hybridClassName = "com.ibm.crypto.ibmjcehybrid.provider.HybridCipher";
    if (debug!= null) {
      debug.entry(16384L,
                  hybridClassName, "engineGetKeySize", "Cipher algorithm = "+algorithm);
    }
    // Returns the size in bits of the given key: the modulus of an RSA key, else the length of
    // its encoding. A HybridRACFPrivateKey has the size of its software form.
    int acceptableSize = 0;
    // The software form is used whatever theProvider is, unlike init, which picks the form through
    // unwravelKey.
    if ( key instanceof HybridRACFPrivateKey ) {
      key = ((HybridRACFPrivateKey) key).getIBMJCEPrivateKey();
    }
    if ( key instanceof java.security.interfaces.RSAKey ) {
      // Example: an RSA key with a 2048-bit modulus gives 2048.
      acceptableSize = ((java.security.interfaces.RSAKey) key).getModulus().bitLength();
    }
    else if ( null != key && null != key.getEncoded() ) {
      // Example: a key whose encoding is 16 bytes gives 16 * 8 = 128.
      acceptableSize = key.getEncoded().length * 8;
    }
    else {
      // Reached for a null key or one whose getEncoded returns null.
      String ikeMessage = new String("Cannot determine the size of key: "+key);
      InvalidKeyException ike = new InvalidKeyException(ikeMessage);
      if (debug != null) {
        debug.text(16384L,
                   hybridClassName, "engineGetKeySize", ikeMessage);
        debug.exception(16384L,
                        hybridClassName, "engineGetKeySize", ike);
        debug.exit(16384L,
                   hybridClassName,"engineGetKeySize");
      }
      throw ike;
    }
    if (debug!= null) {
      debug.exit(16384L,
                 hybridClassName, "engineGetKeySize", acceptableSize);
    }
    return acceptableSize;
  }
  protected int engineGetOutputSize(int inputLen) {
    int result = 0;
    final String hybridClassName = "com.ibm.crypto.ibmjcehybrid.provider.HybridCipher";
    if (debug!= null) {
      debug.entry(16384L,
                  hybridClassName, "engineGetOutputSize", new Integer(inputLen));
    }
    // Like engineGetBlockSize: lazy acquisition, no failover, and success clears ExceptionHistory.
    if ( null == theCipher ) {
      getCipher();
    }
    result = theCipher.getOutputSize(inputLen);
    if (debug!= null) {
      debug.text(16384L,
                 hybridClassName, "engineGetOutputSize",
                 "Successful call to getOutputSize(inputLen) in provider: "+
                 theProvider);
    }
    ExceptionHistory = new Vector<Exception>();
    if (debug!= null) {
      debug.exit(16384L,
                 hybridClassName, "engineGetOutputSize", new Integer(result));
    }
    return result;
  }
  protected byte[] engineGetIV() {
    final String hybridClassName = "com.ibm.crypto.ibmjcehybrid.provider.HybridCipher";
    if (debug!= null) {
      debug.entry(16384L,
                  hybridClassName, "engineGetIV");
    }
    if ( null == theCipher ) {
      getCipher();
    }
    // Reports the current delegate's IV, so after a failover it reflects the init repeated on the
    // new provider.
    byte [] result = theCipher.getIV();
    if (debug!= null) {
      debug.text(16384L,
                 hybridClassName, "engineGetIV",
                 "Successful call to getIV() in provider: "+
                 theProvider);
    }
    ExceptionHistory = new Vector<Exception>();
    if (debug!= null) {
      debug.exit(16384L,
                 hybridClassName, "engineGetIV", result);
    }
    return result;
  }
  protected AlgorithmParameters engineGetParameters() {
    AlgorithmParameters result = null;
    final String hybridClassName = "com.ibm.crypto.ibmjcehybrid.provider.HybridCipher";
    if (debug!= null) {
      debug.entry(16384L,
                  hybridClassName, "engineGetParameters");
    }
    if ( null == theCipher ) {
      getCipher();
    }
    // Same lazy acquisition and direct propagation of exceptions as the other queries.
    result = theCipher.getParameters();
    if (debug!= null) {
      debug.text(16384L,
                 hybridClassName, "engineGetParameters",
                 "Successful call to getParameters() in provider: "+
                 theProvider);
    }
    ExceptionHistory = new Vector<Exception>();
    if (debug!= null) {
      debug.exit(16384L,
                 hybridClassName, "engineGetParameters", result);
    }
    return result;
  }
  protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
    final String hybridClassName = "com.ibm.crypto.ibmjcehybrid.provider.HybridCipher";
    if (debug!= null) {
      debug.entry(16384L,
                  hybridClassName, "engineInit 1", new String("opmode="+opmode+
                                                                "  key="+key+
                                                                "  random="+random));
    }
    // externalCall marks a call from the JCE framework that starts new work, and inRecovery false
    // lets a success clear ExceptionHistory; replays pass the opposite values.
    boolean externalCall = true;
    boolean inRecovery   = false;
    init(opmode, key, random, externalCall, inRecovery);
    if (debug!= null) {
      debug.exit(16384L,
                 hybridClassName, "engineInit");
    }
  }
  /**
   * Initializes the delegate and records the arguments. On any failure other than
   * IBMJCEHybridException it moves on through reInitCipher, which calls back here with
   * isExternalCall false. The attempts therefore recurse until one init succeeds or provider
   * lookup throws.
   */
  private void init(int opmode, Key key, SecureRandom random, boolean isExternalCall, boolean recoveryInProgress) throws InvalidKeyException {
    final String hybridClassName = "com.ibm.crypto.ibmjcehybrid.provider.HybridCipher";
    if (debug!= null) {
      debug.entry(16384L,
                  hybridClassName, "init 1", new String("opmode="+opmode+
                                                            "  key="+key+
                                                            "  random="+random+
                                                            "  isExternalCall="+isExternalCall));
    }

    // A new init ends any earlier operation: cached data and AAD are dropped, the provider list
    // may be reset again, and failover is re-enabled.
    if ( true == isExternalCall ) {
      tableObjectReset = false;
      ExceptionHistory = new Vector<Exception>();
      if ( 0 != this.blockSize ) {
        turn_on_data_blocking();
      }
      else {
        // With blockSize 0 there is no dataSegList, so only the AAD list is emptied.
        aadList.clear();
      }
      failoverPossible = true;
    }
    // During recovery reInitCipher has set theCipher to null, so this fetches the next best
    // provider.
    if (null == theCipher) {
      this.getCipher();
    } 

    initMethod = ThreeArgInit; // flag it.

    // Because init() was called, save off the parameters in case the first cipher acquired
    // fails on AuthData+update+doFinal.  If so, the init() must be replayed on 2nd cipher.
    this.opmode = opmode;
    this.key    = key;
    this.random = random;

    try {

      // The key form depends on theProvider, which is why the unwrap follows getCipher; this.key
      // keeps the wrapper, so a replay on another provider can pick the other form.
      if ( key instanceof HybridRACFPrivateKey ) {
        if (debug != null) {
          debug.text(16384L,
                     hybridClassName, "init",
                     "HybridRACFPrivateKey found. Need to unwravel the key for use with underlying provider.");
        }
        Key unwraveledKey = unwravelKey( (HybridRACFPrivateKey) key );
        key = unwraveledKey;
      }
      theCipher.init(opmode, key, random);
      if (debug!= null) {
        debug.text(16384L,
                   hybridClassName, "init",
                   "Successful call to init(opmode,key,random) in provider: "+
                   theProvider);
      }
      // In recovery the history is kept, so the final exception lists every provider failure.
      if ( false == recoveryInProgress ) {
        ExceptionHistory = new Vector<Exception>();
      }
    }
    catch(IBMJCEHybridException ijhe) {
      // Exhaustion already carries the history; rethrowing it stops any further failover.
      throw ijhe;
    }
    catch (Exception ex) {
      if (debug!= null) {
        debug.text(16384L,
                   hybridClassName, "init", ex.getMessage());
        debug.exception(16384L,
                        hybridClassName, "init", ex);
      }
      // Every other exception, including an InvalidKeyException caused by the key itself, is
      // treated as a provider fault and triggers failover.
      ExceptionHistory.addElement(ex);
      reInitCipher();
    }
    if (debug!= null) {
      debug.exit(16384L,
                 hybridClassName, "init");
    }
  }
  protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
    final String hybridClassName = "com.ibm.crypto.ibmjcehybrid.provider.HybridCipher";
    if (debug!= null) {
      debug.entry(16384L,
                  hybridClassName, "engineInit 2", new String("opmode="+opmode+
                                                                "  key="+key+
                                                                "  params="+params+
                                                                "  random="+random));
    }
    boolean externalCall = true;
    boolean inRecovery   = false;
    init(opmode, key, params, random, externalCall, inRecovery);
    if (debug!= null) {
      debug.exit(16384L,
                 hybridClassName, "engineInit");
    }
  }
  /**
   * Same flow as the three-argument init, recorded as FourArgInitParamSpec with the spec kept in
   * paramspec.
   */
  private void init(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random, boolean isExternalCall, boolean recoveryInProgress) throws InvalidKeyException, InvalidAlgorithmParameterException {
    final String hybridClassName = "com.ibm.crypto.ibmjcehybrid.provider.HybridCipher";
    if (debug!= null) {
      debug.entry(16384L,
                  hybridClassName, "init 2", new String("opmode="+opmode+
                                                            "  key="+key+
                                                            "  params="+params+
                                                            "  random="+random+
                                                            "  isExternalCall="+isExternalCall));
    }
    if ( true == isExternalCall ) {
      tableObjectReset = false;
      ExceptionHistory = new Vector<Exception>();
      if ( 0 != this.blockSize ) {
        turn_on_data_blocking();
      }
      else {
        aadList.clear();
      }
      failoverPossible = true;
    }
    if (null == theCipher) {
      this.getCipher();
    }

    initMethod = FourArgInitParamSpec; // flag it

    // Because init() was called, save off the parameters in case the first cipher acquired
    // fails on AuthData+update+doFinal.  If so, the init() must be replayed on 2nd cipher.
    this.opmode   = opmode;
    this.key      = key;
    this.paramspec = params;
    this.random = random;
    try {
      if ( key instanceof HybridRACFPrivateKey ) {
        if (debug != null) {
          debug.text(16384L,
                     hybridClassName, "init",
                     "HybridRACFPrivateKey found. Need to unwravel the key for use with underlying provider.");
        }
        Key unwraveledKey = unwravelKey( (HybridRACFPrivateKey) key );
        key = unwraveledKey;
      }
      theCipher.init(opmode, key, params, random);
      if (debug!= null) {
        debug.text(16384L,
                   hybridClassName, "init",
                   "Successful call to init(opmode,key,paramSpec,random) in provider: "+
                   theProvider);
      }
      if ( false == recoveryInProgress ) {
        ExceptionHistory = new Vector<Exception>();
      }
    }
    catch(IBMJCEHybridException ijhe) {
      throw ijhe;
    }
    catch (Exception ex) {
      if (debug!= null) {
        debug.text(16384L,
                   hybridClassName, "init", ex.getMessage());
        debug.exception(16384L,
                        hybridClassName, "init", ex);
      }
      ExceptionHistory.addElement(ex);
      reInitCipher();
    }
    if (debug!= null) {
      debug.exit(16384L,
                 hybridClassName, "init");
    }
  }
  protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
    final String hybridClassName = "com.ibm.crypto.ibmjcehybrid.provider.HybridCipher";
    if (debug!= null) {
      debug.entry(16384L,
                  hybridClassName, "engineInit 3", new String("opmode="+opmode+
                                                                "  key="+key+
                                                                "  params="+params+
                                                                "  random="+random));
    }
    boolean externalCall = true;
    boolean inRecovery   = false;
    init(opmode, key, params, random, externalCall, inRecovery);
    if (debug!= null) {
      debug.exit(16384L,
                 hybridClassName, "engineInit");
    }
  }  
  /**
   * Same flow again, recorded as FourArgInitParam with the AlgorithmParameters kept in params.
   */
  private void init(int opmode, Key key, AlgorithmParameters params, SecureRandom random, boolean isExternalCall, boolean recoveryInProgress) throws InvalidKeyException, InvalidAlgorithmParameterException {
    final String hybridClassName = "com.ibm.crypto.ibmjcehybrid.provider.HybridCipher";
    if (debug!= null) {
      debug.entry(16384L,
                  hybridClassName, "init 3", new String("opmode="+opmode+
                                                            "  key="+key+
                                                            "  params="+params+
                                                            "  random="+random));
    }
    if ( true == isExternalCall ) {
      tableObjectReset = false;
      ExceptionHistory = new Vector<Exception>();
      if ( 0 != this.blockSize ) {
        turn_on_data_blocking();
      }
      else {
        aadList.clear();
      }
      failoverPossible = true;
    }
    if (null == theCipher) {
      this.getCipher();
    }
    initMethod = FourArgInitParam; // flag it

    // Because init() was called, save off the parameters in case the first cipher acquired
    // fails on AuthData+update+doFinal.  If so, the init() must be replayed on 2nd cipher.
    this.opmode = opmode;
    this.key    = key;
    this.params = params;
    this.random = random;
    try {
      if ( key instanceof HybridRACFPrivateKey ) {
        if (debug != null) {
          debug.text(16384L,
                     hybridClassName, "init",
                     "HybridRACFPrivateKey found. Need to unwravel the key for use with underlying provider.");
        }
        Key unwraveledKey = unwravelKey( (HybridRACFPrivateKey) key );
        key = unwraveledKey;
      }
      theCipher.init(opmode, key, params, random);
      if (debug!= null) {
        debug.text(16384L,
                   hybridClassName, "init",
                   "Successful call to init(opmode,key,params,random) in provider: "+
                   theProvider);
      }
      if ( false == recoveryInProgress ) {
        ExceptionHistory = new Vector<Exception>();
      }
    }
    catch(IBMJCEHybridException ijhe) {
      throw ijhe;
    }
    catch (Exception ex) {
      if (debug!= null) {
        debug.text(16384L,
                   hybridClassName, "init", ex.getMessage());
        debug.exception(16384L,
                        hybridClassName, "init", ex);
      }
      ExceptionHistory.addElement(ex);
      reInitCipher();
    }
    if (debug!= null) {
      debug.exit(16384L,
                 hybridClassName, "init");
    }
  }
  protected void engineUpdateAAD(byte[] src)
    throws IllegalArgumentException,
    IllegalStateException,
    UnsupportedOperationException
  {
    final String hybridClassName = "com.ibm.crypto.ibmjcehybrid.provider.HybridCipher";
    if (debug!= null) {
      debug.entry(16384L,
                  hybridClassName, "engineUpdateAAD", src);
    }
    // A null array is passed on with length 0, so nothing is cached and the delegate decides how
    // to treat it.
    int srcLen = 0;
    if ( null != src ) {
      srcLen = src.length;
    }
    boolean externalCall = true;
    boolean inRecovery   = false;
    updateAAD(src, 0, srcLen, externalCall, inRecovery);
    if (debug!= null) {
      debug.exit(16384L,
                 hybridClassName, "engineUpdateAAD");
    }
  }
  protected void engineUpdateAAD(byte[] src,
				 int inputOffset,
				 int inputLen)
    throws IllegalArgumentException,
    IllegalStateException,
    UnsupportedOperationException
  {
    final String hybridClassName = "com.ibm.crypto.ibmjcehybrid.provider.HybridCipher";
    if (debug!= null) {
      debug.entry(16384L,
                  hybridClassName, "engineUpdateAAD", new String("offset="+inputOffset+
                                                                    "  len="+inputLen));
    }
    boolean externalCall = true;
    boolean inRecovery = false;
    updateAAD(src, inputOffset, inputLen, externalCall, inRecovery);
    if (debug!= null) {
      debug.exit(16384L,
                 hybridClassName, "engineUpdateAAD");
    }
  }
 
  /**
   * Feeds AAD to the delegate and, for external calls, keeps a copy for replay. On a failure it
   * can recover from, it moves to a new provider and replays the cached data (outside recovery)
   * and then all cached AAD, including the current segment.
   */
  private void updateAAD(byte[] src,
                         int inputOffset,
                         int inputLen,
                         boolean isExternalCall,
                         boolean recoveryInProgress)
    throws IllegalArgumentException,
    IllegalStateException,
    UnsupportedOperationException
  {    
    final String hybridClassName = "com.ibm.crypto.ibmjcehybrid.provider.HybridCipher";
    if (debug!= null) {
      int srcLen = 0;       
      if ( null != src ) { 
        srcLen = src.length;
      }
      debug.entry(16384L,
                  hybridClassName, "updateAAD", new String("input length="+srcLen+ 
                                                             "  inputOffset="+inputOffset+
                                                             "  inputLen="+inputLen)+
                  " isExternalCall="+isExternalCall+
                  " recoveryInProgress="+recoveryInProgress);
    }
    if ( true == isExternalCall ) {
      tableObjectReset = false;
      ExceptionHistory = new Vector<Exception>();
      // AAD is cached whenever failover is still possible, independent of blocking_active, so even
      // with blockSize 0 the AAD given before the first update can be replayed. The copy keeps
      // later changes to the caller's array out of the replay.
      if ( true == failoverPossible &&
           inputLen>0                  ) {
          byte []aad_seg = new byte[inputLen];     
          System.arraycopy(src, inputOffset, aad_seg, 0, inputLen);
          // aadList is a Vector
          aadList.addElement(aad_seg);
      }
    }
    
    if ( null == theCipher ) {
      this.getCipher();
    }
    try {
      theCipher.updateAAD(src,inputOffset,inputLen);
      if (debug!= null) {
        debug.text(16384L,
                   hybridClassName, "updateAAD",
                   "Successful call to updateAAD(src,offset,len) in provider: "+
                   theProvider);
      }
    }
    catch(IBMJCEHybridException ijhe) {
      throw ijhe;
    }
    catch(Exception ex) {
      if (debug!= null) {
        debug.text(16384L,
                   hybridClassName, "updateAAD", ex.getMessage());
        debug.exception(16384L,
                        hybridClassName, "updateAAD", ex);
      }
      ExceptionHistory.addElement(ex);
      // Once an update has passed data that was not cached, a new provider could not rebuild the
      // state, so the failure is reported with its history.
      if ( true != failoverPossible ) {
        String ijheMsg = "Object state does not permit failover.";
        IBMJCEHybridException ijhe = new IBMJCEHybridException(ijheMsg, ExceptionHistory);
        if (debug != null) {
          debug.text(16384L,
                     hybridClassName, "updateAAD", ijheMsg);
          debug.exception(16384L,
                          hybridClassName, "updateAAD", ijhe);
          debug.exit(16384L,
                     hybridClassName, "updateAAD");
        }
        throw ijhe;        
      }
      if (debug!= null) {
        debug.text(16384L,
                   hybridClassName, "updateAAD", 
                   "Attempting failover to another provider for "+cipherSpec);
      }
      // After reInitCipher the delegate is a freshly initialized cipher on the next provider, with
      // nothing fed yet.
      reInitCipher();
      boolean externalCall = false;
      boolean inRecovery   = true;
      // Because failoverPossible is true here, a non-empty current segment was already added to
      // aadList above. The AAD replay below therefore covers it, and no separate retry follows.
      // Outside recovery, cached data segments are replayed first, then all cached AAD. During
      // recovery only the AAD is replayed here, and the recovering call replays the data after it.
      if ( false == recoveryInProgress &&
           true == this.blocking_active &&
           0 < this.data_bytes_saved      ) {
        // dataSegList is a Vector
        int data_seg_count = dataSegList.size();
       if (debug!= null) {
          debug.text(16384L,
                     hybridClassName, "update", 
                     "Beginning replay of "+data_seg_count+" data[] segments.");
        }
        byte []lastReturn = null;
        byte []seg = null;
        // Each replayed call is internal, so nothing is cached again; a failure during replay
        // triggers its own failover inside update.
        for(int idx = 0 ; idx < data_seg_count ; idx++ ) {
          seg = (byte[]) dataSegList.get( idx );
          lastReturn = this.update(seg, 0, seg.length, externalCall, inRecovery);
        }          
        if (debug != null ) {
          debug.text(16384L,
                     hybridClassName, "updateAAD", 
                     "Completed replay of "+data_seg_count+" data[] segments.");
        }
      }        
      int aad_seg_count = aadList.size();
      if (debug!= null) {
        debug.text(16384L,
                   hybridClassName, "update", 
                   "Beginning replay of "+aad_seg_count+" aad[] segments.");
      }
      byte []aadSeg = null;
      // Internal replay: segments go in their original order and are not added to aadList again.
      for( int idx = 0 ; idx < aad_seg_count ; idx++ ) {
         aadSeg = (byte []) aadList.get( idx );
         this.updateAAD( aadSeg, 0, aadSeg.length, externalCall, inRecovery);
      }
      if (debug!= null) {
        debug.text(16384L,
                   hybridClassName, "updateAAD", 
                   "Completed replay of "+aad_seg_count+" aad[] segments.");
      }
    }    
    if (debug!= null) {
      debug.exit(16384L,
                 hybridClassName, "updateAAD");
    }
  }

  protected byte[] engineUpdate(byte[] input,
				int inputOffset,
				int inputLen) {
    byte []result = null;
    final String hybridClassName = "com.ibm.crypto.ibmjcehybrid.provider.HybridCipher";
    if (debug!= null) {
      debug.entry(16384L,
                  hybridClassName, "engineUpdate", new String("inputOffset="+inputOffset+
							       "  inputLen="+inputLen));
    }
    boolean externalCall = true;
    boolean inRecovery = false;

    result = update(input, inputOffset, inputLen, externalCall, inRecovery);

    if (debug!= null) {
      debug.exit(16384L,
                 hybridClassName, "engineUpdate");
    }
    return result;
  }  

  /**
   * Feeds data to the delegate and caches a copy for external calls while caching is on. After a
   * provider failure it rebuilds the operation on a new provider, AAD first and then data. Returns
   * the delegate's output for this call, or after failover the output produced for the last
   * replayed segment.
   */
  private byte[] update(byte[] input,
                        int inputOffset,
                        int inputLen,
                        boolean isExternalCall,
                        boolean recoveryInProgress) {
    byte []result = null;
    final String hybridClassName = "com.ibm.crypto.ibmjcehybrid.provider.HybridCipher";
    if (debug!= null) {
      debug.entry(16384L,
                  hybridClassName, "update 1", new String("inputOffset="+inputOffset+
                                                                "  inputLen="+inputLen+
                                                                "  isExternalCall="+isExternalCall));
    }
    if ( true == isExternalCall ) {
      tableObjectReset = false;
      ExceptionHistory = new Vector<Exception>();
      // Example: with blockSize 1024, an external update of 600 bytes is copied and
      // data_bytes_saved becomes 600.
      if ( true == blocking_active &&
           inputLen > 0               ) {
        // dataSegList is a Vector
        byte[] data_seg = new byte[inputLen];
        System.arraycopy(input, inputOffset, data_seg, 0, inputLen);       
        dataSegList.addElement(data_seg);
        data_bytes_saved += inputLen;               
      }
    }
    if (null == theCipher) {
      this.getCipher();
    }
    try {
      
      // call the underlying cipher's update() 
      result = theCipher.update(input, inputOffset, inputLen);

      // build the debug message before checking whether it should be printed
      if (debug!= null) {
        String msg = null;
        if ( true == blocking_active ) {
          if ( true == blocking_limited ) {
            msg = new String("Successful call to update(input,inputOffset,inputLen) in provider: "+
                             theProvider + "\n\tBlocking is active.  Data caching is limited." +
                             "  blocksize = "+blockSize +
                             ".  Bytes passed since last reset = "+data_bytes_saved);
          }
          else {
            msg = new String("Successful call to update(input,inputOffset,inputLen) in provider: "+
                             theProvider + "\n\tBlocking is active.  Data caching is not limited." +
                             "  blocksize = "+blockSize+
                             ".  Bytes passed since last reset = "+data_bytes_saved);
          }
        }
        else {
          msg = new String("Successful call to update(input,inputOffset,inputLen) in provider: "+
                           theProvider + "\n\tBlocking is not active.");
        }
        debug.text(16384L,
                   hybridClassName, "update", msg);
      }
      if ( false == recoveryInProgress ) {
        ExceptionHistory = new Vector<Exception>();
      }
      if ( true == blocking_active ) {      
        // check if we need to turn off data caching
        if ( true == blocking_limited && 
             blockSize <= data_bytes_saved &&
             true == isExternalCall           ) {
          // Continuing the example, a second update of 500 bytes brings data_bytes_saved to 1100,
          // which reaches 1024, so both caches are emptied. Later failures in this operation then
          // throw instead of failing over. Internal replays never trigger this, because
          // isExternalCall is false.
          turn_off_data_blocking();
          // Data caching turned off... there is no info left to allow a
          // viable restart, so failover is no longer possible.
          failoverPossible = false;
        }
      }
      else {
        // Without caching, the data just passed cannot be replayed, so the first successful update
        // disables failover.
        failoverPossible = false;
      }
    } 
    catch(IBMJCEHybridException ijhe) {
      throw ijhe;
    }
    catch(Exception ex) {
      if (debug!= null) {
        debug.text(16384L,
                   hybridClassName, "update", ex.getMessage());
        debug.exception(16384L,
                        hybridClassName, "update", ex);
      }
      // Some failures are left to the JCE framework rather than failed over.
      if ( shouldFrameworkHandle(ex) ) {
        // These exceptions reach the caller unchanged and are not added to the history.
        throw ex;
      }
      // Recorded only once it is clear that this failure will be failed over or reported.
      ExceptionHistory.addElement(ex);
      if ( true == failoverPossible ) {
        if (debug!= null) {
          debug.text(16384L,
                     hybridClassName, "update", 
                     "Attempting failover to another provider for "+cipherSpec);
        }
        reInitCipher();
          
        // aad data needs to be replayed before the data is.
        boolean externalCall = false;
        boolean inRecovery   = true;   
        int aad_seg_count = aadList.size();
        if (debug!= null) {
          debug.text(16384L,
                     hybridClassName, "update", 
                     "Beginning replay of "+aad_seg_count+" aad[] segments.");
        }
        byte []aadSeg = null;
        for( int idx = 0 ; idx < aad_seg_count ; idx++ ) {
           aadSeg = (byte []) aadList.get( idx );
           this.updateAAD( aadSeg, 0, aadSeg.length, externalCall, inRecovery);
        }
        if (debug!= null) {
          debug.text(16384L,
                     hybridClassName, "update", 
                     "Completed replay of "+aad_seg_count+" aad[] segments.");
        }
        // When caching is on and this external call had input, its segment is already the last
        // entry of dataSegList, so the replay covers it and the current input is not fed a second
        // time.
        if ( true == blocking_active &&
             0 < data_bytes_saved       ) {
          // dataSegList is a Vector
          int data_seg_count = dataSegList.size();
          if ( debug!= null ) {
            debug.text(16384L,
                       hybridClassName, "update", 
                       "Beginning replay of "+data_seg_count+" data[] segments.");
          }
          // lastReturn ends up holding the output of the final replayed segment, which becomes
          // this call's result.
          byte []lastReturn = null;
          byte []seg = null;
          for(int idx = 0 ; idx < data_seg_count ; idx++ ) {
            seg = (byte[]) dataSegList.get( idx );
            lastReturn = this.update(seg, 0, seg.length, externalCall, inRecovery);
         }
          if (debug!= null) {
            debug.text(16384L,
                       hybridClassName, "update", 
                       "Completed replay of "+data_seg_count+" data[] segments.");
          }
          return lastReturn;
        }
        // done with replay loops, and there was no buffered true data to replay.
        // call update with this new segment once again.
        return this.update(input, inputOffset, inputLen, externalCall, inRecovery);        
      }
      // Reached when failover was disabled by an uncached update or by reaching the caching limit.
      String ijheMsg = "Object state does not permit failover.";
      IBMJCEHybridException ijhe = new IBMJCEHybridException(ijheMsg, ExceptionHistory);
      if (debug != null) {
        debug.text(16384L,
                   hybridClassName, "update", ijheMsg);
        debug.exception(16384L,
                        hybridClassName, "update", ijhe);
        debug.exit(16384L,
                   hybridClassName, "update");
      }
      throw ijhe;            
    }
    
    if (debug!= null) {
      debug.exit(16384L,
                 hybridClassName, "update");
    }
    return result;
  }
  
  protected int engineUpdate(byte[] input,
			     int inputOffset,
			     int inputLen,
			     byte[] output,
			     int outputOffset)
    throws ShortBufferException {
    int result = 0;
    final String hybridClassName = "com.ibm.crypto.ibmjcehybrid.provider.HybridCipher";
    if (debug!= null) {
      int inLen = 0;
      if ( null != input ) {
        inLen = input.length;
      }
      int outLen = 0;
      if ( null != output ) {
        outLen = output.length;
      }
      debug.entry(16384L,
                  hybridClassName, "engineUpdate", new String("input length="+inLen+
							       "  inputOffset="+inputOffset+
							       "  inputLen="+inputLen+
							       "  output length="+outLen+
							       "  outputOffset="+outputOffset));
    }
    boolean externalCall = true;
    boolean inRecovery   = false;

    result = update(input, inputOffset, inputLen, output, outputOffset, externalCall, inRecovery);

    if (debug!= null) {
      debug.exit(16384L,
                 hybridClassName, "engineUpdate", result);
    } 
    return result;
  }
  
    /**
     * Output-array variant of update with the same caching and failover rules; the result is the
     * number of bytes written into output.
     */
    private int update( byte[] input, int inputOffset, int inputLen, 
			byte[] output, int outputOffset,
			boolean isExternalCall, boolean recoveryInProgress )
    throws ShortBufferException {
    int result = 0;
    final String hybridClassName = "com.ibm.crypto.ibmjcehybrid.provider.HybridCipher";
    if (debug!= null) {
      int inLen = 0;
      if ( null != input ) {
        inLen = input.length;
      }

      int outLen = 0;
      if ( null != output ) {
        outLen = output.length;
      }
      debug.entry(16384L,
                  hybridClassName, "update 2", new String("input length="+inLen+
							       "  inputOffset="+inputOffset+
              "  inputLen="+inputLen+
              "  output length="+outLen+
              "  outputOffset="+outputOffset+
              "  isExternalCall="+isExternalCall));
    }
    if ( true == isExternalCall ) {
      tableObjectReset = false;
      ExceptionHistory = new Vector<Exception>();

      if ( true == blocking_active &&
           inputLen > 0               ) {
        // dataSegList is a Vector
        byte[] data_seg = new byte[inputLen];
        System.arraycopy(input, inputOffset, data_seg, 0, inputLen);       
        dataSegList.addElement(data_seg);
        data_bytes_saved += inputLen;               
      }
    }

    if (null == theCipher) {
      this.getCipher();
    }
    try {
      result = theCipher.update(input, inputOffset, inputLen, output, outputOffset);
      // build the debug message before checking whether it should be printed
      if (debug!= null) {
        String msg = null;
        if ( true == blocking_active ) {
          if ( true == blocking_limited ) {
            msg = new String("Successful call to update(input,inputOffset,inputLen,output,outputOffset) in provider: "+
                             theProvider + "\n\tBlocking is active.  Data caching is limited." +
                             "  blocksize = "+blockSize +
                             ".  Bytes passed since last reset = "+data_bytes_saved);
          }
          else {
            msg = new String("Successful call to update(input,inputOffset,inputLen,output,outputOffset) in provider: "+
                             theProvider + "\n\tBlocking is active.  Data caching is not limited." +
                             "  blocksize = "+blockSize+
                             ".  Bytes passed since last reset = "+data_bytes_saved);
          }
        }
        else {
          msg = new String("Successful call to update(input,inputOffset,inputLen,output,outputOffset) in provider: "+
                           theProvider + "\n\tBlocking is not active.");
        }
        debug.text(16384L,
                   hybridClassName, "update", msg);
      }
      if ( false == recoveryInProgress ) {
        ExceptionHistory = new Vector<Exception>();
      }
      
      if ( true == blocking_active ) {      
        // check if we need to turn off data caching
        if ( true == blocking_limited && 
             blockSize <= data_bytes_saved &&
             true == isExternalCall           ) {
          turn_off_data_blocking();
          // Data caching turned off... there is no info left to allow a
          // viable restart, so failover is no longer possible.
          failoverPossible = false;
        }
      }
      else {
        failoverPossible = false;
      }

      if (debug!= null) {
        debug.exit(16384L,
                   hybridClassName, "update", new Integer(result));
      }
      return result;
    }
    catch(IBMJCEHybridException ijhe) {
      throw ijhe;
    }
    catch(Exception ex) {
      if (debug!= null) {
        debug.text(16384L,
                   hybridClassName, "update", ex.getMessage());
        debug.exception(16384L,
                        hybridClassName, "update", ex);
      }
      // Some failures are left to the JCE framework rather than failed over.
      if ( shouldFrameworkHandle(ex) ) {
        // The caller repeats the call with a larger buffer, which caches its input again.
        if ( ex instanceof ShortBufferException && true == isExternalCall &&
             true == blocking_active && inputLen > 0 ) {
          // Undoes this call's caching by removing the segment just appended and subtracting its
          // length. For example, a failed 64-byte call drops data_bytes_saved from 640 back to
          // 576.
          dataSegList.removeElementAt( dataSegList.size() - 1 );
          data_bytes_saved -= inputLen;
        }
        throw ex;
      } 
      ExceptionHistory.addElement(ex);
      if ( true == failoverPossible ) {
        if (debug!= null) {
          debug.text(16384L,
                     hybridClassName, "update", 
                     "Attempting failover to another provider for "+cipherSpec);
        }
        reInitCipher();
        
        // aad data needs to be replayed before the data is.
        boolean externalCall = false;
        boolean inRecovery   = true;   
        int aad_seg_count = aadList.size();
        if (debug!= null) {
          debug.text(16384L,
                     hybridClassName, "update", 
                     "Beginning replay of "+aad_seg_count+" aad[] segments.");
        }
        byte []aadSeg = null;
        for( int idx = 0 ; idx < aad_seg_count ; idx++ ) {
           aadSeg = (byte []) aadList.get( idx );
           this.updateAAD( aadSeg, 0, aadSeg.length, externalCall, inRecovery);
        }
        if (debug!= null) {
          debug.text(16384L,
                     hybridClassName, "update", 
                     "Completed replay of "+aad_seg_count+" aad[] segments.");
        }
        if ( true == blocking_active &&
             0 < data_bytes_saved       ) {
          // dataSegList is a Vector
          int data_seg_count = dataSegList.size();
          if ( debug!= null ) {
            debug.text(16384L,
                       hybridClassName, "update", 
                       "Beginning replay of "+data_seg_count+" data[] segments.");
          }
          int lastReturn = 0;
          byte []seg = null;
          // Example with three cached segments: segments 0 and 1 go through the byte-array update,
          // whose returned arrays are not kept. data_bytes_saved above 0 guarantees at least one
          // segment, so index data_seg_count - 1 is valid.
          for(int idx = 0 ; idx < ( data_seg_count - 1 ) ; idx++ ) {
            seg = (byte[]) dataSegList.get( idx );
            this.update(seg, 0, seg.length, externalCall, inRecovery);
          }
          seg = (byte[]) dataSegList.get( data_seg_count - 1 );
          // Only the last segment is written at output and outputOffset, and its count is
          // returned.
          lastReturn = this.update(seg, 0, seg.length, output, outputOffset, externalCall, inRecovery);
          if (debug!= null) {
            debug.text(16384L,
                       hybridClassName, "update", 
                       "Completed replay of "+data_seg_count+" data[] segments.");
          }
          return lastReturn;
        }
        // done with replay loops, and there was no buffered true data to replay.
        // call update with this new segment once again.
        return this.update(input, inputOffset, inputLen, output, outputOffset, externalCall, inRecovery);
      }
      String ijheMsg = "Object state does not permit failover.";
      IBMJCEHybridException ijhe = new IBMJCEHybridException(ijheMsg, ExceptionHistory);
      if (debug != null) {
        debug.text(16384L,
                   hybridClassName, "update", ijheMsg);
        debug.exception(16384L,
                        hybridClassName, "update", ijhe);
        debug.exit(16384L,
                   hybridClassName, "update");
      }
      throw ijhe;            
    }
  }
  
  protected byte[] engineDoFinal(byte[] input,
				 int inputOffset,
				 int inputLen) throws IllegalBlockSizeException, BadPaddingException {

    byte []result = null;
    final String hybridClassName = "com.ibm.crypto.ibmjcehybrid.provider.HybridCipher";
    if (debug!= null) {
      debug.entry(16384L,
                  hybridClassName, "engineDoFinal", new String("inputOffset="+inputOffset+
								    "  inputLen="+inputLen));
    }
    boolean externalCall = true;
    boolean inRecovery = false;
    result = doFinal(input, inputOffset, inputLen, externalCall, inRecovery);
    if (debug!= null) {
      debug.exit(16384L,
                 hybridClassName, "engineDoFinal", result);
    }
    return result;
  }
  
   /**
    * Finishes the operation on the delegate. Success re-arms failover and empties the caches. A
    * failure that can be failed over rebuilds the operation on a new provider: it replays AAD,
    * then all but the last data segment with update, and the last one with doFinal.
    */
   private byte[] doFinal(byte[] input,
			  int inputOffset, 
			  int inputLen,
			  boolean isExternalCall,
			  boolean recoveryInProgress) throws IllegalBlockSizeException, BadPaddingException {

    byte []result = null;
    final String hybridClassName = "com.ibm.crypto.ibmjcehybrid.provider.HybridCipher";
    if (debug!= null) {
      int inLen = 0;
      if ( null != input ) {
        inLen = input.length;
      }
      debug.entry(16384L,
                  hybridClassName, "doFinal 1", new String("input length="+inLen+
							      "  inputOffset="+inputOffset+
							      "  inputLen="+inputLen+
                                                              "  isExternalCall="+isExternalCall));
    }
    if ( true == isExternalCall ) {
      tableObjectReset = false;
      ExceptionHistory = new Vector<Exception>();

      // The final input is cached like an update's, so a replay can end with it.
      if ( true == blocking_active &&
           inputLen > 0               ) {
        // dataSegList is a Vector
        byte[] data_seg = new byte[inputLen];
        System.arraycopy(input, inputOffset, data_seg, 0, inputLen);       
        dataSegList.addElement(data_seg);
        data_bytes_saved += inputLen;               
      }
    }

    if (null == theCipher) {
      this.getCipher();
    }
    try {
      // With offset and length both 0, the no-argument doFinal is used, so input may be null; any
      // other values go through the three-argument form.
      if (0==inputOffset && 0==inputLen) {
        if (debug != null) {
          debug.text(16384L,
                     hybridClassName, "doFinal", 
                     "Calling theCipher.doFinal() with no arguments");
        }
        result = theCipher.doFinal();	
      } 
      else {
        if (debug != null) {
          debug.text(16384L,
                     hybridClassName, "doFinal", 
                     "Calling theCipher.doFinal(input,inputOffset,inputLen)");
        }
        result = theCipher.doFinal(input,inputOffset,inputLen);
      }
      if (debug!= null) {
        debug.text(16384L,
                   hybridClassName, "doFinal",
                   "Successful call to doFinal(input,inputOffset,inputLen) in provider: "+
                   theProvider);
      }
      if ( false == recoveryInProgress ) {
        ExceptionHistory = new Vector<Exception>();
      }
      // A completed doFinal ends the operation. Failover is re-enabled and the cached AAD is
      // emptied, together with the cached data when caching is configured, so the next operation
      // on the same init starts with nothing to replay.
      failoverPossible = true;
      if ( 0 != blockSize ) {
        turn_on_data_blocking();
      }
      else {
        aadList.clear();
      }
      if (debug!= null) {
        debug.exit(16384L,
                   hybridClassName, "doFinal", result);
      }
      return result;
    }
    catch(IBMJCEHybridException ijhe) {
      throw ijhe;
    }
    catch(Exception ex) {
      if (debug!= null) {
        debug.text(16384L,
                   hybridClassName, "doFinal", ex.getMessage());
        debug.exception(16384L,
                        hybridClassName, "doFinal", ex);
      }
      // Some failures are left to the JCE framework rather than failed over.
      if ( shouldFrameworkHandle(ex) ) {
        throw ex;
      } 
      ExceptionHistory.addElement(ex);     
      if ( true == failoverPossible ) {
        if (debug!= null) {
          debug.text(16384L,
                     hybridClassName, "doFinal", 
                     "Attempting failover to another provider for "+cipherSpec);
        }
        reInitCipher();
        
        // aad data needs to be replayed before the data is.
        boolean externalCall = false;
        boolean inRecovery   = true;   
        int aad_seg_count = aadList.size();
        if (debug!= null) {
          debug.text(16384L,
                     hybridClassName, "doFinal", 
                     "Beginning replay of "+aad_seg_count+" aad[] segments.");
        }
        byte []aadSeg = null;
        for( int idx = 0 ; idx < aad_seg_count ; idx++ ) {
           aadSeg = (byte []) aadList.get( idx );
           this.updateAAD( aadSeg, 0, aadSeg.length, externalCall, inRecovery);
        }
        if (debug!= null) {
          debug.text(16384L,
                     hybridClassName, "doFinal", 
                     "Completed replay of "+aad_seg_count+" aad[] segments.");
        }
        if ( true == blocking_active &&
             0 < data_bytes_saved       ) {
          byte []lastReturn = null;
          byte []seg = null;
          // dataSegList is a Vector
          int data_seg_count = dataSegList.size();
          // One cached segment is finished directly with doFinal. With more, for example three,
          // segments 0 and 1 go through update and segment 2 through doFinal, whose array is the
          // result.
          if ( 1 == data_seg_count ) {
            if (debug!= null) {
              debug.text(16384L,
                         hybridClassName, "doFinal", 
                         "Beginning replay of "+data_seg_count+" data[] segments.");
            }
            seg = (byte []) dataSegList.get( 0 );
            // The replayed doFinal completes through the normal success path, which empties the
            // caches and re-enables failover.
            lastReturn = this.doFinal(seg, 0, seg.length, externalCall, inRecovery);
            if (debug!= null) {
              debug.text(16384L,
                         hybridClassName, "doFinal", 
                         "Completed replay of "+data_seg_count+" data[] segments.");
            }
          }
          else {         
            if (debug!= null) {
              debug.text(16384L,
                         hybridClassName, "doFinal", 
                         "Beginning replay of "+data_seg_count+" data[] segments.");
            }
            for(int idx = 0 ; idx < ( data_seg_count - 1 ) ; idx++ ) {
              seg = (byte[]) dataSegList.get( idx );
              this.update(seg, 0, seg.length, externalCall, inRecovery);
            }
            seg = (byte[]) dataSegList.get( data_seg_count - 1 );
            lastReturn = this.doFinal(seg, 0, seg.length, externalCall, inRecovery);
            if (debug!= null) {
              debug.text(16384L,
                         hybridClassName, "doFinal", 
                         "Completed replay of "+data_seg_count+" data[] segments.");
            }
          }
          return lastReturn;
        }
        // done with replay loops, and there was no buffered true data to replay.
        // call doFinal with this new segment once again.
        return this.doFinal(input, inputOffset, inputLen, externalCall, inRecovery);
      }
      String ijheMsg = "Object state does not permit failover.";
      IBMJCEHybridException ijhe = new IBMJCEHybridException(ijheMsg, ExceptionHistory);
      if (debug != null) {
        debug.text(16384L,
                   hybridClassName, "doFinal", ijheMsg);
        debug.exception(16384L,
                        hybridClassName, "doFinal", ijhe);
        debug.exit(16384L,
                   hybridClassName, "doFinal");
      }
      throw ijhe;            
    }
  }

  protected int engineDoFinal(byte[] input,
			      int inputOffset,
			      int inputLen,
			      byte[] output,
			      int outputOffset)
    throws IllegalBlockSizeException, ShortBufferException, BadPaddingException {
    int result = 0;
    final String hybridClassName = "com.ibm.crypto.ibmjcehybrid.provider.HybridCipher";
    if (debug!= null) {
      int inLen = 0;
      if ( null != input ) {
        inLen = input.length;
      }
      int outLen = 0;
      if ( null != output ) {
        outLen = output.length;
      }
      debug.entry(16384L,
                  hybridClassName, "engineDoFinal", new String("input length="+inLen+
							        "  inputOffset="+inputOffset+
							        "  inputLen="+inputLen+
							        "  output length="+outLen+
							        "  outputOffset="+outputOffset));
    }
    boolean externalCall = true;
    boolean inRecovery = false;
    result = doFinal(input, inputOffset, inputLen, output, outputOffset, externalCall, inRecovery);
    if (debug!= null) {
      debug.exit(16384L,
                 hybridClassName, "engineDoFinal", new Integer(result));
    }
    return result;
  }
  
  /**
   * Output-array variant of doFinal; besides the shared replay scheme, it also handles the case
   * where reInitCipher itself runs out of providers.
   */
  private int doFinal(byte[] input,
		      int inputOffset,
		      int inputLen,
		      byte[] output,
		      int outputOffset, 
                      boolean isExternalCall,
                      boolean recoveryInProgress) throws IllegalBlockSizeException, ShortBufferException, BadPaddingException {
    int result = 0;
    final String hybridClassName = "com.ibm.crypto.ibmjcehybrid.provider.HybridCipher";
    if (debug!= null) {
      int inLen = 0;
      if ( null != input ) {
        inLen = input.length;
      }
      int outLen = 0;
      if ( null != output ) {
        outLen = output.length;
      }
      debug.entry(16384L,
                  hybridClassName, "doFinal 3", new String("input length="+inLen+
							   "  inputOffset="+inputOffset+
              "  inputLen="+inputLen+
              "  output length="+outLen+
              "  outputOffset="+outputOffset+
              "  isExternalCall="+isExternalCall));
    }
    if ( true == isExternalCall ) {
      tableObjectReset = false;
      ExceptionHistory = new Vector<Exception>();
      if ( true == blocking_active &&
           inputLen > 0               ) {
      // dataSegList is a Vector
      byte[] data_seg = new byte[inputLen];

      System.arraycopy(input, inputOffset, data_seg, 0, inputLen);       

      dataSegList.addElement(data_seg);
      data_bytes_saved += inputLen;               
      }
    }
    
  
    if (null == theCipher) {
      this.getCipher();
    }
    try {
      // With no input, the output-only doFinal writes whatever the delegate still holds at
      // outputOffset.
      if (0 == inputOffset && 0 == inputLen) {
        if (debug != null) {
          debug.text(16384L,
                     hybridClassName, "doFinal", 
                     "Calling theCipher.doFinal(output,outputOffset)");
        }
        result = theCipher.doFinal(output,outputOffset);
      } 
      else {
        if (debug != null) {
          debug.text(16384L,
                     hybridClassName, "doFinal", 
                     "Calling theCipher.doFinal(input,inputOffset,inputLen,output,outputOffset)");
        }
        result = theCipher.doFinal(input,inputOffset,inputLen,output,outputOffset);
      }
      if (debug!= null) {
        debug.text(16384L,
                   hybridClassName, "doFinal",
                   "Successful call to doFinal(input,inputOffset,inputLen,output,outputOffset) in provider: "+
                   theProvider);
      }
      if ( false == recoveryInProgress ) {
        ExceptionHistory = new Vector<Exception>();
      }
      failoverPossible = true;
      if ( 0 != blockSize ) {
        turn_on_data_blocking();
      }
      else {
        aadList.clear();
      }
      if (debug!= null) {
        debug.exit(16384L,
                   hybridClassName, "doFinal", new Integer(result));
      }
      return result;
    }
 
    catch(IBMJCEHybridException ijhe) {
      throw ijhe;
    }
    catch(Exception ex) {
      if (debug!= null) {
        debug.text(16384L,
                   hybridClassName, "doFinal", ex.getMessage());
        debug.exception(16384L,
                        hybridClassName, "doFinal", ex);
      }
      // Some failures are left to the JCE framework rather than failed over.
      if ( shouldFrameworkHandle(ex) ) {
        // The caller repeats the call with a larger buffer, which caches its input again.
        if ( ex instanceof ShortBufferException && true == isExternalCall &&
             true == blocking_active && inputLen > 0 ) {
          // Same rollback of this call's cached segment as in the output-array update.
          dataSegList.removeElementAt( dataSegList.size() - 1 );
          data_bytes_saved -= inputLen;
        }
        throw ex;
      }
      ExceptionHistory.addElement(ex);
      if ( true == failoverPossible ) {
        // Holds the exhaustion raised by reInitCipher when a later init with the saved arguments
        // succeeds; it is thrown after the AAD replay below.
        IBMJCEHybridException frameWorksIJHE = null;
        if (debug!= null) {
          debug.text(16384L,
                     hybridClassName, "doFinal", 
                     "Attempting failover to another provider for "+cipherSpec);
        }
        try {
          reInitCipher();
        } 
        catch(IBMJCEHybridException ijhe) {
          try
          {
            // If this init fails, then continue up the throw 
            // chain with this current exception
            if (debug!= null) {
              debug.text(16384L,
                       hybridClassName, "doFinal", 
                       "calling engineInit because reInitCipher failed - initMethod="+initMethod);
            }
            // Repeats the recorded init once more. The ThreeArgInit and FourArgInitParam cases go
            // through engineInit, the external path, which clears tableObjectReset so the provider
            // list can be reset again, and also empties the cached data and AAD. The
            // FourArgInitParamSpec case uses the internal init, which keeps them.
            switch (initMethod)
            {
              case ThreeArgInit:
                this.engineInit(this.opmode,
                                this.key,
                                this.random);
                break;
              case FourArgInitParam:
                this.engineInit(this.opmode,
                                this.key,
                                this.params,
                                this.random);
                break;
              case FourArgInitParamSpec:
                // internal call: 6th arg indicates recovery is in progress
                this.init(this.opmode,
                          this.key,
                          this.paramspec,
                          this.random,
                          false,
                          true);
                break;
              default:
            }
          } // end of engineInit exception handler
          catch (Exception ex2)
          {
            // Package up the most recent exception
            Vector<Exception> oldVector = ijhe.getEmbeddedExceptionVector();
            // If this last init also fails, its exception is appended to a copy of the exhaustion
            // history and reported as a failure during recovery.
            Vector<Exception> newVector = new Vector<Exception>();
            Exception tempEx = null;
  
            // Copy the items in the embedded vector in to a new vector.
            for (int i=0; i<oldVector.size(); i++)
            {
              tempEx = oldVector.get(i);
              newVector.addElement(tempEx);
            }
  
            // Add the last exception to the vector
            newVector.addElement(ex2);
  
            // Create the final IBMJCEHybridException
            String ijheMsg =
              "Failover exhausted, all registered providers attempted and failed during recovery.";
            IBMJCEHybridException ijhe2 =
              new IBMJCEHybridException(ijheMsg, newVector);
              
            // Throw the final exception.
            throw ijhe2;
          } // end of engineInit exception handler
          // The init succeeded but the operation itself is not finished, so the original
          // exhaustion is kept to be thrown below.
          frameWorksIJHE = ijhe;
        } // end of reInitCipher exception handler
          
        // aad data needs to be replayed before the data is.
        boolean externalCall = false;
        boolean inRecovery   = true;    
        int aad_seg_count = aadList.size();
        if (debug!= null) {
          debug.text(16384L,
                     hybridClassName, "doFinal", 
                     "Beginning replay of "+aad_seg_count+" aad[] segments.");
        }
        byte []aadSeg = null;
        for( int idx = 0 ; idx < aad_seg_count ; idx++ ) {
           aadSeg = (byte []) aadList.get( idx );
           this.updateAAD( aadSeg, 0, aadSeg.length, externalCall, inRecovery);
        }
        if (debug!= null) {
          debug.text(16384L,
                     hybridClassName, "doFinal", 
                     "Completed replay of "+aad_seg_count+" aad[] segments.");
        }
        // With frameWorksIJHE set, the delegate has been initialized and given whatever AAD
        // remained in aadList, but no data is replayed; the caller receives the exhaustion
        // exception.
        if ( null != frameWorksIJHE ) {
          if (debug!= null) {
            debug.text(16384L,
                       hybridClassName, "doFinal", 
                       frameWorksIJHE.getMessage());
            debug.exception(16384L,
                            hybridClassName, "doFinal", frameWorksIJHE);
            debug.exit(16384L,
                       hybridClassName, "doFinal");
          }
          throw frameWorksIJHE;
        }

        // Same replay as the byte-array doFinal, except that the final doFinal writes into output
        // at outputOffset and its byte count is returned.
        if ( true == blocking_active &&
             0 < data_bytes_saved       ) {
          int lastReturn = 0;
          byte []seg = null;
          // dataSegList is a Vector
          int data_seg_count = dataSegList.size();
          if ( 1 == data_seg_count ) {
            if (debug!= null) {
              debug.text(16384L,
                         hybridClassName, "doFinal", 
                         "Beginning replay of "+data_seg_count+" data[] segments.");
            }
            seg = (byte []) dataSegList.get( 0 );
            lastReturn = this.doFinal(seg, 0, seg.length, output, outputOffset, externalCall, inRecovery);
            if (debug!= null) {
              debug.text(16384L,
                         hybridClassName, "doFinal", 
                         "Completed replay of "+data_seg_count+" data[] segments.");
            }
          }
          else {        
            if (debug!= null) {
              debug.text(16384L,
                         hybridClassName, "doFinal", 
                         "Beginning replay of "+data_seg_count+" data[] segments.");
            }
            for(int idx = 0 ; idx < ( data_seg_count - 1 ) ; idx++ ) {
              seg = (byte []) dataSegList.get( idx );
              this.update(seg, 0, seg.length, externalCall, inRecovery);
            }
            seg = (byte []) dataSegList.get( data_seg_count - 1 );
            lastReturn = this.doFinal(seg, 0, seg.length, output, outputOffset, externalCall, inRecovery);
            if (debug!= null) {
              debug.text(16384L,
                     hybridClassName, "doFinal", 
                     "Completed replay of "+data_seg_count+" data[] segments.");
            }
          }
          return lastReturn;
        }
        // done with replay loops, and there was no buffered true data to replay.
        // call doFinal with this new segment once again.
        return this.doFinal(input, inputOffset, inputLen, output, outputOffset, externalCall, inRecovery);
      }
      String ijheMsg = "Object state does not permit failover.";
      IBMJCEHybridException ijhe = new IBMJCEHybridException(ijheMsg, ExceptionHistory);
      if (debug != null) {
        debug.text(16384L,
                   hybridClassName, "doFinal", ijheMsg);
        debug.exception(16384L,
                        hybridClassName, "doFinal", ijhe);
        debug.exit(16384L,
                   hybridClassName, "doFinal");
      }
      throw ijhe;            
    }
  }
  
  protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {
    byte []result = null;
    final String hybridClassName = "com.ibm.crypto.ibmjcehybrid.provider.HybridCipher";
    if (debug!= null) {
      debug.entry(16384L,
                  hybridClassName, "engineWrap");
    }
    boolean externalCall = true;
    boolean inRecovery = false;
    result = wrap(key, externalCall, inRecovery);
    if (debug!= null) {
      debug.exit(16384L,
                 hybridClassName, "engineWrap", result );
    }
    return result;
  }

  /**
   * Wraps a key on the delegate. Nothing is cached, so on any other failure it fails over and
   * retries the same key on the new provider, recursing until a provider succeeds or reInitCipher
   * throws.
   */
  private byte[] wrap(Key key, boolean isExternalCall, boolean recoveryInProgress)
  throws IllegalBlockSizeException, InvalidKeyException 
  {
    byte []result = null;
    final String hybridClassName = "com.ibm.crypto.ibmjcehybrid.provider.HybridCipher";
    if (debug!= null) {
      debug.entry(16384L,
                  hybridClassName, "wrap", key, Boolean.valueOf(isExternalCall));
    }
    // wrap leaves the data and AAD caches and failoverPossible untouched.
    if ( true == isExternalCall ) {
      tableObjectReset = false;
      ExceptionHistory = new Vector<Exception>();
    }
    if (null == theCipher) {
      this.getCipher();
    }
    try {
      result = theCipher.wrap(key);
      if (debug!= null) {
        debug.text(16384L,
                   hybridClassName, "wrap", 
                   "Successful call to wrap(key) in provider: "+theProvider);
      }
      if ( false == recoveryInProgress ) {
        ExceptionHistory = new Vector<Exception>();
      }
    }
    catch(IBMJCEHybridException ijhe) {
      throw ijhe;
    }
    catch(Exception ex) {
      if (debug!= null) {
        debug.text(16384L,
                   hybridClassName, "wrap", ex.getMessage());
        debug.exception(16384L,
                        hybridClassName, "sign", ex);
      }
      ExceptionHistory.addElement(ex);
      reInitCipher();
      boolean externalCall = false;
      boolean inRecovery   = true;   
      return wrap(key, externalCall, inRecovery);
    }
    if (debug!= null) {
      debug.exit(16384L,
                 hybridClassName, "wrap", result );
    }
    return result;
  }
    
  protected Key engineUnwrap(byte[] wrappedKey,
			     String wrappedKeyAlgorithm,
			     int wrappedKeyType)
    throws InvalidKeyException, NoSuchAlgorithmException {
    Key result = null;
    final String hybridClassName = "com.ibm.crypto.ibmjcehybrid.provider.HybridCipher";
    if (debug!= null) {
      debug.entry(16384L,
                  hybridClassName, "engineUnwrap", new String("wrappedKey="+wrappedKey+
							       "  wrappedKeyAlgorithm="+wrappedKeyAlgorithm+
							       "  wrappedKeyType="+wrappedKeyType));
    }
    boolean externalCall = true;
    boolean inRecovery = false;
    result = unwrap(wrappedKey, wrappedKeyAlgorithm, wrappedKeyType, externalCall, inRecovery);
    if (debug!= null) {
      debug.exit(16384L,
                 hybridClassName, "engineUnwrap", result );
    }
    return result;
  }

  /**
   * Same retry scheme as wrap: each failure invalidates the current provider, repeats the recorded
   * init and retries with the same arguments.
   */
  private Key unwrap(byte[] wrappedKey,
		     String wrappedKeyAlgorithm,
		     int wrappedKeyType, 
                     boolean isExternalCall,
                     boolean recoveryInProgress)
    throws InvalidKeyException, NoSuchAlgorithmException {
    Key result = null;
    final String hybridClassName = "com.ibm.crypto.ibmjcehybrid.provider.HybridCipher";
    if (debug!= null) {
      debug.entry(16384L,
                  hybridClassName, "unwrap", new String("wrappedKey="+wrappedKey+
							       "  wrappedKeyAlgorithm="+wrappedKeyAlgorithm+
							       "  wrappedKeyType="+wrappedKeyType + 
                                                               " isExternalCall = " + isExternalCall));
    }
    if ( true == isExternalCall ) {
      tableObjectReset = false;
      ExceptionHistory = new Vector<Exception>();
    }

    if (null == theCipher) {
      this.getCipher();
    }
    try {
      result = theCipher.unwrap(wrappedKey,wrappedKeyAlgorithm,wrappedKeyType);      
      if (debug!= null) {
        debug.text(16384L,
                   hybridClassName, "unwrap", 
                   "Successful call to unwrap(wrappedKey,wrappedKeyAlgorithm,wrappedKeyType) in provider: "+theProvider);
      }
      if ( false == recoveryInProgress ) {
        ExceptionHistory = new Vector<Exception>();
      }
    }
    catch(IBMJCEHybridException ijhe) {
      throw ijhe;
    }
    catch(Exception ex) {
      if (debug!= null) {
        debug.text(16384L,
                   hybridClassName, "unwrap", ex.getMessage());
        debug.exception(16384L,
                        hybridClassName, "sign", ex);
      }
      ExceptionHistory.addElement(ex);
      reInitCipher();
      boolean externalCall = false;
      boolean inRecovery   = true;   
      return unwrap(wrappedKey, wrappedKeyAlgorithm, wrappedKeyType, externalCall, inRecovery);
    }
    if (debug!= null) {
      debug.exit(16384L,
                 hybridClassName, "unwrap", result );
    }
    return result;
  }

  /**
   * Starts a fresh caching window: caching on, limit mode taken from blockSize, both caches
   * emptied and the byte count zeroed. dataSegList must exist, so callers invoke it only when
   * blockSize is nonzero.
   */
  private void turn_on_data_blocking( ) {
    blocking_active = true;
    if (-1 == blockSize) {
      blocking_limited = false;
    }
    else {
      blocking_limited = true;
    }
    // free old segments.
    // dataSegList is a Vector
    int data_seg_count = dataSegList.size();
    byte []seg = null;
    // Removes from the end so the indices of the remaining entries stay valid; the clear() that
    // follows each loop leaves the list empty either way.
    for( int idx = ( data_seg_count - 1 ) ; idx >= 0 ; idx-- ) {
       seg = (byte []) dataSegList.get( idx );
       dataSegList.remove( idx );
       seg = null;
    }
    // free old bytecount, etc.
    data_bytes_saved = 0;
    dataSegList.clear();
    int aad_seg_count = aadList.size();
    byte []aadSeg = null;
    for( int idx = ( aad_seg_count - 1 ) ; idx >= 0 ; idx-- ) {
       aadSeg = (byte []) aadList.get( idx );
       aadList.remove( idx );
       aadSeg = null;
    }
    aadList.clear();
    
    if(debug!=null) {
      final String hybridClassName = "com.ibm.crypto.ibmjcehybrid.provider.HybridCipher";
      debug.exit(16384L,hybridClassName,"turn_on_data_blocking","blockSize = "+blockSize+"  blocking_limited = "+blocking_limited);
    }
  }

  /**
   * Ends caching once the limit is reached. Both caches are emptied, AAD included, and the caller
   * then sets failoverPossible to false, so nothing would replay them; blocking_limited is left as
   * it was.
   */
  private void turn_off_data_blocking( ) {
    blocking_active = false;
    // free old segments.
    // dataSegList is a Vector
    int data_seg_count = dataSegList.size();
    byte []seg = null;
    for( int idx = ( data_seg_count - 1 ) ; idx >= 0 ; idx-- ) {
       seg = (byte []) dataSegList.get( idx );
       dataSegList.remove( idx );
       seg = null;
    }
    // free old bytecount, etc.
    data_bytes_saved = 0;
    dataSegList.clear();    
    
   int aad_seg_count = aadList.size();
    byte []aadSeg = null;
    for( int idx = ( aad_seg_count - 1 ) ; idx >= 0 ; idx-- ) {
       aadSeg = (byte []) aadList.get( idx );
       aadList.remove( idx );
       aadSeg = null;
    }
    aadList.clear();
    if(debug!=null) {
      final String hybridClassName = "com.ibm.crypto.ibmjcehybrid.provider.HybridCipher";
      debug.exit(16384L,hybridClassName,"turn_off_data_blocking","blockSize = "+blockSize+"  blocking_limited = "+blocking_limited);
    }
  }

  /**
   * Builds cipherSpec and obtains a delegate from getBestInstance; any failure other than
   * IBMJCEHybridException is added to the history and reported as exhaustion.
   */
  private void getCipher() { 
    final String hybridClassName = "com.ibm.crypto.ibmjcehybrid.provider.HybridCipher";
    if (debug!= null) {
      String data = new String("this.algorithm="+algorithm+"; this.cipherMode="+
				cipherMode+"; this.padding="+padding+
				"; algorithmPassedSeparately="+algorithmPassedSeparately+
				"; tableObjectReset="+tableObjectReset+
				"; firstProvider="+firstProvider);
      debug.entry(16384L, hybridClassName, "getCipher", data);
    }
    // Examples: AES with mode CBC and padding PKCS5Padding gives AES/CBC/PKCS5Padding; mode CBC
    // with no padding gives AES/CBC; no mode with padding NoPadding gives AES, then AES/, then
    // AES//NoPadding, keeping the padding in the third position.
    cipherSpec = algorithm;
    if (null != cipherMode) {
      cipherSpec = cipherSpec + "/" + cipherMode;
    }
    if (null != padding) {
      if (null == cipherMode) {
	cipherSpec = cipherSpec + "/";
      }
      cipherSpec = cipherSpec + "/" + padding;
    }
    if (debug!= null) {
      debug.text(16384L, hybridClassName, "getCipher",
		 new String("cipherSpec = "+cipherSpec));
    }
    try {
      theCipher = this.getBestInstance();
    }
    catch(IBMJCEHybridException ijhe) {
      throw ijhe;
    }
    catch(Exception e) {
      if (debug!= null) {
        debug.text(16384L,
                   hybridClassName, "getCipher", e.getMessage());
        debug.exception(16384L,
                        hybridClassName, "getCipher", e);
      }
      ExceptionHistory.addElement(e);
      String ijheMsg = "Failover exhausted, all registered providers attempted and failed.";
      IBMJCEHybridException ijhe = new IBMJCEHybridException(ijheMsg, ExceptionHistory);              
      if (debug != null) {
        debug.text(16384L,
                   hybridClassName, "getCipher", ijheMsg);
        debug.exception(16384L,
                        hybridClassName, "getCipher", ijhe);
        debug.exit(16384L,
                   hybridClassName, "getCipher");
      }
      throw ijhe;
    }

    if (debug!= null) {
      debug.exit(16384L,
                 hybridClassName, "getCipher");
    }
  }

  /**
   * Moves the operation to the next provider. It marks theProvider invalid in the table for the
   * current key, drops theCipher and repeats the recorded init internally. That init gets a new
   * delegate through getCipher, and if it fails its catch calls back here, so providers are tried
   * one by one. The caller replays AAD and data afterwards.
   */
  private void reInitCipher() {
    TableObject      tblObject = null;
    final String hybridClassName = "com.ibm.crypto.ibmjcehybrid.provider.HybridCipher";
    if (debug!= null) {
      debug.entry(16384L,
                  hybridClassName, "reInitCipher");
    }
    // cipherSpec is rebuilt so the table key matches what getBestInstance would use now.
    cipherSpec = algorithm;
    if (null != cipherMode) {
      cipherSpec = cipherSpec + "/" + cipherMode;
    }
    if (null != padding) {
      if (null == cipherMode) {
	cipherSpec = cipherSpec + "/";
      }
      cipherSpec = cipherSpec + "/" + padding;
    }
    String tblKey = null;
    // Picks the key the same way as getBestInstance, so the invalidation reaches the table that
    // supplied theProvider.
    if ( true == algorithmPassedSeparately ) {
      tblKey = algorithm;
    } 
    else {
      tblKey = cipherSpec;
    }
    // Skipped when no provider has been chosen yet.
    if ( null != theProvider ) {
      tblObject = AlgorithmTable.getStateData(serviceType, tblKey);
      tblObject.invalidateProvider(theProvider);
      if (debug != null) {
        debug.text(16384L,
                   hybridClassName, "reInitCipher", "Calling tblObj.invalidateProvider( "+theProvider+" ) for "+serviceType+" "+algorithm);        
      }
    }
    theCipher = null;
    boolean externalCall = false;
    boolean inRecovery   = true;        
    switch(initMethod) {
    case ThreeArgInit:
      try {
	init(opmode, key, random, externalCall, inRecovery);
      } catch(IBMJCEHybridException ijhe) {
        throw ijhe;
      } catch(Exception ex) {
        if (debug!= null) {
          debug.text(16384L,
                     hybridClassName, "reInitCipher", ex.getMessage());
          debug.exception(16384L,
                          hybridClassName, "reInitCipher", ex);
        }
        ExceptionHistory.addElement(ex);
        String ijheMsg = "Failover exhausted, all registered providers attempted and failed.";
        IBMJCEHybridException ijhe = new IBMJCEHybridException(ijheMsg, ExceptionHistory);
        if (debug != null) {
          debug.text(16384L,
                     hybridClassName, "reInitCipher", ijheMsg);
          debug.exception(16384L,
                          hybridClassName, "reInitCipher", ijhe);
          debug.exit(16384L,
                     hybridClassName, "reInitCipher");
        }
        throw ijhe;
      }
      break;
    case FourArgInitParam:
      try {
	init(opmode, key, params, random, externalCall, inRecovery);
      } catch(IBMJCEHybridException ijhe) {
        throw ijhe;
      } catch(Exception ex) {
        if (debug!= null) {
          debug.text(16384L,
                     hybridClassName, "reInitCipher", ex.getMessage());
          debug.exception(16384L,
                          hybridClassName, "reInitCipher", ex);
        }
        ExceptionHistory.addElement(ex);
        String ijheMsg = "Failover exhausted, all registered providers attempted and failed.";
        IBMJCEHybridException ijhe = new IBMJCEHybridException(ijheMsg, ExceptionHistory);
        if (debug != null) {
          debug.text(16384L,
                     hybridClassName, "reInitCipher", ijheMsg);
          debug.exception(16384L,
                          hybridClassName, "reInitCipher", ijhe);
          debug.exit(16384L,
                     hybridClassName, "reInitCipher");
        }
        throw ijhe;
      }
      break;
    case FourArgInitParamSpec:
      try {
	init(opmode, key, paramspec, random, externalCall, inRecovery);
      } catch(IBMJCEHybridException ijhe) {
        throw ijhe;
      } catch(Exception ex) {
        if (debug!= null) {
          debug.text(16384L,
                     hybridClassName, "reInitCipher", ex.getMessage());
          debug.exception(16384L,
                          hybridClassName, "reInitCipher", ex);
        }
        ExceptionHistory.addElement(ex);
        String ijheMsg = "Failover exhausted, all registered providers attempted and failed.";
        IBMJCEHybridException ijhe = new IBMJCEHybridException(ijheMsg, ExceptionHistory);
        if (debug != null) {
          debug.text(16384L,
                     hybridClassName, "reInitCipher", ijheMsg);
          debug.exception(16384L,
                          hybridClassName, "reInitCipher", ijhe);
          debug.exit(16384L,
                     hybridClassName, "reInitCipher");
        }
        throw ijhe;
      }
      break;
    // initMethod is still 0, meaning no init was recorded, so there is nothing to repeat.
    default:
      IllegalArgumentException ex = new IllegalArgumentException("Internal error");
      ExceptionHistory.addElement(ex);
      String ijheMsg = "Failover exhausted, all registered providers attempted and failed.";
      IBMJCEHybridException ijhe = new IBMJCEHybridException(ijheMsg, ExceptionHistory);
      if (debug != null) {
        debug.text(16384L,
                   hybridClassName, "reInitCipher", ijheMsg);
        debug.exception(16384L,
                        hybridClassName, "reInitCipher", ijhe);
        debug.exit(16384L,
                   hybridClassName, "reInitCipher");
      }
      throw ijhe;
    }
    if (debug!= null) {
      debug.exit(16384L,
                 hybridClassName, "reInitCipher");
    }
  }

  /**
   * Returns a Cipher for cipherSpec from the best remaining provider of the table object for the
   * current key. Providers that fail Cipher.getInstance are invalidated. The first time the list
   * runs out it is reset and scanned again. A second exhaustion either moves to the table keyed by
   * algorithm alone, when the full transformation was the key, or ends with IBMJCEHybridException.
   */
  private Cipher getBestInstance() throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException
  {
    TableObject tblObj    = null;
    final String hybridClassName = "com.ibm.crypto.ibmjcehybrid.provider.HybridCipher";
    if (debug!= null) {
      debug.entry(16384L,
                  hybridClassName, "getBestInstance", cipherSpec);
    }
    String tblKey = null;
    if ( true == algorithmPassedSeparately ) {
      tblKey = algorithm;
    } 
    else {
      // cipherSpec holds as much of the full transformation name
      // that was specified from the application
      tblKey = cipherSpec;
    }
    if (debug!= null) {
      debug.text(16384L,
                 hybridClassName, "getBestInstance", new String("tblKey = "+tblKey+"  cipherSpec = "+cipherSpec));
    }
    // Attempt to get the appropriate TableObject.
    tblObj = AlgorithmTable.getStateData(serviceType, tblKey);
    // No table object for the key means the algorithm is not registered at all.
    if (null == tblObj) {
      String ijheMessage = new String("Cipher."+algorithm+" not found as a registered algorithm"); 
      IBMJCEHybridException ijhe = new IBMJCEHybridException(ijheMessage,ExceptionHistory);
      if (debug != null) {
        debug.exception(16384L,
                        hybridClassName, "getBestInstance", ijhe);
        debug.text(16384L,
                   hybridClassName, "getBestInstance", ijheMessage);
        debug.exit(16384L,
                   hybridClassName, "getBestInstance");
      }
      throw ijhe;
    }

    // Loop through service provider list, in order, until
    // an instance can be obtained.
    theProvider = tblObj.getBestProvider();
    theCipher = null;
    boolean notDone = true;
    while ( true == notDone ) {
      if (debug!= null) {
        debug.text(16384L,
                   hybridClassName, "getBestInstance", "Top of loop 1");
      }
      // The inner loop ends when a cipher is obtained or when getBestProvider returns null.
      while ( true == notDone && null != theProvider ) {
        if (debug!= null) {
          debug.text(16384L,
                     hybridClassName, "getBestInstance", "Top of loop 2");
        }
        try {
        // cipherSpec is always the requested transformation, even when the table is keyed by
        // algorithm alone.
        theCipher  = Cipher.getInstance(cipherSpec,theProvider);
        notDone = false; 
        } 
        catch(Exception ex) {
          if (debug!= null) {
            debug.text(16384L,
                       hybridClassName, "getBestInstance", ex.getMessage());
            debug.exception(16384L,
                            hybridClassName, "getBestInstance", ex);
          }
          ExceptionHistory.addElement(ex);
          // Exceptions are all assumed correctable here.
          if (debug!= null) {
            debug.exception(16384L,
                            hybridClassName, "getBestInstance", ex);
            debug.text(16384L,
                       hybridClassName, "getBestInstance", "Exception thrown on Cipher.getInstance("+cipherSpec+", "+theProvider+") \n\t"+ex.getMessage());
            debug.text(16384L,
                       hybridClassName, "getBestInstance", "Calling tblObj.invalidateProvider() then tblObj.getBestProvider() for Cipher "+algorithm );
          }
          // invalidateProvider() and getBestProvider() are TableObject methods
          if ( null != theProvider ) {
            tblObj.invalidateProvider(theProvider);   // failing theProvider is invalidated.  It does not get to try anymore.
          }
            theProvider = tblObj.getBestProvider();   // retrieve the next one
          }
        }

      // Reached only with theProvider null, meaning every provider in the list is now invalid.
      if ( true == notDone ) {
        // The providers of tblObj are exhausted.
        if ( true == tableObjectReset ) {
          // The 2nd trip through tblObj.getBestProvider() failed to return
          // a valid instance.
          if ( false == algorithmPassedSeparately ) {
            if (debug!= null) {
              debug.text(16384L,
                         hybridClassName, "getBestInstance",
                         "No cipher obtained from providers registered for "+cipherSpec+
                         ". \n\tRetrying with providers registered for "+algorithm);
            }
            // Switching to the algorithm-only table clears tableObjectReset while theProvider is
            // still null, so the next pass resets that table and starts from its best provider.
            // The switch persists for later lookups and for reInitCipher.
            algorithmPassedSeparately = true;
            tableObjectReset = false;
            tblKey = algorithm;
            tblObj = AlgorithmTable.getStateData(serviceType, tblKey);
            // Continue the loop
          }
          else {
            // firstProvider still true means no cipher was ever obtained for this object, so the
            // message reports a missing provider rather than exhausted failover.
            if ( true == firstProvider ) {
              String ijheMessage = new String("No provider found for "+serviceType+" "+algorithm);
              IBMJCEHybridException ijhe = new IBMJCEHybridException(ijheMessage,ExceptionHistory);
              if (debug != null) {
                debug.text(16384L,
                           hybridClassName, "getBestInstance", ijheMessage);
                debug.exception(16384L,
                                hybridClassName, "getBestInstance", ijhe);
                debug.exit(16384L,
                           hybridClassName, "getBestInstance");
              }
              throw ijhe;
            }
            String ijheMsg = "Failover exhausted, all registered providers attempted and failed.";
            IBMJCEHybridException ijhe = new IBMJCEHybridException(ijheMsg, ExceptionHistory);
            if (debug != null) {
              debug.text(16384L,
                         hybridClassName, "getBestInstance", ijheMsg);
              debug.exception(16384L,
                              hybridClassName, "getBestInstance", ijhe); 
              debug.exit(16384L,
                         hybridClassName, "getBestInstance");
            }
            throw ijhe;            
          }
        } 
        else {
          // First exhaustion of this tblObj: reset its provider list
          // and try again.
          if (debug!= null) {
            debug.text(16384L,
                       hybridClassName, "getBestInstance",
                       "Calling tblObj.doReset() for "+serviceType+","+algorithm+"provider list reset.");
          }
          // The reset makes previously invalidated providers eligible again, and the history of
          // the first round is discarded.
          tblObj.doReset();
          tableObjectReset = true;
          ExceptionHistory = new Vector<Exception>();
          theProvider = tblObj.getBestProvider();
        }
      }   
    } // while ( true == notDone )
    
    if ( null != theCipher) {
      // From now on, exhaustion is reported as failover exhausted.
      firstProvider = false;
      if (debug!= null) {
        debug.text(16384L,
                   hybridClassName, "getBestInstance",
                   serviceType+" "+cipherSpec+" obtained from provider: "+
                   theProvider);
      }      
      if (debug!= null) {
        debug.exit(16384L,
                   hybridClassName, "getBestInstance", theCipher );
      }
      return theCipher;
    }
    // No cipher instance was obtained from any provider.
    if ( true == firstProvider ) {
      String ijheMessage = new String("No provider found for "+serviceType+" "+algorithm);
      IBMJCEHybridException ijhe = new IBMJCEHybridException(ijheMessage,ExceptionHistory);
      if (debug != null) {
        debug.text(16384L,
                   hybridClassName, "getBestInstance", ijheMessage);
        debug.exception(16384L,
                        hybridClassName, "getBestInstance", ijhe);
        debug.exit(16384L,
                   hybridClassName, "getBestInstance");
      }
      throw new RuntimeException(ijhe);
    }
    String ijheMsg = "Failover exhausted, all registered providers attempted and failed."; 
    IBMJCEHybridException ijhe = new IBMJCEHybridException(ijheMsg, ExceptionHistory);
    if (debug != null) {
      debug.text(16384L,
                 hybridClassName, "getBestInstance", ijheMsg);
      debug.exception(16384L,
                      hybridClassName, "getBestInstance", ijhe);
      debug.exit(16384L,
                 hybridClassName, "getBestInstance");
    }
    throw ijhe;
  }

  /**
   * Picks which key inside the HybridRACFPrivateKey goes to the delegate: the
   * getIBMJCECCAPrivateKey form when theProvider matches the name compared below ignoring case,
   * otherwise the getIBMJCEPrivateKey form. theProvider must be set, which init ensures by calling
   * getCipher first.
   */
  private Key unwravelKey( HybridRACFPrivateKey key ) {
    final String hybridClassName = "com.ibm.crypto.ibmjcehybrid.provider.HybridCipher";
    if (debug != null) {
      debug.entry(16384L,hybridClassName,"unwravelKey", key);
      debug.text(16384L,hybridClassName,"unwravelKey", "Provider is: "+theProvider);
    }
    if ( true == theProvider.equalsIgnoreCase("IBMJCECCA") ) {
      if (debug != null) {
        debug.text(16384L,hybridClassName,"unwravelKey", "Unwraveled to a hardware key.");
        debug.exit(16384L,hybridClassName,"unwravelKey");
      }
      return key.getIBMJCECCAPrivateKey();
    }
    else {
      if (debug != null) {
        debug.text(16384L,hybridClassName,"unwravelKey", "Unwraveled to a software key.");        
        debug.exit(16384L,hybridClassName,"unwravelKey");
      }
      return key.getIBMJCEPrivateKey();
    }
  }
  
 /**
  * Decides whether an exception goes back to the caller unchanged instead of causing failover;
  * when this returns true, callers rethrow it without adding it to ExceptionHistory.
  */
 private boolean shouldFrameworkHandle(Exception ex)
  {
    boolean throwEx = false;
    boolean reInitialize = false;
    final String hybridClassName = "com.ibm.crypto.ibmjcehybrid.provider.HybridCipher";
    if (debug != null) {
      debug.entry(16384L,hybridClassName, "shouldFrameworkHandle");
    }
    // GCM-specific failures that are left to the JCE framework instead
    // of being failed over to another provider.
    if ( true == cipherSpec.equalsIgnoreCase("AES/GCM/NOPadding") ) {
      // Only that exact transformation string qualifies, and messages must match in full, both
      // compared ignoring case; other wording from a provider is failed over as usual.
      if ( ex instanceof IllegalStateException ) {
        if ( true == "(3) This method is not supported in GCM mode.".equalsIgnoreCase(ex.getMessage()) ||
             true == "(4) This method is not supported in GCM mode.".equalsIgnoreCase(ex.getMessage())    ) {
          if (debug != null) {
            debug.text(16384L,hybridClassName, "shouldFrameworkHandle", "Failover being left to the JCE framework(1).");
            debug.exception(16384L,hybridClassName, "shouldFrameworkHandle", ex);
            debug.exit(16384L,hybridClassName, "shouldFrameworkHandle");
          }
          throwEx = true;
        }
       }
      else if ( ex instanceof ProviderException ) {
        if ( true == ("engineUpdate not supported for " +
                      "AES/GCM; only engineDoFinal is supported").equalsIgnoreCase(ex.getMessage()) ) {
          if (debug != null) {
            debug.text(16384L,hybridClassName, "shouldFrameworkHandle", "Failover being left to the JCE framework(2).");
            debug.exception(16384L,hybridClassName, "shouldFrameworkHandle", ex);
            debug.exit(16384L,hybridClassName, "shouldFrameworkHandle");
          }
          throwEx = true;
        }
      }
    }
    // A ShortBufferException goes back to the caller for any transformation. The provider keeps
    // its state, so a repeated call with a larger output buffer goes on where the failed one was.
    if ( ex instanceof ShortBufferException ) {
      if (debug != null) {
        debug.text(16384L,hybridClassName, "shouldFrameworkHandle", "Failover being left to the JCE framework(3).");
        debug.exception(16384L,hybridClassName, "shouldFrameworkHandle", ex);
        debug.exit(16384L,hybridClassName, "shouldFrameworkHandle");
      }
      throwEx = true;
    }
    if ( reInitialize ) {
      reInitCipher();
      if (debug != null) {
        debug.text(16384L,hybridClassName, "shouldFrameworkHandle", "dataSegList.clear");
      }
      if ( null != dataSegList ) {
        dataSegList.clear();
      }
      int aad_seg_count = aadList.size();
      if (debug!= null) {
        debug.text(16384L,
                   hybridClassName, "shouldFrameworkHandle", 
                   "Beginning replay of "+aad_seg_count+" aad[] segments.");
      }
      byte []aadSeg = null;
      boolean externalCall = false;
      boolean inRecovery   = true;
      for( int idx = 0 ; idx < aad_seg_count ; idx++ ) {
         aadSeg = (byte []) aadList.get( idx );
         this.updateAAD( aadSeg, 0, aadSeg.length, externalCall, inRecovery);
      }
      if (debug!= null) {
        debug.text(16384L,
                   hybridClassName, "shouldFrameworkHandle", 
                   "Completed replay of "+aad_seg_count+" aad[] segments.");
      }
    }
    if (debug != null) {
      debug.exit(16384L,hybridClassName, "shouldFrameworkHandle",throwEx);
    }
    return throwEx;
  }
  
}
