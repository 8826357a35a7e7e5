/*
 * Pairs a native ECKey with a JDK EC private key parsed from the PKCS#8 bytes that the native key
 * exports. Every getter answers from the JDK key. The ECDSA signature base in this package takes
 * the ecKey field so it can sign with the native key directly.
 */
package com.ibm.crypto.plus.provider;

import com.ibm.crypto.plus.provider.icc.ECKey;
import com.ibm.crypto.plus.provider.icc.ICCException;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.spec.ECParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;

/** The private half of a native EC key pair; its PKCS#8 encoding is read from the library. */
public final class ECPrivateKey implements java.security.interfaces.ECPrivateKey {

    private static final long serialVersionUID = 1L;

    /**
     * The field is transient, so the native key is not serialized. It is package-private so the
     * ECDSA signature base can use the native key without importing it again.
     */
    final transient ECKey ecKey;
    private final java.security.interfaces.ECPrivateKey key;

    ECPrivateKey(IBMJCEPlusProvider provider, ECKey ecKey) throws ICCException, GeneralSecurityException {
        this.ecKey = ecKey;
        key = (java.security.interfaces.ECPrivateKey) KeyFactory.getInstance("EC")
                .generatePrivate(new PKCS8EncodedKeySpec(ecKey.getPrivateKeyBytes()));
    }

    public BigInteger getS() {
        return key.getS();
    }

    public ECParameterSpec getParams() {
        return key.getParams();
    }

    public String getAlgorithm() {
        return key.getAlgorithm();
    }

    public String getFormat() {
        return key.getFormat();
    }

    public byte[] getEncoded() {
        return key.getEncoded();
    }
}
