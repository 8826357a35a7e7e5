package com.ibm.crypto.plus.provider.icc;

import java.lang.ref.Cleaner;
import java.security.SecureRandom;

/**
 * An EC key held by the native crypto library. Parameters travel DER encoded, private keys
 * PKCS#8 encoded and public keys as an encoded curve point. Random numbers come from the
 * library itself, so the SecureRandom of the generate methods is not used.
 */
public final class ECKey {

    /** Frees each native key once its ECKey is unreachable. */
    private static final Cleaner CLEANER = Cleaner.create();

    private final ICCContext context;
    private final long ecKeyId;

    private ECKey(ICCContext context, long ecKeyId) {
        this.context = context;
        this.ecKeyId = ecKeyId;
        long contextId = context.getId();
        CLEANER.register(this, () -> {
            try {
                NativeInterface.ECKEY_delete(contextId, ecKeyId);
            } catch (ICCException e) {
                // nothing holds the key any more, so there is no one to tell
            }
        });
    }

    /** Generates a key pair on a named curve, given by name or dotted OID. */
    public static ECKey generateKeyPair(ICCContext context, String curveName, SecureRandom random)
            throws ICCException {
        return new ECKey(context, NativeInterface.ECKEY_generate(context.getId(), curveName));
    }

    /** Generates a key pair on the curve of DER encoded parameters. */
    public static ECKey generateKeyPair(ICCContext context, byte[] parameters, SecureRandom random)
            throws ICCException {
        return new ECKey(context, NativeInterface.ECKEY_generate(context.getId(), parameters));
    }

    /** Generates a key pair on the library's curve of the given size. */
    public static ECKey generateKeyPair(ICCContext context, int numBits, SecureRandom random)
            throws ICCException {
        return new ECKey(context, NativeInterface.ECKEY_generate(context.getId(), numBits));
    }

    public static byte[] generateParameters(ICCContext context, int numBits) throws ICCException {
        return NativeInterface.ECKEY_generateParameters(context.getId(), numBits);
    }

    public static byte[] generateParameters(ICCContext context, String curveName) throws ICCException {
        return NativeInterface.ECKEY_generateParameters(context.getId(), curveName);
    }

    public static ECKey createPrivateKey(ICCContext context, byte[] privateKeyBytes) throws ICCException {
        return new ECKey(context, NativeInterface.ECKEY_createPrivateKey(context.getId(), privateKeyBytes));
    }

    public static ECKey createPublicKey(ICCContext context, byte[] publicKeyBytes, byte[] parameters)
            throws ICCException {
        return new ECKey(context,
                NativeInterface.ECKEY_createPublicKey(context.getId(), publicKeyBytes, parameters));
    }

    public byte[] getParameters() {
        return NativeInterface.ECKEY_getParameters(context.getId(), ecKeyId);
    }

    public byte[] getPrivateKeyBytes() throws ICCException {
        return NativeInterface.ECKEY_getPrivateKeyBytes(context.getId(), ecKeyId);
    }

    public byte[] getPublicKeyBytes() throws ICCException {
        return NativeInterface.ECKEY_getPublicKeyBytes(context.getId(), ecKeyId);
    }

    /** Signs a message digest with this private key; the result is a DER ECDSA signature. */
    public byte[] signDatawithECDSA(byte[] digest) throws ICCException {
        return NativeInterface.ECKEY_signDatawithECDSA(context.getId(), digest, digest.length, ecKeyId);
    }

    public boolean verifyDatawithECDSA(byte[] digest, byte[] sigBytes) throws ICCException {
        return NativeInterface.ECKEY_verifyDatawithECDSA(context.getId(), digest, digest.length,
                sigBytes, sigBytes.length, ecKeyId);
    }
}
