/*
 * Maps a public key to a numeric key type and a bit length held in two short fields. Both fields
 * stay 0 when the key is unrecognised. The no-argument constructor leaves both at 0. The key
 * constructor tests RSA, DSA, DH and EC in that order.
 */
package com.ibm.zertjsse;

import java.security.PublicKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.interfaces.DHPublicKey;

class ZERTPublicKeyInformation {

  // Trace
  private static Debug debug = Debug.getInstance("zertjsse"); // Trace Instance
  private final static String className = "com.ibm.zertjsse.ZERTPublicKeyInformation";

  // Variables (0 = unknown)
  protected short secattriTlsCertKeyType = 0;
  protected short secattriTlsCertKeyLen = 0;

  protected ZERTPublicKeyInformation() {
    String methodName = "ZERTPublicKeyInformation";
    if (debug != null) {
      Debug.traceEntry(debug, className, methodName);
      Debug.traceExit(debug, className, methodName); 
    } 
  }

  protected ZERTPublicKeyInformation(PublicKey pubKey) {
    String methodName = "ZERTPublicKeyInformation";
    if (debug != null) {
      Debug.traceEntry(debug, className, methodName, pubKey);
    }

    // Every exception is caught and only traced, so construction never fails. The type is assigned
    // before the length is read, so a throw while reading parameters leaves the type set and the
    // length at 0.
    try {
      // Get the key type: 2 = RSA, 3 = DSA, 4 = DH, 5 = EC
      if (pubKey instanceof RSAPublicKey) {
        RSAPublicKey rsaKey = (RSAPublicKey) pubKey;
        this.secattriTlsCertKeyType = 2;
        // A 2048-bit modulus gives 2048. The cast to short keeps lengths up to 32767 exact.
        this.secattriTlsCertKeyLen = (short) rsaKey.getModulus().bitLength();
      } else if (pubKey instanceof DSAPublicKey) {
        DSAPublicKey dsaKey = (DSAPublicKey) pubKey;
        this.secattriTlsCertKeyType = 3;
        // DSA and DH both report the bit length of the prime p.
        this.secattriTlsCertKeyLen = (short) dsaKey.getParams().getP().bitLength();
      } else if (pubKey instanceof DHPublicKey) {
        DHPublicKey dhKey = (DHPublicKey) pubKey;
        this.secattriTlsCertKeyType = 4;
        this.secattriTlsCertKeyLen = (short) dhKey.getParams().getP().bitLength();
      } else if (pubKey instanceof ECPublicKey) {
        ECPublicKey ecKey = (ECPublicKey) pubKey;
        this.secattriTlsCertKeyType = 5;
        // EC reports the bit length of the group order, for example 256 for a P-256 key.
        this.secattriTlsCertKeyLen = (short) ecKey.getParams().getOrder().bitLength();
      } else {
        // A null key also lands here, since instanceof is false for null.
        if (debug != null) Debug.traceText(debug, className, methodName, "Unable to find public key type for zERT, using default unknown values");
      }
    } catch (Exception e) {
      if (debug != null) Debug.traceText(debug, className, methodName, "There was an issue trying to obtain public key information for zERT");
      if (debug != null) Debug.traceException(debug, className, methodName, e);
    }

    if (debug != null) {
      Debug.traceText(debug, className, methodName, "secattriTlsCertKeyType: " + this.secattriTlsCertKeyType + ", secattriTlsCertKeyLen: " + this.secattriTlsCertKeyLen);
      Debug.traceExit(debug, className, methodName); 
    } 
  }
}
