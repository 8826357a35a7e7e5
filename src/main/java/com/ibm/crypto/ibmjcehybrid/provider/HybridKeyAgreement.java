/*
 * Forwards KeyAgreement calls through a HybridDelegate to an instance from the best ranked
 * provider. It records the init and, in two parallel vectors, every phase done since then, so
 * replayState can rebuild the same agreement state on a replacement instance after a failure.
 * Generating a secret clears the phases, matching the JCA rule that generateSecret resets the
 * agreement to its initialized state.
 */
package com.ibm.crypto.ibmjcehybrid.provider;

import com.ibm.misc.Debug;

import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Vector;

import javax.crypto.KeyAgreement;
import javax.crypto.KeyAgreementSpi;
import javax.crypto.SecretKey;

/**
 * KeyAgreementSpi that delegates to a javax.crypto.KeyAgreement from the best provider for the
 * algorithm, failing over as HybridCipher does: the saved init and the phases done so far are
 * replayed on the next provider.
 */
abstract class HybridKeyAgreement extends KeyAgreementSpi {

  static Debug debug = Debug.getInstance("ibmjcehybrid");
  private static final String hybridClassName = "com.ibm.crypto.ibmjcehybrid.provider.HybridKeyAgreement";

  /** Values of initMethod, naming the init the caller last used. */
  private static final int TwoArgInit = 1;
  private static final int ThreeArgInitParamSpec = 2;

  private int initMethod = 0;
  private Key key = null;
  private AlgorithmParameterSpec paramspec = null;
  private SecureRandom random = null;
  /** Keys of the phases done since the init, in order. */
  private final Vector<Key> phaseKeys = new Vector<Key>();
  /**
   * Same length as phaseKeys; entry i is the lastPhase flag of phase i.
   */
  private final Vector<Boolean> lastPhases = new Vector<Boolean>();

  private final HybridDelegate<KeyAgreement> delegate;

  public HybridKeyAgreement(String algorithm) {
    if (debug != null) {
      debug.entry(16384L, hybridClassName, "HybridKeyAgreement", algorithm);
    }
    delegate = new HybridDelegate<KeyAgreement>("KeyAgreement", algorithm, 0, hybridClassName,
        KeyAgreement::getInstance, this::replayState, null);
    if (debug != null) {
      debug.exit(16384L, hybridClassName, "HybridKeyAgreement");
    }
  }

  protected void engineInit(Key key, SecureRandom random) {
    initMethod = TwoArgInit;
    this.key = key;
    this.random = random;
    // Phases are cleared before delegate.init, otherwise its replay would run the previous
    // agreement's phases on the new key.
    phaseKeys.clear();
    lastPhases.clear();
    delegate.init("init");
  }

  protected void engineInit(Key key, AlgorithmParameterSpec params, SecureRandom random) {
    initMethod = ThreeArgInitParamSpec;
    this.key = key;
    this.paramspec = params;
    this.random = random;
    phaseKeys.clear();
    lastPhases.clear();
    delegate.init("init");
  }

  protected Key engineDoPhase(Key key, boolean lastPhase) {
    // A phase is recorded only after it succeeds. Example: init(k), doPhase(p1,false), then
    // doPhase(p2,true) fails on one provider; the next provider gets init(k) and p1 replayed, the
    // action runs p2 once, and only then does p2 join the lists, so it is never applied twice.
    Key result = delegate.call("doPhase", agreement -> agreement.doPhase(key, lastPhase));
    phaseKeys.addElement(key);
    lastPhases.addElement(Boolean.valueOf(lastPhase));
    return result;
  }

  protected byte[] engineGenerateSecret() {
    byte[] result = delegate.call("generateSecret", KeyAgreement::generateSecret);
    secretGenerated();
    return result;
  }

  protected int engineGenerateSecret(byte[] sharedSecret, int offset) {
    int result = delegate.call("generateSecret", agreement -> agreement.generateSecret(sharedSecret, offset));
    secretGenerated();
    return result;
  }

  protected SecretKey engineGenerateSecret(String algorithm) {
    SecretKey result = delegate.call("generateSecret", agreement -> agreement.generateSecret(algorithm));
    secretGenerated();
    return result;
  }

  /** A generated secret returns the agreement to the state right after its init. */
  private void secretGenerated() {
    // A later failover must replay only the init; finished also makes failover possible again.
    phaseKeys.clear();
    lastPhases.clear();
    delegate.finished();
  }

  private Object replayState(KeyAgreement agreement) throws Exception {
    if (TwoArgInit == initMethod) {
      // unwravel picks the form of a HybridRACFPrivateKey that the current provider takes; other
      // keys pass unchanged.
      agreement.init(delegate.unwravel(key), random);
    }
    else if (ThreeArgInitParamSpec == initMethod) {
      agreement.init(delegate.unwravel(key), paramspec, random);
    }
    for (int idx = 0; idx < phaseKeys.size(); idx++) {
      agreement.doPhase(phaseKeys.get(idx), lastPhases.get(idx).booleanValue());
    }
    return null;
  }
}
