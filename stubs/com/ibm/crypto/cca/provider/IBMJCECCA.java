// Stand-in for the hardware provider "IBMJCECCA", which does its work on crypto cards. It offers
// the same algorithms as the IBMJCE stand-in, but no crypto hardware is present here: every
// operation fails with a ProviderException, so that IBMJCEHYBRID fails over to software.
package com.ibm.crypto.cca.provider;

import com.ibm.crypto.provider.IBMJCE;

import java.security.AlgorithmParameterGeneratorSpi;
import java.security.AlgorithmParameters;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.MessageDigestSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.KeySpec;

import javax.crypto.CipherSpi;
import javax.crypto.KeyAgreementSpi;
import javax.crypto.SecretKey;

/**
 * Instances are created for every type except AlgorithmParameters, so the ProviderException comes
 * only when an operation runs. Setting a cipher mode or padding and resetting a digest do nothing
 * instead of failing. The real provider carries these operations out on crypto cards, but here no
 * call ever produces a result.
 */
public final class IBMJCECCA extends Provider {

    private static final long serialVersionUID = 1L;

    public IBMJCECCA() {
        super("IBMJCECCA", "1.0", "IBMJCECCA stand-in: no crypto hardware present");
        for (Service s : new IBMJCE().getServices()) {
            putService(new NoHardwareService(this, s.getType(), s.getAlgorithm()));
        }
    }

    static ProviderException noHardware() {
        return new ProviderException("IBMJCECCA: no crypto hardware present");
    }

    private static final class NoHardwareService extends Service {
        NoHardwareService(Provider provider, String type, String algorithm) {
            super(provider, type, algorithm, IBMJCECCA.class.getName() + "$NoHardware" + type, null, null);
        }

        @Override
        public Object newInstance(Object constructorParameter) throws NoSuchAlgorithmException {
            switch (getType()) {
                case "Cipher": return new NoHardwareCipher();
                case "Signature": return new NoHardwareSignature();
                case "MessageDigest": return new NoHardwareMessageDigest();
                case "KeyPairGenerator": return new NoHardwareKeyPairGenerator();
                case "KeyFactory": return new NoHardwareKeyFactory();
                case "KeyAgreement": return new NoHardwareKeyAgreement();
                case "AlgorithmParameters":
                    // The JDK's own providers look parameters up by name in provider order; failing
                    // here, not in an operation, lets such a look-up pass on to the next provider.
                    throw new NoSuchAlgorithmException(noHardware().getMessage());
                default: return new NoHardwareAlgorithmParameterGenerator();
            }
        }
    }

    static final class NoHardwareCipher extends CipherSpi {
        protected void engineSetMode(String mode) { }
        protected void engineSetPadding(String padding) { }
        protected int engineGetBlockSize() { throw noHardware(); }
        protected int engineGetOutputSize(int inputLen) { throw noHardware(); }
        protected byte[] engineGetIV() { throw noHardware(); }
        protected AlgorithmParameters engineGetParameters() { throw noHardware(); }
        protected void engineInit(int opmode, Key key, SecureRandom random) { throw noHardware(); }
        protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random) { throw noHardware(); }
        protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random) { throw noHardware(); }
        protected byte[] engineUpdate(byte[] input, int offset, int len) { throw noHardware(); }
        protected int engineUpdate(byte[] input, int offset, int len, byte[] output, int outputOffset) { throw noHardware(); }
        protected byte[] engineDoFinal(byte[] input, int offset, int len) { throw noHardware(); }
        protected int engineDoFinal(byte[] input, int offset, int len, byte[] output, int outputOffset) { throw noHardware(); }
    }

    static final class NoHardwareSignature extends SignatureSpi {
        protected void engineInitVerify(PublicKey publicKey) { throw noHardware(); }
        protected void engineInitSign(PrivateKey privateKey) { throw noHardware(); }
        protected void engineUpdate(byte b) { throw noHardware(); }
        protected void engineUpdate(byte[] b, int off, int len) { throw noHardware(); }
        protected byte[] engineSign() { throw noHardware(); }
        protected boolean engineVerify(byte[] sigBytes) { throw noHardware(); }
        protected void engineSetParameter(AlgorithmParameterSpec params) { throw noHardware(); }
        @Deprecated protected void engineSetParameter(String param, Object value) { throw noHardware(); }
        @Deprecated protected Object engineGetParameter(String param) { throw noHardware(); }
    }

    static final class NoHardwareMessageDigest extends MessageDigestSpi {
        protected void engineUpdate(byte input) { throw noHardware(); }
        protected void engineUpdate(byte[] input, int offset, int len) { throw noHardware(); }
        protected byte[] engineDigest() { throw noHardware(); }
        protected void engineReset() { }
    }

    static final class NoHardwareKeyPairGenerator extends KeyPairGeneratorSpi {
        public void initialize(int keysize, SecureRandom random) { throw noHardware(); }
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) { throw noHardware(); }
        public KeyPair generateKeyPair() { throw noHardware(); }
    }

    static final class NoHardwareKeyFactory extends KeyFactorySpi {
        protected PublicKey engineGeneratePublic(KeySpec keySpec) { throw noHardware(); }
        protected PrivateKey engineGeneratePrivate(KeySpec keySpec) { throw noHardware(); }
        protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> keySpec) { throw noHardware(); }
        protected Key engineTranslateKey(Key key) { throw noHardware(); }
    }

    static final class NoHardwareKeyAgreement extends KeyAgreementSpi {
        protected void engineInit(Key key, SecureRandom random) { throw noHardware(); }
        protected void engineInit(Key key, AlgorithmParameterSpec params, SecureRandom random) { throw noHardware(); }
        protected Key engineDoPhase(Key key, boolean lastPhase) { throw noHardware(); }
        protected byte[] engineGenerateSecret() { throw noHardware(); }
        protected int engineGenerateSecret(byte[] sharedSecret, int offset) { throw noHardware(); }
        protected SecretKey engineGenerateSecret(String algorithm) { throw noHardware(); }
    }

    static final class NoHardwareAlgorithmParameterGenerator extends AlgorithmParameterGeneratorSpi {
        protected void engineInit(int size, SecureRandom random) { throw noHardware(); }
        protected void engineInit(AlgorithmParameterSpec genParamSpec, SecureRandom random) { throw noHardware(); }
        protected AlgorithmParameters engineGenerateParameters() { throw noHardware(); }
    }
}
