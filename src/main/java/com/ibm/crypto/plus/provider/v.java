package com.ibm.crypto.plus.provider;

import com.ibm.security.util.ObjectIdentifier;

import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.spec.ECGenParameterSpec;

/** A named EC curve; curve names and OIDs are looked up in the JDK's EC parameters. */
final class v {

    private final String name;

    v(String name) {
        this.name = name;
    }

    String getName() {
        return name;
    }

    /** The OID of a curve given by name or OID, or null when no such curve is known. */
    static ObjectIdentifier a(String nameOrOid) {
        try {
            AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
            parameters.init(new ECGenParameterSpec(nameOrOid));
            return new ObjectIdentifier(parameters.getParameterSpec(ECGenParameterSpec.class).getName());
        } catch (GeneralSecurityException e) {
            return null;
        }
    }
}
