/*
 * Forwards AlgorithmParameters calls through a HybridDelegate to an instance from the best ranked
 * provider. Each of the three init forms records its kind and arguments, then the delegate applies
 * them. Whenever a failed call moves to another provider, replayState repeats the recorded init on
 * the new instance before the call is made again. Getters are plain delegate calls, so each of
 * them may fail over too.
 */
package com.ibm.crypto.ibmjcehybrid.provider;

import com.ibm.misc.Debug;

import java.security.AlgorithmParameters;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;

/**
 * AlgorithmParametersSpi that delegates to a java.security.AlgorithmParameters from the best
 * provider for the algorithm, failing over as HybridCipher does: the saved init is replayed on the
 * next provider.
 */
abstract class HybridAlgorithmParameters extends AlgorithmParametersSpi {

  static Debug debug = Debug.getInstance("ibmjcehybrid");
  private static final String hybridClassName = "com.ibm.crypto.ibmjcehybrid.provider.HybridAlgorithmParameters";

  /** Values of initMethod, naming the init the caller used. */
  private static final int ParamSpecInit = 1;
  private static final int EncodedInit = 2;
  private static final int EncodedFormatInit = 3;

  /**
   * 0 before any init, so a replay does nothing and getters run on an uninitialized instance.
   */
  private int initMethod = 0;
  private AlgorithmParameterSpec paramspec = null;
  private byte[] encoded = null;
  private String format = null;

  private final HybridDelegate<AlgorithmParameters> delegate;

  public HybridAlgorithmParameters(String algorithm) {
    if (debug != null) {
      debug.entry(16384L, hybridClassName, "HybridAlgorithmParameters", algorithm);
    }
    delegate = new HybridDelegate<AlgorithmParameters>("AlgorithmParameters", algorithm, 0, hybridClassName,
        AlgorithmParameters::getInstance, this::replayState, null);
    if (debug != null) {
      debug.exit(16384L, hybridClassName, "HybridAlgorithmParameters");
    }
  }

  protected void engineInit(AlgorithmParameterSpec paramSpec) {
    initMethod = ParamSpecInit;
    this.paramspec = paramSpec;
    delegate.init("init");
  }

  protected void engineInit(byte[] params) {
    initMethod = EncodedInit;
    // The copy keeps what is replayed independent of later changes to the caller's array; a null
    // array makes clone throw NullPointerException.
    this.encoded = params.clone();
    delegate.init("init");
  }

  protected void engineInit(byte[] params, String format) {
    initMethod = EncodedFormatInit;
    this.encoded = params.clone();
    this.format = format;
    delegate.init("init");
  }

  protected <T extends AlgorithmParameterSpec> T engineGetParameterSpec(Class<T> paramSpec) {
    // paramSpec is captured by the lambda, so a retry on a new provider asks for the same spec
    // class.
    return delegate.call("getParameterSpec", parameters -> parameters.getParameterSpec(paramSpec));
  }

  protected byte[] engineGetEncoded() {
    return delegate.call("getEncoded", AlgorithmParameters::getEncoded);
  }

  protected byte[] engineGetEncoded(String format) {
    return delegate.call("getEncoded", parameters -> parameters.getEncoded(format));
  }

  protected String engineToString() {
    return delegate.call("toString", AlgorithmParameters::toString);
  }

  /**
   * Chooses the init by initMethod alone; fields left over from an earlier init of another form
   * are ignored.
   */
  private Object replayState(AlgorithmParameters parameters) throws Exception {
    if (ParamSpecInit == initMethod) {
      parameters.init(paramspec);
    }
    else if (EncodedInit == initMethod) {
      parameters.init(encoded);
    }
    else if (EncodedFormatInit == initMethod) {
      parameters.init(encoded, format);
    }
    return null;
  }
}
