/*
 * Forwards KeyFactory calls through a HybridDelegate to an instance from the best ranked provider.
 * There is no init, so the state replay is a no-op. With no cached data, any failed call is
 * retried on the next provider until the providers run out even after one table reset, when an
 * IBMJCEHybridException is thrown.
 */
package com.ibm.crypto.ibmjcehybrid.provider;

import com.ibm.misc.Debug;

import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.KeySpec;

/**
 * KeyFactorySpi that delegates to a java.security.KeyFactory from the best provider for the
 * algorithm. A key factory keeps no state, so a failed call is simply made again on the next
 * provider.
 */
abstract class HybridKeyFactory extends KeyFactorySpi {

  static Debug debug = Debug.getInstance("ibmjcehybrid");
  private static final String hybridClassName = "com.ibm.crypto.ibmjcehybrid.provider.HybridKeyFactory";

  private final HybridDelegate<KeyFactory> delegate;

  public HybridKeyFactory(String algorithm) {
    if (debug != null) {
      debug.entry(16384L, hybridClassName, "HybridKeyFactory", algorithm);
    }
    // factory -> null is the replay, because a new KeyFactory needs no setup before the retried
    // call.
    delegate = new HybridDelegate<KeyFactory>("KeyFactory", algorithm, 0, hybridClassName,
        KeyFactory::getInstance, factory -> null, null);
    if (debug != null) {
      debug.exit(16384L, hybridClassName, "HybridKeyFactory");
    }
  }

  protected PublicKey engineGeneratePublic(KeySpec keySpec) {
    return delegate.call("generatePublic", factory -> factory.generatePublic(keySpec));
  }

  protected PrivateKey engineGeneratePrivate(KeySpec keySpec) {
    return delegate.call("generatePrivate", factory -> factory.generatePrivate(keySpec));
  }

  protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> keySpec) {
    // key and keySpec are captured, so a retry passes the same arguments to the new instance.
    return delegate.call("getKeySpec", factory -> factory.getKeySpec(key, keySpec));
  }

  protected Key engineTranslateKey(Key key) {
    return delegate.call("translateKey", factory -> factory.translateKey(key));
  }
}
