package com.ibm.zertjsse;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

/**
 * ZERTSSLContextImplSSL sets the protocol to SSL and creates an instance context
 * of the ZERTSSLContextImpl using the protocol specified.
 * 
 */
public final class ZERTSSLContextImplSSL extends ZERTSSLContextImpl {

  // Trace
  private final static String className = "com.ibm.zertjsse.ZERTSSLContextImplSSL";
  
  public ZERTSSLContextImplSSL() throws NoSuchAlgorithmException, NoSuchProviderException {
    // The name is passed to SSLContext.getInstance with SunJSSE; if that provider rejects it,
    // construction fails before the entry trace below.
    super("SSL");
    String methodName = "ZERTSSLContextImplSSL";
    if (debug != null) Debug.traceEntry(debug, className, methodName); 
    if (debug != null) Debug.traceExit(debug, className, methodName); 
  }
}
