/*
 * Exercises the IBMJCEHYBRID provider, with IBMJCECCA installed first and IBMJCE second, and
 * checks its results against the JDK's own providers. The tests cover ciphers, digests,
 * signatures, key and parameter generation, and key agreement. They also cover the failover rules:
 * work that fails in one provider is replayed in the next from cached data, a failure past what is
 * cached cannot fail over, and when every provider fails, all their exceptions are kept. The key
 * pairs are made once by the JDK and shared by every test. The system property "fail" forces a
 * provider failure.
 */
package com.ibm.crypto.ibmjcehybrid.provider;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.crypto.cca.provider.IBMJCECCA;
import com.ibm.crypto.provider.IBMJCE;

import java.nio.charset.StandardCharsets;
import java.security.*;
import java.security.interfaces.ECPublicKey;
import java.security.spec.*;
import java.util.Arrays;
import java.util.HexFormat;
import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The jobs through IBMJCEHYBRID, with IBMJCECCA (no hardware) first and IBMJCE second. */
class IBMJCEHYBRIDTest {

    static final String H = "IBMJCEHYBRID";
    static final byte[] TEXT = "The quick brown fox jumps over the lazy dog".getBytes(StandardCharsets.UTF_8);
    static KeyPair rsa;
    static KeyPair ec;

    /**
     * IBMJCECCA is placed at position 1 and IBMJCE at position 2 so they are tried in that order,
     * and the hybrid itself is appended last. The shared keys come from SunRsaSign and SunEC, so
     * they do not depend on the providers under test.
     */
    @BeforeAll
    static void install() throws Exception {
        Security.insertProviderAt(new IBMJCECCA(), 1);
        Security.insertProviderAt(new IBMJCE(), 2);
        Security.addProvider(new IBMJCEHYBRID());
        // This uses SunRsaSign's default RSA size; cipherKeySizeIsTheKeys expects 2048 bits from
        // it.
        rsa = KeyPairGenerator.getInstance("RSA", "SunRsaSign").generateKeyPair();
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC", "SunEC");
        g.initialize(new ECGenParameterSpec("secp256r1"));
        ec = g.generateKeyPair();
    }

    @AfterAll
    static void uninstall() {
        // Removing the providers by name undoes the installs, so later tests in the JVM see the
        // default provider list.
        for (String name : new String[] {"IBMJCECCA", "IBMJCE", H}) {
            Security.removeProvider(name);
        }
    }

    @Test
    void aesEncryptsAfterFailoverFromHardware() throws Exception {
        // The key comes from SunJCE so that the hybrid's output can be checked by a provider
        // outside the failover chain.
        SecretKey key = KeyGenerator.getInstance("AES", "SunJCE").generateKey();
        IvParameterSpec iv = new IvParameterSpec(new byte[16]);
        Cipher cbc = Cipher.getInstance("AES/CBC/PKCS5Padding", H);
        cbc.init(Cipher.ENCRYPT_MODE, key, iv);
        // TEXT is 43 bytes, so it is encrypted in two pieces, 20 bytes and then 23, to check that
        // buffered input carries across update and doFinal.
        byte[] ct = cbc.update(TEXT, 0, 20);
        ct = concat(ct, cbc.doFinal(TEXT, 20, TEXT.length - 20));
        Cipher jdk = Cipher.getInstance("AES/CBC/PKCS5Padding", "SunJCE");
        jdk.init(Cipher.DECRYPT_MODE, key, iv);
        // SunJCE decrypting the hybrid's ciphertext back to TEXT confirms the two-piece
        // encryption.
        assertArrayEquals(TEXT, jdk.doFinal(ct));
        // IBMJCECCA was tried and invalidated for AES: IBMJCE is now the best provider.
        assertEquals("IBMJCE", AlgorithmTable.getStateData("Cipher", "AES").getCurrentBestProvider());

        // a short output buffer leaves the cipher where it was: the repeated call goes on from the earlier data
        Cipher noPadding = Cipher.getInstance("AES/CBC/NoPadding", H);
        noPadding.init(Cipher.ENCRYPT_MODE, key, iv);
        ct = new byte[32];
        // The first 16 bytes fill one block and give 16 bytes of output at offset 0.
        noPadding.update(TEXT, 0, 16, ct, 0);
        // The second block needs 16 bytes of room but only 4 are given, so update throws
        // ShortBufferException.
        assertThrows(ShortBufferException.class, () -> noPadding.update(TEXT, 16, 16, new byte[4], 0));
        // Finishing with the same second block must give what one uninterrupted 32-byte pass
        // gives, and SunJCE's one-shot result checks this.
        noPadding.doFinal(TEXT, 16, 16, ct, 16);
        jdk = Cipher.getInstance("AES/CBC/NoPadding", "SunJCE");
        jdk.init(Cipher.ENCRYPT_MODE, key, iv);
        assertArrayEquals(jdk.doFinal(TEXT, 0, 32), ct);

        // Both sides use the same spec and AAD. SunJCE decryption fails on any tag mismatch, so
        // success also checks the tag and the AAD handling.
        GCMParameterSpec gcm = new GCMParameterSpec(128, new byte[12]);
        byte[] aad = "header".getBytes(StandardCharsets.UTF_8);
        Cipher enc = Cipher.getInstance("AES/GCM/NoPadding", H);
        enc.init(Cipher.ENCRYPT_MODE, key, gcm);
        enc.updateAAD(aad);
        ct = enc.doFinal(TEXT);
        jdk = Cipher.getInstance("AES/GCM/NoPadding", "SunJCE");
        jdk.init(Cipher.DECRYPT_MODE, key, gcm);
        jdk.updateAAD(aad);
        assertArrayEquals(TEXT, jdk.doFinal(ct));
    }

    @Test
    void cipherKeySizeIsTheKeys() throws Exception {
        SecretKey aes = KeyGenerator.getInstance("AES", "SunJCE").generateKey();
        // The AES key size is its encoded length in bits; for example, a 16-byte key gives 128.
        assertEquals(aes.getEncoded().length * 8, new AESCipherHybrid().engineGetKeySize(aes));
        // The RACF key here has only the software RSA form (the first argument is null), and its
        // size comes from the 2048-bit modulus.
        assertEquals(2048, new RSACipherHybrid().engineGetKeySize(new HybridRACFPrivateKey(null, rsa.getPrivate())));
    }

    @Test
    void digestsOfAbc() throws Exception {
        // The hex lengths of 40, 64, 96 and 128 digits show the output sizes of SHA-1, SHA-256,
        // SHA-384 and SHA-512 for the hybrid names SHA, SHA2, SHA3 and SHA5, each over "abc".
        String[][] expected = {
            {"SHA", "a9993e364706816aba3e25717850c26c9cd0d89d"},
            {"SHA2", "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad"},
            {"SHA3", "cb00753f45a35e8bb5a03d699ac65007272c32ab0eded1631a8b605a43ff5bed8086072ba1e7cc2358baeca134c825a7"},
            {"SHA5", "ddaf35a193617abacc417349ae20413112e6fa4e89a97ea20a9eeee64b55d39a2192992a274fc1a836ba3c23a3feebbd454d4423643ce80e2a9ac94fa54ca49f"},
        };
        for (String[] e : expected) {
            MessageDigest md = MessageDigest.getInstance(e[0], H);
            // Feeding 'a' as one byte and then "bc" as an array checks that both update forms feed
            // the same digest.
            md.update((byte) 'a');
            md.update("bc".getBytes(StandardCharsets.US_ASCII));
            // The algorithm name is the assertion message, so a failure names the digest.
            assertEquals(e[1], HexFormat.of().formatHex(md.digest()), e[0]);
        }
    }

    @Test
    void signaturesVerifyWithTheJdk() throws Exception {
        // This PSS spec uses SHA-256 for both the hash and MGF1, a 32-byte salt and trailer field
        // 1. It goes to both sides because PSS verification needs matching parameters.
        PSSParameterSpec pss = new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1);
        // ECDSAforSSL signs a precomputed value, so its case feeds the SHA-256 of TEXT, and the
        // JDK side uses NONEwithECDSA, which signs its input as given.
        byte[] digest = MessageDigest.getInstance("SHA-256", "SUN").digest(TEXT);
        // Each row holds the hybrid name, the key pair, the JDK name, the JDK provider, the PSS
        // parameters or null, and the data to sign.
        Object[][] cases = {
            {"SHA2withRSA", rsa, "SHA256withRSA", "SunRsaSign", null, TEXT},
            {"SHA5withECDSA", ec, "SHA512withECDSA", "SunEC", null, TEXT},
            {"RSAPSS", rsa, "RSASSA-PSS", "SunRsaSign", pss, TEXT},
            {"ECDSAforSSL", ec, "NONEwithECDSA", "SunEC", null, digest},
        };
        for (Object[] c : cases) {
            KeyPair kp = (KeyPair) c[1];
            Signature signer = Signature.getInstance((String) c[0], H);
            Signature verifier = Signature.getInstance((String) c[2], (String) c[3]);
            if (c[4] != null) {
                signer.setParameter((PSSParameterSpec) c[4]);
                verifier.setParameter((PSSParameterSpec) c[4]);
            }
            signer.initSign(kp.getPrivate());
            signer.update((byte[]) c[5]);
            verifier.initVerify(kp.getPublic());
            verifier.update((byte[]) c[5]);
            assertTrue(verifier.verify(signer.sign()), (String) c[0]);
        }
    }

    @Test
    void keysParametersAndAgreement() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC", H);
        kpg.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair a = kpg.generateKeyPair();
        KeyPair b = kpg.generateKeyPair();
        // A secp256r1 key has a 256-bit field.
        assertEquals(256, ((ECPublicKey) a.getPublic()).getParams().getCurve().getField().getFieldSize());
        KeyFactory kf = KeyFactory.getInstance("EC", H);
        // Rebuilding the public key from its X.509 encoding must give an equal key.
        assertEquals(a.getPublic(), kf.generatePublic(new X509EncodedKeySpec(a.getPublic().getEncoded())));

        KeyPairGenerator pssGen = KeyPairGenerator.getInstance("RSAPSS", H);
        pssGen.initialize(1024);
        KeyPair p = pssGen.generateKeyPair();
        RSAPublicKeySpec spec = KeyFactory.getInstance("RSAPSS", H).getKeySpec(p.getPublic(), RSAPublicKeySpec.class);
        // The modulus taken from the key spec must have the 1024 bits requested.
        assertEquals(1024, spec.getModulus().bitLength());

        AlgorithmParameters ecParams = AlgorithmParameters.getInstance("EC", H);
        ecParams.init(new ECGenParameterSpec("secp384r1"));
        AlgorithmParameters jdkParams = AlgorithmParameters.getInstance("EC", "SunEC");
        jdkParams.init(new ECGenParameterSpec("secp384r1"));
        // The encoding for the named curve must match SunEC byte for byte.
        assertArrayEquals(jdkParams.getEncoded(), ecParams.getEncoded());
        PSSParameterSpec pss = new PSSParameterSpec("SHA-384", "MGF1", MGF1ParameterSpec.SHA384, 48, 1);
        AlgorithmParameters pssParams = AlgorithmParameters.getInstance("RSAPSS", H);
        pssParams.init(pss);
        assertEquals(48, pssParams.getParameterSpec(PSSParameterSpec.class).getSaltLength());

        AlgorithmParameterGenerator apg = AlgorithmParameterGenerator.getInstance("EC", H);
        apg.init(521);
        ECParameterSpec generated = apg.generateParameters().getParameterSpec(ECParameterSpec.class);
        // The parameters were asked for at 521 bits, so the generated curve must report a 521-bit
        // field.
        assertEquals(521, generated.getCurve().getField().getFieldSize());

        KeyAgreement ka = KeyAgreement.getInstance("ECDH", H);
        ka.init(a.getPrivate());
        ka.doPhase(b.getPublic(), true);
        KeyAgreement kb = KeyAgreement.getInstance("ECDH", H);
        kb.init(b.getPrivate());
        kb.doPhase(a.getPublic(), true);
        // Each side combines its own private key with the other side's public key, and ECDH must
        // give both the same secret.
        assertArrayEquals(ka.generateSecret(), kb.generateSecret());
    }

    @Test
    void racfKeyGivesEachProviderItsForm() throws Exception {
        // The hardware form is a key software RSA cannot use: decryption only works if IBMJCE got
        // the software form.
        HybridRACFKeyContainer container = new HybridRACFKeyContainer(null, null,
                new HybridRACFPrivateKey(ec.getPrivate(), rsa.getPrivate()));
        // The JDK encrypts under the software public key, so only the matching software private
        // key can recover TEXT.
        Cipher jdk = Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE");
        jdk.init(Cipher.ENCRYPT_MODE, rsa.getPublic());
        byte[] ct = jdk.doFinal(TEXT);
        Cipher hybrid = Cipher.getInstance("RSA/ECB/PKCS1Padding", H);
        hybrid.init(Cipher.DECRYPT_MODE, container.getPrivateKey());
        assertArrayEquals(TEXT, hybrid.doFinal(ct));

        // Signing uses the same container key, and SunRsaSign verifies it with the software public
        // key.
        Signature signer = Signature.getInstance("SHA2withRSA", H);
        signer.initSign(container.getPrivateKey());
        signer.update(TEXT);
        Signature verifier = Signature.getInstance("SHA256withRSA", "SunRsaSign");
        verifier.initVerify(rsa.getPublic());
        verifier.update(TEXT);
        assertTrue(verifier.verify(signer.sign()));
    }

    @Test
    void forcedFailureFailsOverWithCachedData() throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA5", H);
        md.update((byte) 'a');
        // The property is set between the two updates, so the second update is the one forced to
        // fail. The assertion after it expects the provider to have reset the property to "false".
        System.setProperty("fail", "true");
        md.update("bc".getBytes(StandardCharsets.US_ASCII));
        assertEquals("false", System.getProperty("fail"));
        // The result must equal SHA-512 of "abc", which shows the cached 'a' was replayed into the
        // next provider before "bc".
        assertArrayEquals(MessageDigest.getInstance("SHA-512", "SUN").digest("abc".getBytes(StandardCharsets.US_ASCII)),
                md.digest());
    }

    @Test
    void failurePastTheCachedBlockIsReported() throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA2", H);
        // 32768 bytes go in first; according to the asserted message, a failure after this much
        // data cannot move to another provider.
        md.update(new byte[32768]);
        System.setProperty("fail", "true");
        IBMJCEHybridException e = assertThrows(IBMJCEHybridException.class, () -> md.update((byte) 1));
        assertEquals("Object state does not permit failover.", e.getMessage());
        // A finished operation makes failover possible again.
        md.reset();
        // After reset, a forced failure during the one-shot digest fails over and must still give
        // SUN's SHA-256 of TEXT.
        System.setProperty("fail", "true");
        assertArrayEquals(MessageDigest.getInstance("SHA-256", "SUN").digest(TEXT), md.digest(TEXT));
    }

    @Test
    void exhaustedProvidersReportEveryFailure() throws Exception {
        Signature signer = Signature.getInstance("SHA2withRSA", H);
        // An EC private key cannot be used for RSA signing, so every provider fails and the hybrid
        // gives up.
        IBMJCEHybridException e = assertThrows(IBMJCEHybridException.class, () -> signer.initSign(ec.getPrivate()));
        assertEquals("Failover exhausted, all registered providers attempted and failed.", e.getMessage());
        // The vector keeps each provider's failure, and it must hold at least one
        // InvalidKeyException and one ProviderException.
        assertTrue(e.getEmbeddedExceptionVector().stream().anyMatch(x -> x instanceof InvalidKeyException));
        assertTrue(e.getEmbeddedExceptionVector().stream().anyMatch(x -> x instanceof ProviderException));
    }

    /**
     * Joins a and then b into a new array, which is used to gather pieces of cipher output.
     */
    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }
}
