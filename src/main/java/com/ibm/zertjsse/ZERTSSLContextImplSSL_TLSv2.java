package com.ibm.zertjsse;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

/**
 * ZERTSSLContextImplSSL_TLSv2 sets the protocol to SSL_TLSv2 and creates an instance context
 * of the ZERTSSLContextImpl using the protocol specified.
 * 
 */
public final class ZERTSSLContextImplSSL_TLSv2 extends ZERTSSLContextImpl {

  // Trace
  private final static String className = "com.ibm.zertjsse.ZERTSSLContextImplSSL_TLSv2";
  
  public ZERTSSLContextImplSSL_TLSv2() throws NoSuchAlgorithmException, NoSuchProviderException {
    // The name is passed to SSLContext.getInstance with SunJSSE; if that provider rejects it,
    // construction throws before this class traces anything.
    super("SSL_TLSv2");
    String methodName = "ZERTSSLContextImplSSL_TLSv2";
    if (debug != null) Debug.traceEntry(debug, className, methodName); 
    if (debug != null) Debug.traceExit(debug, className, methodName); 
  }
}
