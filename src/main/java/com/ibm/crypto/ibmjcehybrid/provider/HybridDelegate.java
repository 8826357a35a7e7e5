package com.ibm.crypto.ibmjcehybrid.provider;

import com.ibm.misc.Debug;

import java.security.Key;
import java.util.Vector;

/**
 * Provider selection and failover for the Hybrid* bases other than HybridCipher, following
 * HybridCipher's rules. It holds the instance obtained from the best provider in the algorithm's
 * TableObject. When a call fails, that provider is invalidated, the next one is taken, the saved
 * state (init, parameters) and the cached data are replayed on it and the call is made again.
 * Data is cached until blockSize bytes have passed (-1: no limit, 0: no caching); after that a
 * failure is reported instead of failed over, until the operation ends or a new init starts one.
 * When the providers run out, the table is reset once per external call and each provider is
 * tried again; after that an IBMJCEHybridException carries the failures of the operation.
 */
final class HybridDelegate<T> {

  /** Gets an instance of the algorithm from the named provider. */
  interface Source<T> {
    T getInstance(String algorithm, String provider) throws Exception;
  }

  /** One call on the instance. */
  interface Action<T, R> {
    R run(T instance) throws Exception;
  }

  /** Feeds one cached data segment to the instance. */
  interface DataReplay<T> {
    void run(T instance, byte[] seg) throws Exception;
  }

  static Debug debug = Debug.getInstance("ibmjcehybrid");

  private final String serviceType;
  private final String algorithm;
  private final String hybridClassName;
  private final Source<T> source;
  private final Action<T, ?> stateReplay;
  private final DataReplay<T> dataReplay;

  private T theInstance = null;
  private String theProvider = null;
  /** True while theInstance has not been brought to the saved state. */
  private boolean replayNeeded = true;
  private boolean tableObjectReset = false;
  private boolean firstProvider = true;
  private boolean failoverPossible = true;
  private Vector<Exception> ExceptionHistory = new Vector<Exception>();

  private int blockSize;
  private boolean blocking_active = false;
  private boolean blocking_limited = true;
  private int data_bytes_saved = 0;
  private final Vector<byte[]> dataSegList = new Vector<byte[]>();

  HybridDelegate(String serviceType, String algorithm, int block_size, String hybridClassName,
                 Source<T> source, Action<T, ?> stateReplay, DataReplay<T> dataReplay) {
    if (debug != null) {
      debug.entry(16384L, hybridClassName, "HybridDelegate", serviceType + "." + algorithm,
                  Integer.valueOf(block_size));
    }
    this.serviceType = serviceType;
    this.algorithm = algorithm;
    this.hybridClassName = hybridClassName;
    this.source = source;
    this.stateReplay = stateReplay;
    this.dataReplay = dataReplay;
    // Same block size rules as HybridCipher: -2 or less means 0, no caching.
    blockSize = (-2 >= block_size) ? 0 : block_size;
    if (0 != blockSize) {
      turn_on_data_blocking();
    }
    // The first AlgorithmTable builds the shared table of providers per algorithm.
    new AlgorithmTable();
    if (debug != null) {
      debug.exit(16384L, hybridClassName, "HybridDelegate");
    }
  }

  /**
   * Starts a new operation after the caller changed the saved state (an init or parameters): the
   * cached data is dropped, failover is possible again, and the instance is brought to the new
   * state.
   */
  void init(String method) {
    finished();
    replayNeeded = true;
    call(method, instance -> null);
  }

  /** Ends an operation (digest, sign, verify, secret): the cache is emptied, failover possible again. */
  void finished() {
    failoverPossible = true;
    if (0 != blockSize) {
      turn_on_data_blocking();
    }
  }

  /** Caches a segment the caller passed and the instance took, within the block size. */
  void cache(byte[] input, int inputOffset, int inputLen) {
    if (true == blocking_active) {
      if (inputLen > 0) {
        byte[] data_seg = new byte[inputLen];
        System.arraycopy(input, inputOffset, data_seg, 0, inputLen);
        dataSegList.addElement(data_seg);
        data_bytes_saved += inputLen;
      }
      if (true == blocking_limited && blockSize <= data_bytes_saved) {
        // Data caching turned off... there is no info left to allow a
        // viable restart, so failover is no longer possible.
        turn_off_data_blocking();
        failoverPossible = false;
      }
    }
    else {
      failoverPossible = false;
    }
  }

  /**
   * Makes one external call on the instance of the best provider, failing over as long as the
   * state permits.
   */
  <R> R call(String method, Action<T, R> action) {
    if (debug != null) {
      debug.entry(16384L, hybridClassName, method);
    }
    tableObjectReset = false;
    ExceptionHistory = new Vector<Exception>();
    while (true) {
      if (null == theInstance) {
        getBestInstance();
        replayNeeded = true;
      }
      try {
        HybridUtils.fail();
        if (true == replayNeeded) {
          replay();
        }
        R result = action.run(theInstance);
        if (debug != null) {
          debug.text(16384L, hybridClassName, method,
                     "Successful call to " + method + " in provider: " + theProvider);
          debug.exit(16384L, hybridClassName, method);
        }
        ExceptionHistory = new Vector<Exception>();
        return result;
      }
      catch (IBMJCEHybridException ijhe) {
        throw ijhe;
      }
      catch (Exception ex) {
        if (debug != null) {
          debug.text(16384L, hybridClassName, method, ex.getMessage());
          debug.exception(16384L, hybridClassName, method, ex);
        }
        ExceptionHistory.addElement(ex);
        if (true != failoverPossible) {
          String ijheMsg = "Object state does not permit failover.";
          IBMJCEHybridException ijhe = new IBMJCEHybridException(ijheMsg, ExceptionHistory);
          if (debug != null) {
            debug.text(16384L, hybridClassName, method, ijheMsg);
            debug.exit(16384L, hybridClassName, method);
          }
          throw ijhe;
        }
        if (debug != null) {
          debug.text(16384L, hybridClassName, method,
                     "Attempting failover to another provider for " + serviceType + " " + algorithm
                     + "; calling tblObj.invalidateProvider( " + theProvider + " )");
        }
        AlgorithmTable.getStateData(serviceType, algorithm).invalidateProvider(theProvider);
        theInstance = null;
      }
    }
  }

  /** The form of a HybridRACFPrivateKey that the current provider takes, as HybridCipher picks it. */
  Key unwravel(Key key) {
    if (!(key instanceof HybridRACFPrivateKey)) {
      return key;
    }
    if (debug != null) {
      debug.text(16384L, hybridClassName, "unwravelKey", "Provider is: " + theProvider);
    }
    if (true == theProvider.equalsIgnoreCase("IBMJCECCA")) {
      return ((HybridRACFPrivateKey) key).getIBMJCECCAPrivateKey();
    }
    return ((HybridRACFPrivateKey) key).getIBMJCEPrivateKey();
  }

  /** Brings a new instance to the saved state, then feeds it the cached data. */
  private void replay() throws Exception {
    stateReplay.run(theInstance);
    if (true == blocking_active && 0 < data_bytes_saved) {
      if (debug != null) {
        debug.text(16384L, hybridClassName, "replay",
                   "Beginning replay of " + dataSegList.size() + " data[] segments.");
      }
      for (byte[] seg : dataSegList) {
        dataReplay.run(theInstance, seg);
      }
    }
    replayNeeded = false;
  }

  /**
   * Takes an instance from the highest-ranked provider that can supply one, with the same stages
   * as HybridCipher.getBestInstance for a bare algorithm name.
   */
  private void getBestInstance() {
    TableObject tblObj = AlgorithmTable.getStateData(serviceType, algorithm);
    if (null == tblObj) {
      String ijheMessage = serviceType + "." + algorithm + " not found as a registered algorithm";
      if (debug != null) {
        debug.text(16384L, hybridClassName, "getBestInstance", ijheMessage);
      }
      throw new IBMJCEHybridException(ijheMessage, ExceptionHistory);
    }
    theProvider = tblObj.getBestProvider();
    theInstance = null;
    while (null == theInstance) {
      while (null == theInstance && null != theProvider) {
        try {
          theInstance = source.getInstance(algorithm, theProvider);
        }
        catch (Exception ex) {
          if (debug != null) {
            debug.text(16384L, hybridClassName, "getBestInstance", "Exception thrown on getInstance("
                       + algorithm + ", " + theProvider + ") \n\t" + ex.getMessage());
          }
          ExceptionHistory.addElement(ex);
          tblObj.invalidateProvider(theProvider);
          theProvider = tblObj.getBestProvider();
        }
      }
      if (null == theInstance) {
        if (true == tableObjectReset) {
          String ijheMsg = (true == firstProvider)
              ? "No provider found for " + serviceType + " " + algorithm
              : "Failover exhausted, all registered providers attempted and failed.";
          if (debug != null) {
            debug.text(16384L, hybridClassName, "getBestInstance", ijheMsg);
          }
          throw new IBMJCEHybridException(ijheMsg, ExceptionHistory);
        }
        // First exhaustion in this call: reset the provider list and try again.
        if (debug != null) {
          debug.text(16384L, hybridClassName, "getBestInstance",
                     "Calling tblObj.doReset() for " + serviceType + "," + algorithm + " provider list reset.");
        }
        tblObj.doReset();
        tableObjectReset = true;
        ExceptionHistory = new Vector<Exception>();
        theProvider = tblObj.getBestProvider();
      }
    }
    firstProvider = false;
    if (debug != null) {
      debug.text(16384L, hybridClassName, "getBestInstance",
                 serviceType + " " + algorithm + " obtained from provider: " + theProvider);
    }
  }

  /** Starts a new cache: all cached data is dropped. */
  private void turn_on_data_blocking() {
    blocking_active = true;
    blocking_limited = (-1 != blockSize);
    data_bytes_saved = 0;
    dataSegList.clear();
  }

  /** Stops caching once the limit is reached. */
  private void turn_off_data_blocking() {
    blocking_active = false;
    data_bytes_saved = 0;
    dataSegList.clear();
  }
}
