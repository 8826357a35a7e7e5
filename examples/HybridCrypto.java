// Runs jobs of the IBMJCEHYBRID provider with the stand-ins installed: IBMJCECCA (no hardware, so
// every operation fails there) first, the software provider IBMJCE second, IBMJCEHYBRID last.
// Trace the failover with -Dcom.ibm.misc.Debug=ibmjcehybrid.
import com.ibm.crypto.cca.provider.IBMJCECCA;
import com.ibm.crypto.ibmjcehybrid.provider.IBMJCEHYBRID;
import com.ibm.crypto.provider.IBMJCE;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.*;
import java.security.spec.*;
import java.util.Arrays;
import java.util.HexFormat;
import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;

public class HybridCrypto {
    /**
     * Provider name passed to each getInstance whose behaviour is under test; the SunJCE,
     * SunRsaSign and SunEC lookups only make keys or check the hybrid's output.
     */
    static final String H = "IBMJCEHYBRID";

    public static void main(String[] args) throws Exception {
        // Positions 1 and 2 put the CCA provider ahead of the software one and push the
        // preinstalled providers down, while addProvider appends the hybrid after all of them, so
        // lookups that name no provider search in that order.
        Security.insertProviderAt(new IBMJCECCA(), 1);
        Security.insertProviderAt(new IBMJCE(), 2);
        Security.addProvider(new IBMJCEHYBRID());
        byte[] text = "The quick brown fox jumps over the lazy dog".getBytes(StandardCharsets.UTF_8);
        HexFormat hex = HexFormat.of();

        // 1. AES/CBC and AES/GCM with AAD through the hybrid; decrypt with SunJCE.
        SecretKey aes = KeyGenerator.getInstance("AES", "SunJCE").generateKey();
        // One random 16-byte IV drives CBC; the GCM spec below takes its first 12 bytes as the
        // nonce.
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cbc = Cipher.getInstance("AES/CBC/PKCS5Padding", H);
        cbc.init(Cipher.ENCRYPT_MODE, aes, new IvParameterSpec(iv));
        byte[] ct = cbc.doFinal(text);
        Cipher jdk = Cipher.getInstance("AES/CBC/PKCS5Padding", "SunJCE");
        jdk.init(Cipher.DECRYPT_MODE, aes, new IvParameterSpec(iv));
        // Decrypting with SunJCE under the same key and IV checks that the hybrid produced
        // standard CBC with PKCS5 padding, not just output it can read back itself.
        System.out.println("AES/CBC  hybrid -> SunJCE: " + Arrays.equals(text, jdk.doFinal(ct)));
        // The 128-bit tag length and the nonce must match on both sides, so one spec object serves
        // both encryption and decryption.
        GCMParameterSpec gcm = new GCMParameterSpec(128, Arrays.copyOf(iv, 12));
        byte[] aad = "header".getBytes(StandardCharsets.UTF_8);
        Cipher enc = Cipher.getInstance("AES/GCM/NoPadding", H);
        enc.init(Cipher.ENCRYPT_MODE, aes, gcm);
        // AAD has to be given before doFinal, and the SunJCE side feeds the same bytes, since any
        // difference makes tag verification fail on decrypt.
        enc.updateAAD(aad);
        ct = enc.doFinal(text);
        jdk = Cipher.getInstance("AES/GCM/NoPadding", "SunJCE");
        jdk.init(Cipher.DECRYPT_MODE, aes, gcm);
        jdk.updateAAD(aad);
        System.out.println("AES/GCM  hybrid -> SunJCE: " + Arrays.equals(text, jdk.doFinal(ct)));

        // 2. Digests of "abc".
        for (String d : new String[] {"SHA", "SHA2", "SHA3", "SHA5"}) {
            byte[] md = MessageDigest.getInstance(d, H).digest("abc".getBytes(StandardCharsets.US_ASCII));
            System.out.println(d + "(abc) = " + hex.formatHex(md));
        }

        // 3. Signatures through the hybrid, verified with the JDK.
        KeyPair rsa = KeyPairGenerator.getInstance("RSA", "SunRsaSign").generateKeyPair();
        KeyPairGenerator ecGen = KeyPairGenerator.getInstance("EC", "SunEC");
        ecGen.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair ec = ecGen.generateKeyPair();
        // Digest SHA-256, MGF1 with SHA-256, a 32-byte salt and trailer field 1; signer and
        // verifier both get this spec, because PSS verification only succeeds when both use the
        // same parameters.
        PSSParameterSpec pss = new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1);
        // Precomputed hash for the ECDSAforSSL row: its verifier NONEwithECDSA hashes nothing
        // itself, so both sides are handed this 32-byte digest rather than the text.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(text);
        // Each row holds the hybrid algorithm name, key pair, equivalent JDK algorithm, JDK
        // provider, parameter spec or null, and the bytes to sign.
        Object[][] sigs = {
            {"SHA2withRSA", rsa, "SHA256withRSA", "SunRsaSign", null, text},
            {"SHA5withECDSA", ec, "SHA512withECDSA", "SunEC", null, text},
            {"RSAPSS", rsa, "RSASSA-PSS", "SunRsaSign", pss, text},
            {"ECDSAforSSL", ec, "NONEwithECDSA", "SunEC", null, digest},
        };
        for (Object[] s : sigs) {
            KeyPair kp = (KeyPair) s[1];
            byte[] data = (byte[]) s[5];
            Signature signer = Signature.getInstance((String) s[0], H);
            if (s[4] != null) signer.setParameter((AlgorithmParameterSpec) s[4]);
            signer.initSign(kp.getPrivate());
            signer.update(data);
            byte[] sig = signer.sign();
            Signature verifier = Signature.getInstance((String) s[2], (String) s[3]);
            if (s[4] != null) verifier.setParameter((AlgorithmParameterSpec) s[4]);
            verifier.initVerify(kp.getPublic());
            verifier.update(data);
            System.out.println(s[0] + " signed through hybrid, verified by " + s[3] + ": " + verifier.verify(sig));
        }

        // 4. Key pairs, key factories, parameters; EC parameter generation; ECDH.
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC", H);
        kpg.initialize(new ECGenParameterSpec("secp384r1"));
        KeyPair a = kpg.generateKeyPair();
        KeyPair b = kpg.generateKeyPair();
        KeyFactory ecKf = KeyFactory.getInstance("EC", H);
        // Rebuilding the public key from its X.509 encoding through the hybrid's key factory, then
        // comparing it with the original, checks the round trip; the field size printed is 384 for
        // secp384r1.
        PublicKey aPub = ecKf.generatePublic(new X509EncodedKeySpec(a.getPublic().getEncoded()));
        System.out.println("EC key pair: " + ((java.security.interfaces.ECPublicKey) aPub).getParams().getCurve().getField().getFieldSize()
                + " bits; key factory round trip: " + aPub.equals(a.getPublic()));
        KeyPairGenerator pssGen = KeyPairGenerator.getInstance("RSAPSS", H);
        pssGen.initialize(2048);
        KeyPair p = pssGen.generateKeyPair();
        // Asking for RSAPublicKeySpec exposes the modulus and exponent; the modulus bit length
        // reflects the 2048 passed to initialize.
        RSAPublicKeySpec pssSpec = KeyFactory.getInstance("RSAPSS", H).getKeySpec(p.getPublic(), RSAPublicKeySpec.class);
        System.out.println("RSAPSS key pair: " + pssSpec.getModulus().bitLength() + " bits, exponent " + pssSpec.getPublicExponent());
        AlgorithmParameters ecParams = AlgorithmParameters.getInstance("EC", H);
        ecParams.init(new ECGenParameterSpec("secp256r1"));
        System.out.println("EC parameters: " + ecParams.getParameterSpec(ECGenParameterSpec.class).getName());
        AlgorithmParameters pssParams = AlgorithmParameters.getInstance("RSAPSS", H);
        pssParams.init(pss);
        System.out.println("RSAPSS parameters: " + pssParams.getParameterSpec(PSSParameterSpec.class));
        AlgorithmParameterGenerator apg = AlgorithmParameterGenerator.getInstance("EC", H);
        // The generator is given only a size, so the curve name printed is the one it picks for
        // 384 bits.
        apg.init(384);
        System.out.println("EC parameters generated for 384 bits: "
                + apg.generateParameters().getParameterSpec(ECGenParameterSpec.class).getName());
        KeyAgreement ka = KeyAgreement.getInstance("ECDH", H);
        ka.init(a.getPrivate());
        // true marks this as the last phase. Each side pairs its own private key with the other's
        // public key, so equal secrets show that ECDH works. For secp384r1 the secret is the
        // 48-byte x coordinate.
        ka.doPhase(b.getPublic(), true);
        byte[] s1 = ka.generateSecret();
        KeyAgreement kb = KeyAgreement.getInstance("ECDH", H);
        kb.init(b.getPrivate());
        kb.doPhase(a.getPublic(), true);
        System.out.println("ECDH secrets equal: " + Arrays.equals(s1, kb.generateSecret())
                + " (" + s1.length + " bytes)");
    }
}
