package com.ibm.zertjsse;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

/**
 * ZERTSSLContextImplSSLv3 sets the protocol to SSLv3 and creates an instance context
 * of the ZERTSSLContextImpl using the protocol specified.
 * 
 */
public final class ZERTSSLContextImplSSLv3 extends ZERTSSLContextImpl {

  // Trace
  private final static String className = "com.ibm.zertjsse.ZERTSSLContextImplSSLv3";
  
  public ZERTSSLContextImplSSLv3() throws NoSuchAlgorithmException, NoSuchProviderException {
    // The name is passed to SSLContext.getInstance with SunJSSE; if that provider rejects it,
    // construction throws before this class traces anything.
    super("SSLv3");
    String methodName = "ZERTSSLContextImplSSLv3";
    if (debug != null) Debug.traceEntry(debug, className, methodName); 
    if (debug != null) Debug.traceExit(debug, className, methodName); 
  }
}
