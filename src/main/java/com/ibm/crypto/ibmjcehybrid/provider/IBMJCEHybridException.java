package com.ibm.crypto.ibmjcehybrid.provider;

import java.util.Vector;

/**
 * Thrown when the hybrid provider cannot complete an operation on any provider. It is unchecked
 * because it leaves SPI methods that declare no exceptions; it carries the failure of every
 * provider tried during the operation.
 */
public class IBMJCEHybridException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final Vector<Exception> embeddedExceptions;

    public IBMJCEHybridException(String message, Vector<Exception> embeddedExceptions) {
        super(message, (embeddedExceptions == null || embeddedExceptions.isEmpty()) ? null
                : embeddedExceptions.lastElement());
        this.embeddedExceptions = embeddedExceptions;
    }

    public Vector<Exception> getEmbeddedExceptionVector() {
        return embeddedExceptions;
    }
}
