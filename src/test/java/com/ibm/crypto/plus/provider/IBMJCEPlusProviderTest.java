/*
 * Exercises an EC provider end to end. It registers the provider with java.security.Security and
 * instantiates each of its seven services. It checks the parameter rules of the key pair generator
 * and the parameter generator. It also pins down the exception each real operation ends in.
 */
package com.ibm.crypto.plus.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.AlgorithmParameterGenerator;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.ProviderException;
import java.security.Security;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.RSAKeyGenParameterSpec;

import org.junit.jupiter.api.Test;

class IBMJCEPlusProviderTest {

    /**
     * JUnit builds a new test instance per test method by default, so each test works on its own
     * provider object.
     */
    private final IBMJCEPlusProvider provider = new IBMJCEPlusProvider();

    @Test
    void registersAndCreatesItsSpis() throws Exception {
        // Registration is needed only for the lookups by provider name below; the finally block
        // removes it so the global provider list is left as it was.
        Security.addProvider(provider);
        try {
            assertSame(provider, Security.getProvider(provider.getName()));
            assertSame(provider, KeyPairGenerator.getInstance("EC", provider.getName()).getProvider());
            assertSame(provider, Signature.getInstance("SHA256withECDSA", provider.getName()).getProvider());
            assertSame(provider, AlgorithmParameterGenerator.getInstance("EC", provider.getName()).getProvider());
        } finally {
            Security.removeProvider(provider.getName());
        }
        // The service table is read from the provider object itself, so it still works after the
        // provider is removed from Security.
        assertEquals(7, provider.getServices().size());
        for (Provider.Service service : provider.getServices()) {
            // newInstance must build exactly the class each service names, so a mistyped class
            // name in the service table fails here.
            assertEquals(service.getClassName(), service.newInstance(null).getClass().getName());
        }
    }

    @Test
    void keyPairGeneratorTakesCurvesAndRefusesOthers() throws Exception {
        ECKeyPairGenerator spi = new ECKeyPairGenerator(provider);
        // Both an unknown curve name and a non-EC spec are refused before any state changes.
        assertThrows(InvalidAlgorithmParameterException.class,
                () -> spi.initialize(new ECGenParameterSpec("no-such-curve"), null));
        assertThrows(InvalidAlgorithmParameterException.class,
                () -> spi.initialize(new RSAKeyGenParameterSpec(2048, RSAKeyGenParameterSpec.F4), null));

        ECParameterSpec p256 = curve("secp256r1");
        spi.initialize(p256, null);
        assertNull(spi.paramSpec, "a named curve's parameters go by its OID");
        // This has the same curve, generator and order as secp256r1 but a cofactor of 2. It no
        // longer matches the named curve, so the generator keeps the spec object itself.
        ECParameterSpec explicit = new ECParameterSpec(p256.getCurve(), p256.getGenerator(), p256.getOrder(), 2);
        spi.initialize(explicit, null);
        assertSame(explicit, spi.paramSpec);
        // Initializing by key size clears any explicit spec that was stored earlier.
        spi.initialize(384, null);
        assertNull(spi.paramSpec);
    }

    @Test
    void parameterGeneratorRules() throws Exception {
        AlgorithmParameterGenerator generator = AlgorithmParameterGenerator.getInstance("EC", provider);
        assertNull(generator.generateParameters(), "nothing to generate before init");
        // A size of 255 is refused while 256 is accepted; the later init with an RSA spec is also
        // accepted, and its failure only shows up at generation.
        assertThrows(InvalidParameterException.class, () -> generator.init(255));
        generator.init(256);
        generator.init(new RSAKeyGenParameterSpec(2048, RSAKeyGenParameterSpec.F4));
        assertInstanceOf(ProviderException.class, assertThrows(ProviderException.class,
                generator::generateParameters).getCause());
    }

    /** Every plus job stops before its result: the names and the native binding's strings are hidden. */
    @Test
    void jobsStopOnTheHiddenStrings() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC", provider);
        kpg.initialize(new ECGenParameterSpec("secp384r1"));
        // With a valid named curve, generation still ends in a LinkageError instead of returning a
        // key pair.
        assertThrows(LinkageError.class, kpg::generateKeyPair);

        // The private key comes from SunEC, so only initSign runs in the provider under test.
        KeyPairGenerator jdk = KeyPairGenerator.getInstance("EC", "SunEC");
        Signature signature = Signature.getInstance("SHA256withECDSA", provider);
        assertThrows(LinkageError.class, () -> signature.initSign(jdk.generateKeyPair().getPrivate()));

        AlgorithmParameterGenerator generator = AlgorithmParameterGenerator.getInstance("EC", provider);
        generator.init(256);
        assertInstanceOf(NoSuchAlgorithmException.class, assertThrows(ProviderException.class,
                generator::generateParameters).getCause());
    }

    /**
     * Turns a curve name into explicit EC parameters using whichever installed provider serves
     * AlgorithmParameters for EC.
     */
    private static ECParameterSpec curve(String name) throws Exception {
        AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
        parameters.init(new ECGenParameterSpec(name));
        return parameters.getParameterSpec(ECParameterSpec.class);
    }
}
