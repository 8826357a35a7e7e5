package com.ibm.zertjsse;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

/**
 * ZERTSSLContextImplTLS sets the protocol to TLS and creates an instance context
 * of the ZERTSSLContextImpl using the protocol specified.
 * 
 */
public final class ZERTSSLContextImplTLS extends ZERTSSLContextImpl {

  // Trace
  private final static String className = "com.ibm.zertjsse.ZERTSSLContextImplTLS";
  
  public ZERTSSLContextImplTLS() throws NoSuchAlgorithmException, NoSuchProviderException {
    // The name is passed to SSLContext.getInstance with SunJSSE; if that provider rejects it,
    // construction fails before the entry trace below.
    super("TLS");
    String methodName = "ZERTSSLContextImplTLS";
    if (debug != null) Debug.traceEntry(debug, className, methodName); 
    if (debug != null) Debug.traceExit(debug, className, methodName); 
  }
}
