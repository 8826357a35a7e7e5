/*
 * Registers the plus provider and instantiates three of its services directly. It then drives its
 * EC key pair generator, ECDSA signer and EC parameter generator in turn, each wrapped so that a
 * failure is reported by stopped and the next job still runs. The curve comes from the first
 * argument, default secp256r1. SunEC makes the signing key, so only the signature object belongs
 * to the plus provider.
 */
import com.ibm.crypto.plus.provider.IBMJCEPlusProvider;

import java.security.AlgorithmParameterGenerator;
import java.security.KeyPairGenerator;
import java.security.Provider;
import java.security.Security;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;

/**
 * Registers the plus provider, gets its SPIs, and runs them until they stop: the native crypto
 * library's binding (icc.NativeInterface) cannot initialise, because its strings are hidden.
 */
public class PlusProvider {

    public static void main(String[] args) throws Exception {
        Provider plus = new IBMJCEPlusProvider();
        Security.addProvider(plus);
        System.out.println("registered: " + Security.getProvider(plus.getName()));
        for (String[] s : new String[][] { { "KeyPairGenerator", "EC" }, { "Signature", "SHA256withECDSA" },
                { "AlgorithmParameterGenerator", "EC" } }) {
            Provider.Service service = plus.getService(s[0], s[1]);
            // newInstance(null) builds each SPI straight from its service entry, without going
            // through getInstance, and the printed class shows which implementation serves that
            // algorithm.
            System.out.println(s[0] + "." + s[1] + " -> " + service.newInstance(null).getClass().getName());
        }

        KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC", plus);
        try {
            // An unknown curve name is expected to be refused at initialize; only the exception
            // class is printed, and the run goes on with the real curve.
            kpg.initialize(new ECGenParameterSpec("no-such-curve"));
        } catch (Exception e) {
            System.out.println("unknown curve refused: " + e.getClass().getName());
        }
        String curve = args.length > 0 ? args[0] : "secp256r1";
        kpg.initialize(new ECGenParameterSpec(curve));
        System.out.println("curve " + curve + " accepted; generating a key pair");
        try {
            kpg.generateKeyPair();
        } catch (Throwable t) {
            stopped("key pair generation", t);
        }

        Signature signature = Signature.getInstance("SHA256withECDSA", plus);
        KeyPairGenerator jdk = KeyPairGenerator.getInstance("EC", "SunEC");
        jdk.initialize(new ECGenParameterSpec(curve));
        try {
            signature.initSign(jdk.generateKeyPair().getPrivate());
        } catch (Throwable t) {
            stopped("ECDSA initSign", t);
        }

        AlgorithmParameterGenerator apg = AlgorithmParameterGenerator.getInstance("EC", plus);
        apg.init(256);
        try {
            apg.generateParameters();
        } catch (Throwable t) {
            stopped("EC parameter generation", t);
        }
    }

    private static void stopped(String job, Throwable t) {
        System.out.println(job + " stops:");
        // Walks the cause chain; for each throwable the at == null test keeps the topmost frame
        // whose class starts with com.ibm., and null is printed when no such frame exists.
        for (Throwable c = t; c != null; c = c.getCause()) {
            StackTraceElement at = null;
            for (StackTraceElement e : c.getStackTrace()) {
                if (at == null && e.getClassName().startsWith("com.ibm.")) {
                    at = e;
                }
            }
            System.out.println("  " + c + "\n    at " + at);
        }
    }
}
