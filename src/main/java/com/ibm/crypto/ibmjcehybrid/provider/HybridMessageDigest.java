/*
 * Implements a MessageDigest SPI by sending every engine call to a HybridDelegate that wraps a
 * java.security.MessageDigest. The constructor gives the delegate three things: how to create a
 * digest for the algorithm, how to bring a digest back to its start with reset, and how to feed it
 * cached bytes. Updates are forwarded and then cached, and a digest call marks the operation
 * finished.
 */
package com.ibm.crypto.ibmjcehybrid.provider;

import com.ibm.misc.Debug;

import java.security.MessageDigest;
import java.security.MessageDigestSpi;

/**
 * MessageDigestSpi that delegates to a java.security.MessageDigest from the best provider for the
 * algorithm, failing over as HybridCipher does: the cached data is replayed on the next provider.
 */
abstract class HybridMessageDigest extends MessageDigestSpi {

  static Debug debug = Debug.getInstance("ibmjcehybrid");
  private static final String hybridClassName = "com.ibm.crypto.ibmjcehybrid.provider.HybridMessageDigest";

  private final HybridDelegate<MessageDigest> delegate;

  public HybridMessageDigest(String algorithm, int block_size) {
    if (debug != null) {
      debug.entry(16384L, hybridClassName, "HybridMessageDigest", algorithm, Integer.valueOf(block_size));
    }
    delegate = new HybridDelegate<MessageDigest>("MessageDigest", algorithm, block_size, hybridClassName,
        MessageDigest::getInstance, digest -> { digest.reset(); return null; }, MessageDigest::update);
    if (debug != null) {
      debug.exit(16384L, hybridClassName, "HybridMessageDigest");
    }
  }

  protected int engineGetDigestLength() {
    return delegate.call("getDigestLength", MessageDigest::getDigestLength);
  }

  protected void engineUpdate(byte input) {
    // A single byte goes through the array path so that it is cached like any other input.
    engineUpdate(new byte[] { input }, 0, 1);
  }

  protected void engineUpdate(byte[] input, int offset, int len) {
    delegate.call("update", digest -> { digest.update(input, offset, len); return null; });
    // The bytes are cached only after the forwarded update returns; if that call throws, they are
    // not cached.
    delegate.cache(input, offset, len);
  }

  protected byte[] engineDigest() {
    byte[] result = delegate.call("digest", MessageDigest::digest);
    // The result is taken before finished() is called, so the delegate's finished step comes after
    // the digest has been produced.
    delegate.finished();
    return result;
  }

  protected void engineReset() {
    delegate.init("reset");
  }
}
