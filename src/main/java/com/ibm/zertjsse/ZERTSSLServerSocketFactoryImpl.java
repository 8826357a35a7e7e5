/*
 * Wraps a supplied SSLServerSocketFactory so that every server socket it creates comes back as a
 * ZERTSSLServerSocketImpl around the delegate's SSLServerSocket. Each method traces entry, calls
 * the delegate with the same arguments, and traces exit with the result. The cipher-suite queries
 * return the delegate's arrays unchanged. Any exception from the delegate or from the cast is
 * traced, followed by an exit trace, and then rethrown, so callers see the delegate's failure as
 * it was. Tracing runs only when Debug.getInstance returned a non-null instance.
 */
package com.ibm.zertjsse;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;

class ZERTSSLServerSocketFactoryImpl extends SSLServerSocketFactory {

  private static Debug    debug = Debug.getInstance("zertjsse");
  private static final String   className = "com.ibm.zertjsse.ZERTSSLServerSocketFactoryImpl";
  /**
   * Delegate set once by the constructor with no null check, so a null factory makes every later
   * call fail with a NullPointerException, which is traced and rethrown.
   */
  private SSLServerSocketFactory factory;

  public ZERTSSLServerSocketFactoryImpl(SSLServerSocketFactory factory) {
    String methodName = "ZERTSSLServerSocketFactoryImpl";
    if (debug != null) Debug.traceEntry(debug, className, methodName, factory);
    this.factory = factory;
    if (debug != null) Debug.traceExit(debug, className, methodName);
  }


  public String[] getDefaultCipherSuites() {
    String methodName = "getDefaultCipherSuites";
    if (debug != null) Debug.traceEntry(debug, className, methodName);
    String[] retval = null;
    try {
      retval = this.factory.getDefaultCipherSuites();
    } catch (Exception e) {
      if (debug != null) Debug.traceException(debug, className, methodName, e);
      if (debug != null) Debug.traceExit(debug, className, methodName);
      // Rethrowing the Exception-typed variable compiles because the try body throws no checked
      // exception, so only runtime exceptions reach here; the exit trace is written first so
      // failed calls still show an exit.
      throw e;
    }
    if (debug != null) Debug.traceExit(debug, className, methodName, retval);
    return retval;
  }


  /**
   * Returns the delegate's array itself; no copy or filtering is made here, so the result reflects
   * the delegate alone.
   */
  public String[] getSupportedCipherSuites() {
    String methodName = "getSupportedCipherSuites";
    if (debug != null) Debug.traceEntry(debug, className, methodName);
    String[] retval = null;
    try {
      retval = this.factory.getSupportedCipherSuites();
    } catch (Exception e) {
      if (debug != null) Debug.traceException(debug, className, methodName, e);
      if (debug != null) Debug.traceExit(debug, className, methodName);
      throw e;
    }
    if (debug != null) Debug.traceExit(debug, className, methodName, retval);
    return retval;
  }


  public java.net.ServerSocket createServerSocket() throws java.io.IOException {
    String methodName = "createServerSocket";
    if (debug != null) Debug.traceEntry(debug, className, methodName);
    ZERTSSLServerSocketImpl retval = null;
    try {
      // The delegate's socket is cast to SSLServerSocket; if it returns another ServerSocket type,
      // the ClassCastException is caught below, traced and rethrown, and no wrapper is built.
      retval = new ZERTSSLServerSocketImpl((SSLServerSocket) this.factory.createServerSocket());
    } catch (Exception e) {
      if (debug != null) Debug.traceException(debug, className, methodName, e);
      if (debug != null) Debug.traceExit(debug, className, methodName);
      throw e;
    }
    if (debug != null) Debug.traceExit(debug, className, methodName, retval);
    return retval;
  }


  public java.net.ServerSocket createServerSocket(int port) throws java.io.IOException {
    String methodName = "createServerSocket";
    if (debug != null) Debug.traceEntry(debug, className, methodName, port);
    ZERTSSLServerSocketImpl retval = null;
    try {
      // This class does no validation of port or backlog of its own; any range checks happen in
      // the delegate call.
      retval = new ZERTSSLServerSocketImpl((SSLServerSocket) this.factory.createServerSocket(port));
    } catch (Exception e) {
      if (debug != null) Debug.traceException(debug, className, methodName, e);
      if (debug != null) Debug.traceExit(debug, className, methodName);
      throw e;
    }
    if (debug != null) Debug.traceExit(debug, className, methodName, retval);
    return retval;
  }


  public java.net.ServerSocket createServerSocket(int port, int backlog) 
      throws java.io.IOException 
  {
    String methodName = "createServerSocket";
    if (debug != null) Debug.traceEntry(debug, className, methodName, port, backlog);
    ZERTSSLServerSocketImpl retval = null;
    try {
      retval = new ZERTSSLServerSocketImpl((SSLServerSocket) 
                                                this.factory.createServerSocket(port, backlog));
    } catch (Exception e) {
      if (debug != null) Debug.traceException(debug, className, methodName, e);
      if (debug != null) Debug.traceExit(debug, className, methodName);
      throw e;
    }
    if (debug != null) Debug.traceExit(debug, className, methodName, retval);
    return retval;
  }


  public java.net.ServerSocket createServerSocket(int port, int backlog,
                                                  java.net.InetAddress ifAddress)
      throws java.io.IOException
  {
    String methodName = "createServerSocket";
    // The three arguments are traced as one labelled string, for example "port: 443, backlog: 50,
    // ifAddress: null" when no interface address is given.
    if (debug != null) Debug.traceEntry(debug, className, methodName, 
                                              "port: "+port+", backlog: "+backlog
                                                          +", ifAddress: "+ifAddress);
    ZERTSSLServerSocketImpl retval = null;
    try {
      retval = new ZERTSSLServerSocketImpl((SSLServerSocket) 
                                                this.factory.createServerSocket(port, backlog, 
                                                                               ifAddress));
    } catch (Exception e) {
      if (debug != null) Debug.traceException(debug, className, methodName, e);
      if (debug != null) Debug.traceExit(debug, className, methodName);
      throw e;
    }
    if (debug != null) Debug.traceExit(debug, className, methodName, retval);
    return retval;
  }

}
