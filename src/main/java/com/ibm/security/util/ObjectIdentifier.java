package com.ibm.security.util;

/** An ASN.1 object identifier in its dotted form, such as 1.2.840.10045.3.1.7. */
public final class ObjectIdentifier {

    private final String oid;

    public ObjectIdentifier(String oid) {
        this.oid = oid;
    }

    @Override
    public String toString() {
        return oid;
    }
}
