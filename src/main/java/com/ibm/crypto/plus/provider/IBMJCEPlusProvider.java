package com.ibm.crypto.plus.provider;

import com.ibm.crypto.plus.provider.icc.ICCContext;
import com.ibm.crypto.plus.provider.icc.ICCException;

import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.ProviderException;
import java.security.SecureRandom;

/**
 * JCA provider of EC key pair generation, EC parameter generation and ECDSA through the native
 * crypto library. Its SPIs take the provider in their constructors, so its services create them.
 */
public final class IBMJCEPlusProvider extends Provider {

    private static final long serialVersionUID = 1L;

    private transient ICCContext context;

    public IBMJCEPlusProvider() {
        super("IBMJCEPlus", "17", "EC key pair and parameter generation, ECDSA");
        putService(new PlusService(this, "KeyPairGenerator", "EC", ECKeyPairGenerator.class));
        putService(new PlusService(this, "AlgorithmParameterGenerator", "EC", ECParameterGenerator.class));
        putService(new PlusService(this, "Signature", "SHA1withECDSA", ECDSASignature$SHA1withECDSA.class));
        putService(new PlusService(this, "Signature", "SHA224withECDSA", ECDSASignature$SHA224withECDSA.class));
        putService(new PlusService(this, "Signature", "SHA256withECDSA", ECDSASignature$SHA256withECDSA.class));
        putService(new PlusService(this, "Signature", "SHA384withECDSA", ECDSASignature$SHA384withECDSA.class));
        putService(new PlusService(this, "Signature", "SHA512withECDSA", ECDSASignature$SHA512withECDSA.class));
    }

    /** The context of the native library, created on first use. */
    synchronized ICCContext a() throws ICCException {
        if (context == null) {
            context = new ICCContext(false);
        }
        return context;
    }

    /** The caller's SecureRandom, or a default one when it gives none. */
    SecureRandom a(SecureRandom random) {
        return random != null ? random : new SecureRandom();
    }

    ProviderException a(String message, Throwable cause) {
        return new ProviderException(message, cause);
    }

    private static final class PlusService extends Provider.Service {

        private final Class<?> spi;

        PlusService(IBMJCEPlusProvider provider, String type, String algorithm, Class<?> spi) {
            super(provider, type, algorithm, spi.getName(), null, null);
            this.spi = spi;
        }

        @Override
        public Object newInstance(Object constructorParameter) throws NoSuchAlgorithmException {
            try {
                return spi.getConstructor(IBMJCEPlusProvider.class).newInstance(getProvider());
            } catch (ReflectiveOperationException e) {
                throw new NoSuchAlgorithmException("Cannot create " + getType() + "." + getAlgorithm(), e);
            }
        }
    }
}
