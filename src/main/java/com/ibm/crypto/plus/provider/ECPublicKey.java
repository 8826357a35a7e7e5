/*
 * Pairs a native ECKey with an equivalent JDK EC public key built in the constructor. The native
 * parameters are decoded into an ECParameterSpec through the JDK's EC AlgorithmParameters, and the
 * native point is decoded against that spec's curve. A KeyFactory then combines the two, and every
 * getter answers from the JDK key.
 */
package com.ibm.crypto.plus.provider;

import com.ibm.crypto.plus.provider.icc.ECKey;
import com.ibm.crypto.plus.provider.icc.ICCException;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;

/** The public half of a native EC key pair, from the library's parameters and point. */
public final class ECPublicKey implements java.security.interfaces.ECPublicKey {

    private static final long serialVersionUID = 1L;

    final transient ECKey ecKey;
    private final java.security.interfaces.ECPublicKey key;

    ECPublicKey(IBMJCEPlusProvider provider, ECKey ecKey)
            throws ICCException, GeneralSecurityException, IOException {
        this.ecKey = ecKey;
        AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
        // init(byte[]) parses the DER parameters and can throw IOException, which is why the
        // constructor declares it.
        parameters.init(ecKey.getParameters());
        ECParameterSpec spec = parameters.getParameterSpec(ECParameterSpec.class);
        // decodePoint accepts only the uncompressed form sized to this curve and throws
        // InvalidKeyException for anything else.
        ECPoint w = ECParameters.decodePoint(ecKey.getPublicKeyBytes(), spec.getCurve());
        key = (java.security.interfaces.ECPublicKey) KeyFactory.getInstance("EC")
                .generatePublic(new ECPublicKeySpec(w, spec));
    }

    public ECPoint getW() {
        return key.getW();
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
