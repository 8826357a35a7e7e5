/*
 * Implements a Signature SPI by sending engine calls to a HybridDelegate that holds a
 * java.security.Signature. The init and setParameter methods only record the caller's state in
 * fields and then ask the delegate to initialize. replayState, which the constructor gives to the
 * delegate, applies that recorded state to a Signature. Updates are forwarded and then cached, and
 * sign and verify mark the operation finished. The deprecated string-parameter calls are forwarded
 * but not recorded.
 */
package com.ibm.crypto.ibmjcehybrid.provider;

import com.ibm.misc.Debug;

import java.security.AlgorithmParameters;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureSpi;
import java.security.spec.AlgorithmParameterSpec;

/**
 * SignatureSpi that delegates to a java.security.Signature from the best provider for the
 * algorithm, failing over as HybridCipher does: the saved parameters and init are replayed on the
 * next provider, followed by the cached data.
 */
abstract class HybridSignature extends SignatureSpi {

  static Debug debug = Debug.getInstance("ibmjcehybrid");
  private static final String hybridClassName = "com.ibm.crypto.ibmjcehybrid.provider.HybridSignature";

  /** Values of initMethod, naming the init the caller last used. */
  private static final int InitSign = 1;
  private static final int InitVerify = 2;

  /**
   * 0 means no init yet; in that case replayState applies only the parameter spec and leaves the
   * Signature uninitialized.
   */
  private int initMethod = 0;
  private PrivateKey privateKey = null;
  private PublicKey publicKey = null;
  private SecureRandom random = null;
  private AlgorithmParameterSpec paramspec = null;

  private final HybridDelegate<Signature> delegate;

  public HybridSignature(String algorithm, int block_size) {
    if (debug != null) {
      debug.entry(16384L, hybridClassName, "HybridSignature", algorithm, Integer.valueOf(block_size));
    }
    // The delegate receives replayState as the way to bring a Signature to the caller's state, and
    // Signature::update as the way to feed it cached bytes.
    delegate = new HybridDelegate<Signature>("Signature", algorithm, block_size, hybridClassName,
        Signature::getInstance, this::replayState, Signature::update);
    if (debug != null) {
      debug.exit(16384L, hybridClassName, "HybridSignature");
    }
  }

  protected void engineInitSign(PrivateKey privateKey) {
    engineInitSign(privateKey, null);
  }

  protected void engineInitSign(PrivateKey privateKey, SecureRandom random) {
    // The state is stored first because replayState reads these fields, so they must hold the new
    // key and random before delegate.init runs.
    initMethod = InitSign;
    this.privateKey = privateKey;
    this.random = random;
    delegate.init("initSign");
  }

  protected void engineInitVerify(PublicKey publicKey) {
    initMethod = InitVerify;
    this.publicKey = publicKey;
    delegate.init("initVerify");
  }

  protected void engineUpdate(byte b) {
    // A single byte goes through the array path so that it is cached like any other input.
    engineUpdate(new byte[] { b }, 0, 1);
  }

  protected void engineUpdate(byte[] b, int off, int len) {
    delegate.call("update", signature -> { signature.update(b, off, len); return null; });
    // The bytes are cached only after the forwarded update returns; if that call throws, they are
    // not cached.
    delegate.cache(b, off, len);
  }

  protected byte[] engineSign() {
    byte[] result = delegate.call("sign", Signature::sign);
    delegate.finished();
    return result;
  }

  protected boolean engineVerify(byte[] sigBytes) {
    boolean result = delegate.call("verify", signature -> signature.verify(sigBytes));
    delegate.finished();
    return result;
  }

  protected void engineSetParameter(AlgorithmParameterSpec params) {
    // Only the spec is stored here. replayState applies it ahead of any init that was recorded
    // earlier.
    paramspec = params;
    delegate.init("setParameter");
  }

  protected AlgorithmParameters engineGetParameters() {
    return delegate.call("getParameters", Signature::getParameters);
  }

  @Deprecated
  protected void engineSetParameter(String param, Object value) {
    // Unlike the spec form, this setting goes only to the current Signature and is not recorded,
    // so replayState never applies it again.
    delegate.call("setParameter", signature -> { signature.setParameter(param, value); return null; });
  }

  @Deprecated
  protected Object engineGetParameter(String param) {
    return delegate.call("getParameter", signature -> signature.getParameter(param));
  }

  /** Brings a new Signature to the state the caller set: parameters first, then the init. */
  private Object replayState(Signature signature) throws Exception {
    if (null != paramspec) {
      signature.setParameter(paramspec);
    }
    if (InitSign == initMethod) {
      // The private key passes through delegate.unwravel, while the verify branch uses the public
      // key as given.
      PrivateKey key = (PrivateKey) delegate.unwravel(privateKey);
      // A null random selects the one-argument initSign; engineInitSign(privateKey) stores null
      // here, so its replay matches the caller's call.
      if (null == random) {
        signature.initSign(key);
      }
      else {
        signature.initSign(key, random);
      }
    }
    else if (InitVerify == initMethod) {
      signature.initVerify(publicKey);
    }
    return null;
  }
}
