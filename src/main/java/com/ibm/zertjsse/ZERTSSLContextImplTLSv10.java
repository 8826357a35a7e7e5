package com.ibm.zertjsse;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

/**
 * ZERTSSLContextImplTLSv10 sets the protocol to TLSv1 and creates an instance context
 * of the ZERTSSLContextImpl using the protocol specified.
 * 
 */
public final class ZERTSSLContextImplTLSv10 extends ZERTSSLContextImpl {

  // Trace
  private final static String className = "com.ibm.zertjsse.ZERTSSLContextImplTLSv10";
  
  public ZERTSSLContextImplTLSv10() throws NoSuchAlgorithmException, NoSuchProviderException {
    // The class name says v10, but the protocol passed to SunJSSE is "TLSv1". A rejected name
    // makes construction throw before any trace here.
    super("TLSv1");
    String methodName = "ZERTSSLContextImplTLSv10";
    if (debug != null) Debug.traceEntry(debug, className, methodName); 
    if (debug != null) Debug.traceExit(debug, className, methodName); 
  }
}
