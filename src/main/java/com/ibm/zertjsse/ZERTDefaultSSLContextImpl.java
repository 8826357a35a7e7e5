/*
 * Provides the SSL context registered under the name Default: the constructor passes "Default" to
 * ZERTSSLContextImpl, which does all of the setup, and then only traces entry and exit.
 */
package com.ibm.zertjsse;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

public final class ZERTDefaultSSLContextImpl extends ZERTSSLContextImpl {
    private static final String className = "com.ibm.zertjsse.ZERTDefaultSSLContextImpl";

    public ZERTDefaultSSLContextImpl() throws NoSuchAlgorithmException, NoSuchProviderException {
        super("Default");
        String methodName = "ZERTDefaultSSLContextImpl";

        // debug is inherited from the superclass, and a null value turns tracing off.
        if (debug != null) {
            Debug.traceEntry(debug, className, methodName);
            Debug.traceExit(debug, className, methodName);
        }
    }
}
