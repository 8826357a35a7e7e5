// Stand-in for the software provider "IBMJCE" that IBMJCEHYBRID routes work to. It registers the
// algorithm names the hybrid classes use and hands each instance on to the JDK's own provider of
// the standard name; EC parameter generation, which no JDK provider offers, it does itself.
package com.ibm.crypto.provider;

import java.security.AlgorithmParameterGeneratorSpi;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;

/**
 * Each registered name creates an instance of the first installed provider outside the IBMJCE
 * family that offers the mapped standard name. Results, defaults and accepted parameters are
 * therefore that provider's, and a name with no such provider fails with NoSuchAlgorithmException.
 * The real IBMJCE implements its algorithms itself and registers far more names than this table.
 */
public final class IBMJCE extends Provider {

    private static final long serialVersionUID = 1L;

    /** type, name the hybrid uses, standard name of the JDK's service doing the work */
    private static final String[][] SERVICES = {
        {"MessageDigest", "SHA", "SHA-1"},
        {"MessageDigest", "SHA2", "SHA-256"},
        {"MessageDigest", "SHA3", "SHA-384"},
        {"MessageDigest", "SHA5", "SHA-512"},
        {"Signature", "SHA1withDSA", "SHA1withDSA"},
        {"Signature", "SHA1withRSA", "SHA1withRSA"},
        {"Signature", "SHA2withRSA", "SHA256withRSA"},
        {"Signature", "SHA3withRSA", "SHA384withRSA"},
        {"Signature", "SHA5withRSA", "SHA512withRSA"},
        {"Signature", "SHA1withECDSA", "SHA1withECDSA"},
        {"Signature", "SHA224withECDSA", "SHA224withECDSA"},
        {"Signature", "SHA2withECDSA", "SHA256withECDSA"},
        {"Signature", "SHA3withECDSA", "SHA384withECDSA"},
        {"Signature", "SHA5withECDSA", "SHA512withECDSA"},
        {"Signature", "ECDSAforSSL", "NONEwithECDSA"},
        {"Signature", "RSAPSS", "RSASSA-PSS"},
        {"KeyPairGenerator", "EC", "EC"},
        {"KeyPairGenerator", "RSAPSS", "RSASSA-PSS"},
        {"KeyFactory", "EC", "EC"},
        {"KeyFactory", "RSAPSS", "RSASSA-PSS"},
        {"AlgorithmParameters", "EC", "EC"},
        {"AlgorithmParameters", "RSAPSS", "RSASSA-PSS"},
        {"KeyAgreement", "ECDH", "ECDH"},
        {"Cipher", "AES", "AES"},
        {"Cipher", "AES/GCM/NoPadding", "AES/GCM/NoPadding"},
        {"Cipher", "RSA", "RSA"},
    };

    public IBMJCE() {
        super("IBMJCE", "1.0", "IBMJCE stand-in: hands the work to the JDK's providers");
        for (String[] s : SERVICES) {
            putService(new JdkService(this, s[0], s[1], s[2]));
        }
        putService(new Service(this, "AlgorithmParameterGenerator", "EC",
                ECParameterGenerator.class.getName(), null, null));
    }

    /** The first installed provider, not one of the IBMJCE* family, that offers type.algorithm. */
    static Provider.Service jdkService(String type, String algorithm) throws NoSuchAlgorithmException {
        for (Provider p : Security.getProviders()) {
            Provider.Service s = p.getName().startsWith("IBMJCE") ? null : p.getService(type, algorithm);
            if (s != null) {
                return s;
            }
        }
        throw new NoSuchAlgorithmException("no JDK provider for " + type + "." + algorithm);
    }

    private static final class JdkService extends Service {
        private final String jdkName;

        JdkService(Provider provider, String type, String name, String jdkName) {
            super(provider, type, name, jdkName, null, null);
            this.jdkName = jdkName;
        }

        @Override
        public Object newInstance(Object constructorParameter) throws NoSuchAlgorithmException {
            return jdkService(getType(), jdkName).newInstance(constructorParameter);
        }
    }

    /** EC domain parameters for a named curve, chosen by name or by key size. */
    public static final class ECParameterGenerator extends AlgorithmParameterGeneratorSpi {
        private String curve = "secp256r1";

        @Override
        protected void engineInit(int size, SecureRandom random) {
            switch (size) {
                case 256: curve = "secp256r1"; break;
                case 384: curve = "secp384r1"; break;
                case 521: curve = "secp521r1"; break;
                default: throw new InvalidParameterException("No named curve of " + size + " bits");
            }
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            if (!(spec instanceof ECGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("ECGenParameterSpec expected");
            }
            curve = ((ECGenParameterSpec) spec).getName();
        }

        @Override
        protected AlgorithmParameters engineGenerateParameters() {
            try {
                AlgorithmParameters params = AlgorithmParameters.getInstance("EC",
                        jdkService("AlgorithmParameters", "EC").getProvider());
                params.init(new ECGenParameterSpec(curve));
                return params;
            } catch (Exception e) {
                throw new java.security.ProviderException("Cannot generate EC parameters for " + curve, e);
            }
        }
    }
}
