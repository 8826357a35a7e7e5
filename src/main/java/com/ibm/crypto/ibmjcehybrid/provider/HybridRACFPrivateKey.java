package com.ibm.crypto.ibmjcehybrid.provider;

import java.security.Key;
import java.security.PrivateKey;

/**
 * One private key in two forms: the form the hardware provider IBMJCECCA uses and the form a
 * software provider uses. The hybrid classes hand each provider the form that fits it.
 */
public final class HybridRACFPrivateKey implements PrivateKey {

    private static final long serialVersionUID = 1L;

    private final Key ibmjceccaPrivateKey;
    private final Key ibmjcePrivateKey;

    public HybridRACFPrivateKey(Key ibmjceccaPrivateKey, Key ibmjcePrivateKey) {
        this.ibmjceccaPrivateKey = ibmjceccaPrivateKey;
        this.ibmjcePrivateKey = ibmjcePrivateKey;
    }

    public Key getIBMJCECCAPrivateKey() {
        return ibmjceccaPrivateKey;
    }

    public Key getIBMJCEPrivateKey() {
        return ibmjcePrivateKey;
    }

    public String getAlgorithm() {
        return ibmjcePrivateKey.getAlgorithm();
    }

    public String getFormat() {
        return ibmjcePrivateKey.getFormat();
    }

    public byte[] getEncoded() {
        return ibmjcePrivateKey.getEncoded();
    }

    @Override
    public String toString() {
        return "HybridRACFPrivateKey: " + getAlgorithm() + " (hardware form: "
                + (ibmjceccaPrivateKey == null ? null : ibmjceccaPrivateKey.getClass().getName())
                + ", software form: " + ibmjcePrivateKey.getClass().getName() + ")";
    }
}
