package com.ibm.zertjsse;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

/**
 * ZERTSSLContextImplSSL_TLS sets the protocol to SSL_TLS and creates an instance context
 * of the ZERTSSLContextImpl using the protocol specified.
 * 
 */
public final class ZERTSSLContextImplSSL_TLS extends ZERTSSLContextImpl {

  // Trace
  private final static String className = "com.ibm.zertjsse.ZERTSSLContextImplSSL_TLS";
  
  public ZERTSSLContextImplSSL_TLS() throws NoSuchAlgorithmException, NoSuchProviderException {
    // The name is passed to SSLContext.getInstance with SunJSSE; if that provider rejects it,
    // construction throws before this class traces anything.
    super("SSL_TLS");
    String methodName = "ZERTSSLContextImplSSL_TLS";
    if (debug != null) Debug.traceEntry(debug, className, methodName); 
    if (debug != null) Debug.traceExit(debug, className, methodName); 
  }
}
