package com.ibm.crypto.ibmjcehybrid.provider;

import java.security.Provider;

/**
 * The hybrid provider. Each service is a class of this package that hands the work to the best
 * other installed provider for the algorithm (the hardware provider IBMJCECCA first where it
 * stands first) and fails over to the next one when that provider fails.
 */
public final class IBMJCEHYBRID extends Provider {

    private static final long serialVersionUID = 1L;

    private static final String p = "com.ibm.crypto.ibmjcehybrid.provider.";

    public IBMJCEHYBRID() {
        super("IBMJCEHYBRID", "1.0", "IBMJCEHYBRID provider: hardware crypto with failover to software");
        HybridUtils.traceEnvironment();

        put("Cipher.AES", p + "AESCipherHybrid");
        put("Cipher.RSA", p + "RSACipherHybrid");

        put("MessageDigest.SHA", p + "SHADigestHybrid");
        put("MessageDigest.SHA2", p + "SHA2DigestHybrid");
        put("MessageDigest.SHA3", p + "SHA3DigestHybrid");
        put("MessageDigest.SHA5", p + "SHA5DigestHybrid");

        put("Signature.SHA1withDSA", p + "SHA1withDSAHybrid");
        put("Signature.SHA1withRSA", p + "SHA1withRSAHybrid");
        put("Signature.SHA2withRSA", p + "SHA2withRSAHybrid");
        put("Signature.SHA3withRSA", p + "SHA3withRSAHybrid");
        put("Signature.SHA5withRSA", p + "SHA5withRSAHybrid");
        put("Signature.SHA1withECDSA", p + "SHA1withECDSAHybrid");
        put("Signature.SHA224withECDSA", p + "SHA224withECDSAHybrid");
        put("Signature.SHA2withECDSA", p + "SHA2withECDSAHybrid");
        put("Signature.SHA3withECDSA", p + "SHA3withECDSAHybrid");
        put("Signature.SHA5withECDSA", p + "SHA5withECDSAHybrid");
        put("Signature.ECDSAforSSL", p + "ECDSAforSSLHybrid");
        put("Signature.RSAPSS", p + "RSAPSSSignatureHybrid");

        put("KeyPairGenerator.EC", p + "ECKeyPairGeneratorHybrid");
        put("KeyPairGenerator.RSAPSS", p + "RSAPSSKeyPairGeneratorHybrid");
        put("KeyFactory.EC", p + "ECKeyFactoryHybrid");
        put("KeyFactory.RSAPSS", p + "RSAPSSKeyFactoryHybrid");
        put("AlgorithmParameters.EC", p + "ECParametersHybrid");
        put("AlgorithmParameters.RSAPSS", p + "PSSParametersHybrid");
        put("AlgorithmParameterGenerator.EC", p + "ECParameterGeneratorHybrid");
        put("KeyAgreement.ECDH", p + "ECDHKeyAgreementHybrid");
    }
}
