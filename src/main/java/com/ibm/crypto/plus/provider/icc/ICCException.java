package com.ibm.crypto.plus.provider.icc;

/**
 * Failure reported by the native crypto library; the natives of {@link NativeInterface}
 * throw it with the library's message.
 */
public final class ICCException extends Exception {

    private static final long serialVersionUID = 1L;

    public ICCException(String message) {
        super(message);
    }
}
