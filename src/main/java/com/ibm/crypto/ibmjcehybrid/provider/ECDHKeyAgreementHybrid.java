/*
 * ECDH key-agreement service that passes the algorithm name "ECDH" to HybridKeyAgreement, which
 * does all the work; the constructor itself only writes debug entry and exit traces.
 */
package com.ibm.crypto.ibmjcehybrid.provider;

public class ECDHKeyAgreementHybrid extends HybridKeyAgreement {

    // Constants
    private static final String className = "com.ibm.crypto.ibmjcehybrid.provider.ECDHKeyAgreementHybrid";

    public ECDHKeyAgreementHybrid() {
        super("ECDH");
        if (debug != null)
            debug.entry(16384L, className, "ECDHKeyAgreementHybrid");

        if (debug != null)
            debug.exit(16384L, className, "ECDHKeyAgreementHybrid");
    }
}
