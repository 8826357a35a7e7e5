/*
 * Pins the protocol of the inherited ZERTSSLContextImpl context to the string "TLSv1.1"; the class
 * adds no behaviour beyond its constructor.
 */
package com.ibm.zertjsse;

public final class ZERTSSLContextImplTLSv11 extends com.ibm.zertjsse.ZERTSSLContextImpl {

  //------------------------------------------------------------------------------------------------
  //  Class Variables
  //------------------------------------------------------------------------------------------------
  private static final String   className = "com.ibm.zertjsse.ZERTSSLContextImplTLSv11";

  //------------------------------------------------------------------------------------------------
  //  Constructors
  //------------------------------------------------------------------------------------------------
  public ZERTSSLContextImplTLSv11() 
      throws java.security.NoSuchAlgorithmException, java.security.NoSuchProviderException
  {
    // The superclass call must come first and may throw NoSuchAlgorithmException or
    // NoSuchProviderException, in which case none of the tracing below runs.
    super("TLSv1.1");
    String methodName = "ZERTSSLContextImplTLSv11";
    if (debug != null) Debug.traceEntry(debug, className, methodName);
    if (debug != null) Debug.traceExit(debug, className, methodName);
  }

}
