/*
 * Base of the ECDSA SignatureSpis. Each init picks a native ECKey and starts a fresh MessageDigest
 * of the subclass's algorithm; updates go only to that digest, and sign or verify hands the
 * finished digest to the native key. Keys of this package reuse their native key, while other EC
 * keys are imported into the library through the provider's context. Library failures become the
 * checked exceptions that each engine method declares.
 */
package com.ibm.crypto.plus.provider;

import com.ibm.crypto.plus.provider.icc.ECKey;
import com.ibm.crypto.plus.provider.icc.ICCException;

import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.spec.ECParameterSpec;

/**
 * Base of the ECDSA signatures: the message goes through the digest that the subclass names,
 * and the native library signs or verifies the digest with the EC key.
 */
abstract class t extends SignatureSpi {

    private final IBMJCEPlusProvider provider;
    private final String digestAlgorithm;
    private MessageDigest digest;
    private ECKey key;

    t(IBMJCEPlusProvider provider, String digestAlgorithm) {
        this.provider = provider;
        this.digestAlgorithm = digestAlgorithm;
    }

    @Override
    protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
        try {
            // A key of this package already holds its native key, so no import is needed.
            if (privateKey instanceof ECPrivateKey) {
                key = ((ECPrivateKey) privateKey).ecKey;
            } else if (privateKey instanceof java.security.interfaces.ECPrivateKey) {
                // Any other EC private key is imported into the library from its encoded form.
                key = ECKey.createPrivateKey(provider.a(), privateKey.getEncoded());
            } else {
                throw new InvalidKeyException("Not an EC private key");
            }
        } catch (ICCException e) {
            // The ICCException is wrapped so that callers see the InvalidKeyException the SPI
            // declares.
            throw new InvalidKeyException(e.getMessage(), e);
        }
        // A new digest on each init drops any data hashed before it, so every init starts a fresh
        // message.
        digest = newDigest();
    }

    @Override
    protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
        try {
            if (publicKey instanceof ECPublicKey) {
                key = ((ECPublicKey) publicKey).ecKey;
            } else if (publicKey instanceof java.security.interfaces.ECPublicKey) {
                java.security.interfaces.ECPublicKey ecPublicKey = (java.security.interfaces.ECPublicKey) publicKey;
                ECParameterSpec params = ecPublicKey.getParams();
                // Other public keys are rebuilt in the library from the uncompressed point and the
                // explicit DER parameters from ECParameters.a, not from a curve name.
                key = ECKey.createPublicKey(provider.a(),
                        ECParameters.encodePoint(ecPublicKey.getW(), params.getCurve()), ECParameters.a(params));
            } else {
                throw new InvalidKeyException("Not an EC public key");
            }
        } catch (ICCException e) {
            throw new InvalidKeyException(e.getMessage(), e);
        }
        digest = newDigest();
    }

    private MessageDigest newDigest() {
        try {
            return MessageDigest.getInstance(digestAlgorithm);
        } catch (NoSuchAlgorithmException e) {
            // provider.a wraps the missing digest algorithm in an unchecked ProviderException,
            // because the init methods declare only InvalidKeyException.
            throw provider.a(e.getMessage(), e);
        }
    }

    @Override
    protected void engineUpdate(byte b) {
        digest.update(b);
    }

    @Override
    protected void engineUpdate(byte[] b, int off, int len) {
        digest.update(b, off, len);
    }

    @Override
    protected byte[] engineSign() throws SignatureException {
        try {
            // digest() also resets the digest, so a later sign or verify without a new init hashes
            // only the data sent after this call.
            return key.signDatawithECDSA(digest.digest());
        } catch (ICCException e) {
            throw new SignatureException(e.getMessage(), e);
        }
    }

    @Override
    protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
        try {
            return key.verifyDatawithECDSA(digest.digest(), sigBytes);
        } catch (ICCException e) {
            throw new SignatureException(e.getMessage(), e);
        }
    }

    @Override
    @Deprecated
    protected void engineSetParameter(String param, Object value) {
        // Both deprecated parameter methods reject every name, since no parameter is supported.
        throw new InvalidParameterException("No parameter accepted");
    }

    @Override
    @Deprecated
    protected Object engineGetParameter(String param) {
        throw new InvalidParameterException("No parameter accepted");
    }
}
