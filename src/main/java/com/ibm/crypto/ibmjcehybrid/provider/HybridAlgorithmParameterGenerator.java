/*
 * Serves AlgorithmParameterGenerator requests by forwarding each one through a HybridDelegate to
 * an instance from the best ranked provider. Each init records which form was used and its
 * arguments before asking the delegate to apply them. replayState repeats that form on any
 * instance that replaces a failed one. The block size of 0 means no data is cached, and since
 * nothing here calls cache, every failed call can fail over.
 */
package com.ibm.crypto.ibmjcehybrid.provider;

import com.ibm.misc.Debug;

import java.security.AlgorithmParameterGenerator;
import java.security.AlgorithmParameterGeneratorSpi;
import java.security.AlgorithmParameters;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

/**
 * AlgorithmParameterGeneratorSpi that delegates to a java.security.AlgorithmParameterGenerator from
 * the best provider for the algorithm, failing over as HybridCipher does: the saved init is
 * replayed on the next provider.
 */
abstract class HybridAlgorithmParameterGenerator extends AlgorithmParameterGeneratorSpi {

  static Debug debug = Debug.getInstance("ibmjcehybrid");
  private static final String hybridClassName = "com.ibm.crypto.ibmjcehybrid.provider.HybridAlgorithmParameterGenerator";

  /** Values of initMethod, naming the init the caller last used. */
  private static final int SizeInit = 1;
  private static final int ParamSpecInit = 2;

  /**
   * 0 until the first init; replayState then leaves a new instance uninitialized.
   */
  private int initMethod = 0;
  private int size = 0;
  private AlgorithmParameterSpec paramspec = null;
  private SecureRandom random = null;

  private final HybridDelegate<AlgorithmParameterGenerator> delegate;

  public HybridAlgorithmParameterGenerator(String algorithm) {
    if (debug != null) {
      debug.entry(16384L, hybridClassName, "HybridAlgorithmParameterGenerator", algorithm);
    }
    delegate = new HybridDelegate<AlgorithmParameterGenerator>("AlgorithmParameterGenerator", algorithm, 0,
        hybridClassName, AlgorithmParameterGenerator::getInstance, this::replayState, null);
    if (debug != null) {
      debug.exit(16384L, hybridClassName, "HybridAlgorithmParameterGenerator");
    }
  }

  /**
   * The fields must be set before delegate.init, because its call fetches or reuses an instance
   * and replays them; errors from init surface here after any failover.
   */
  protected void engineInit(int size, SecureRandom random) {
    initMethod = SizeInit;
    this.size = size;
    this.random = random;
    delegate.init("init");
  }

  protected void engineInit(AlgorithmParameterSpec genParamSpec, SecureRandom random) {
    initMethod = ParamSpecInit;
    this.paramspec = genParamSpec;
    this.random = random;
    delegate.init("init");
  }

  /**
   * On failure the provider is invalidated, a new instance gets the saved init, and
   * generateParameters runs again.
   */
  protected AlgorithmParameters engineGenerateParameters() {
    return delegate.call("generateParameters", AlgorithmParameterGenerator::generateParameters);
  }

  /**
   * HybridDelegate runs this on every instance that has not yet been brought to the saved state;
   * the null return only satisfies the Action signature.
   */
  private Object replayState(AlgorithmParameterGenerator generator) throws Exception {
    if (SizeInit == initMethod) {
      generator.init(size, random);
    }
    else if (ParamSpecInit == initMethod) {
      generator.init(paramspec, random);
    }
    return null;
  }
}
