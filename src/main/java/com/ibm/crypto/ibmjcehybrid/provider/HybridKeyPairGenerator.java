/*
 * Forwards KeyPairGenerator calls through a HybridDelegate to an instance from the best ranked
 * provider. Each initialize records its form and arguments, then lets the delegate apply them.
 * replayState repeats that form on a replacement instance, so a generateKeyPair that fails is
 * redone on the next provider with the same settings.
 */
package com.ibm.crypto.ibmjcehybrid.provider;

import com.ibm.misc.Debug;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

/**
 * KeyPairGeneratorSpi that delegates to a java.security.KeyPairGenerator from the best provider for
 * the algorithm, failing over as HybridCipher does: the saved initialize is replayed on the next
 * provider.
 */
abstract class HybridKeyPairGenerator extends KeyPairGeneratorSpi {

  static Debug debug = Debug.getInstance("ibmjcehybrid");
  private static final String hybridClassName = "com.ibm.crypto.ibmjcehybrid.provider.HybridKeyPairGenerator";

  /** Values of initMethod, naming the initialize the caller last used. */
  private static final int KeySizeInit = 1;
  private static final int ParamSpecInit = 2;

  /**
   * 0 before any initialize, so generateKeyPair then runs on an instance the replay left
   * untouched, using that provider's defaults.
   */
  private int initMethod = 0;
  private int keysize = 0;
  private AlgorithmParameterSpec paramspec = null;
  private SecureRandom random = null;

  private final HybridDelegate<KeyPairGenerator> delegate;

  public HybridKeyPairGenerator(String algorithm) {
    if (debug != null) {
      debug.entry(16384L, hybridClassName, "HybridKeyPairGenerator", algorithm);
    }
    delegate = new HybridDelegate<KeyPairGenerator>("KeyPairGenerator", algorithm, 0, hybridClassName,
        KeyPairGenerator::getInstance, this::replayState, null);
    if (debug != null) {
      debug.exit(16384L, hybridClassName, "HybridKeyPairGenerator");
    }
  }

  /**
   * Public because KeyPairGeneratorSpi declares initialize public; the arguments are stored before
   * delegate.init replays them.
   */
  public void initialize(int keysize, SecureRandom random) {
    initMethod = KeySizeInit;
    this.keysize = keysize;
    this.random = random;
    delegate.init("initialize");
  }

  public void initialize(AlgorithmParameterSpec params, SecureRandom random) {
    initMethod = ParamSpecInit;
    this.paramspec = params;
    this.random = random;
    delegate.init("initialize");
  }

  /**
   * Each pair comes from a fresh generateKeyPair call; a failure switches provider, replays
   * initialize and generates again.
   */
  public KeyPair generateKeyPair() {
    return delegate.call("generateKeyPair", KeyPairGenerator::generateKeyPair);
  }

  private Object replayState(KeyPairGenerator generator) throws Exception {
    if (KeySizeInit == initMethod) {
      generator.initialize(keysize, random);
    }
    else if (ParamSpecInit == initMethod) {
      generator.initialize(paramspec, random);
    }
    return null;
  }
}
