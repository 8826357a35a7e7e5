/*
 * Wraps a supplied SSLSocketFactory so that each socket it creates is returned as a
 * ZERTSSLSocketImpl, with a ZERTHandshakeCompletedListener built around that wrapper so handshake
 * completions are reported. Every createSocket overload follows the same steps: trace entry, call
 * the delegate with the same arguments, cast its result to SSLSocket and wrap it, then add the
 * listener. A failure to add the listener is only traced and the socket is still returned. A
 * failure in the delegate call, the cast or the wrapper constructor is traced and rethrown. The
 * cipher-suite methods pass the delegate's arrays through.
 */
package com.ibm.zertjsse;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

class ZERTSSLSocketFactoryImpl extends SSLSocketFactory {

  private static Debug    debug = Debug.getInstance("zertjsse");
  private static final String   className = "com.ibm.zertjsse.ZERTSSLSocketFactoryImpl";
  /**
   * Delegate set once in the constructor and never replaced; a null value makes every method throw
   * a NullPointerException from the delegate call, which is traced and rethrown.
   */
  private SSLSocketFactory factory;

  public ZERTSSLSocketFactoryImpl(SSLSocketFactory factory) {
    String methodName = "ZERTSSLSocketFactoryImpl";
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
      // Only unchecked exceptions can reach this catch, since the try body declares none, which is
      // why rethrowing the Exception-typed variable compiles without a throws clause.
      throw e;
    }
    if (debug != null) Debug.traceExit(debug, className, methodName, retval);
    return retval;
  }


  /**
   * Returns the delegate's array itself with no copy or filtering, so the supported list is
   * exactly what the delegate reports.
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


  /**
   * Layers TLS over an existing socket s; the wrapper is given s as well as the layered socket,
   * unlike the overloads that open their own connection.
   */
  public java.net.Socket createSocket(java.net.Socket s, String host, int port, boolean autoClose) 
      throws java.io.IOException
  {
    String methodName = "createSocket";
    if (debug != null) Debug.traceEntry(debug, className, methodName, 
                                              "s: "+s+", host: "+host+", port: "+port
                                                  +", autoClose: "+autoClose);
    ZERTSSLSocketImpl retval = null;
    try {
      // Cast then wrap: if the delegate returns something other than an SSLSocket, the
      // ClassCastException goes to the outer catch and nothing is returned.
      retval = new ZERTSSLSocketImpl((SSLSocket) this.factory.createSocket(s, host, port, autoClose), s);
      try {
        // The listener is built around the wrapper, not the delegate socket, and is registered
        // through the wrapper; any exception here is caught by the inner handler, so the caller
        // still gets the socket, just without handshake reporting.
        retval.addHandshakeCompletedListener(new ZERTHandshakeCompletedListener(retval));
      } catch (Exception e) {
        if (debug != null) Debug.traceText(debug, className, methodName, 
                                                 "Unable to add ZERTHandshakeCompletedListener, "
                                                 +"zERT will not be notified of handshake "
                                                 +"completion events");
        if (debug != null) Debug.traceException(debug, className, methodName, e);
      }
    } catch (Exception e) {
      // Reached when the delegate call, the cast or the ZERTSSLSocketImpl constructor fails; the
      // exit trace is written before rethrowing, so traces pair entry and exit even on failure.
      if (debug != null) Debug.traceException(debug, className, methodName, e);
      if (debug != null) Debug.traceExit(debug, className, methodName);
      throw e;
    }
    if (debug != null) Debug.traceExit(debug, className, methodName, retval);
    return retval;
  }


  /**
   * Variant for a socket whose first inbound bytes were already read off its stream into consumed;
   * those bytes go to the delegate unchanged, and s is again passed to the wrapper alongside the
   * layered socket.
   */
  public java.net.Socket createSocket(java.net.Socket s, java.io.InputStream consumed, 
                                      boolean autoClose)
      throws java.io.IOException
  {
    String methodName = "createSocket";
    if (debug != null) Debug.traceEntry(debug, className, methodName, 
                                              "s: "+s+", consumed: "+consumed
                                                          +", autoClose: "+autoClose);
    ZERTSSLSocketImpl retval = null;
    try {
      retval = new ZERTSSLSocketImpl((SSLSocket) this.factory.createSocket(s, consumed, autoClose), s);
      try {
        retval.addHandshakeCompletedListener(new ZERTHandshakeCompletedListener(retval));
      } catch (Exception e) {
        if (debug != null) Debug.traceText(debug, className, methodName, 
                                                 "Unable to add ZERTHandshakeCompletedListener, "
                                                 +"zERT will not be notified of handshake "
                                                 +"completion events");
        if (debug != null) Debug.traceException(debug, className, methodName, e);
      }
    } catch (Exception e) {
      if (debug != null) Debug.traceException(debug, className, methodName, e);
      if (debug != null) Debug.traceExit(debug, className, methodName);
      throw e;
    }
    if (debug != null) Debug.traceExit(debug, className, methodName, retval);
    return retval;
  }


  /**
   * Returns an unconnected socket from the delegate; the listener is attached before any connect,
   * so it is already in place when the first handshake happens.
   */
  public java.net.Socket createSocket() throws java.io.IOException {
    String methodName = "createSocket";
    if (debug != null) Debug.traceEntry(debug, className, methodName);
    ZERTSSLSocketImpl retval = null;
    try {
      // Unlike the layered overloads, no original socket is passed to the wrapper, here and in the
      // remaining overloads.
      retval = new ZERTSSLSocketImpl((SSLSocket) this.factory.createSocket());
      try {
        retval.addHandshakeCompletedListener(new ZERTHandshakeCompletedListener(retval));
      } catch (Exception e) {
        if (debug != null) Debug.traceText(debug, className, methodName, 
                                                 "Unable to add ZERTHandshakeCompletedListener, "
                                                 +"zERT will not be notified of handshake "
                                                 +"completion events");
        if (debug != null) Debug.traceException(debug, className, methodName, e);
      }
    } catch (Exception e) {
      if (debug != null) Debug.traceException(debug, className, methodName, e);
      if (debug != null) Debug.traceExit(debug, className, methodName);
      throw e;
    }
    if (debug != null) Debug.traceExit(debug, className, methodName, retval);
    return retval;
  }


  public java.net.Socket createSocket(String host, int port) 
      throws java.io.IOException 
  {
    String methodName = "createSocket";
    // Host and port are traced as separate arguments; the four-parameter overloads instead
    // concatenate theirs into one labelled string, such as "host: h, port: 443, localHost: null,
    // localPort: 0".
    if (debug != null) Debug.traceEntry(debug, className, methodName, host, port);
    ZERTSSLSocketImpl retval = null;
    try {
      // Name resolution and connection happen inside the delegate call, so an unknown host or a
      // refused connection surfaces from there as an IOException to the outer catch.
      retval = new ZERTSSLSocketImpl((SSLSocket) this.factory.createSocket(host, port));
      try {
        retval.addHandshakeCompletedListener(new ZERTHandshakeCompletedListener(retval));
      } catch (Exception e) {
        if (debug != null) Debug.traceText(debug, className, methodName, 
                                                 "Unable to add ZERTHandshakeCompletedListener, "
                                                 +"zERT will not be notified of handshake "
                                                 +"completion events");
        if (debug != null) Debug.traceException(debug, className, methodName, e);
      }
    } catch (Exception e) {
      if (debug != null) Debug.traceException(debug, className, methodName, e);
      if (debug != null) Debug.traceExit(debug, className, methodName);
      throw e;
    }
    if (debug != null) Debug.traceExit(debug, className, methodName, retval);
    return retval;
  }


  public java.net.Socket createSocket(String host, int port, java.net.InetAddress localHost,
                                      int localPort)
      throws java.io.IOException
  {
    String methodName = "createSocket";
    if (debug != null) Debug.traceEntry(debug, className, methodName, 
                                              "host: "+host+", port: "+port+", localHost: "
                                                          +localHost+", localPort: "+localPort);
    ZERTSSLSocketImpl retval = null;
    try {
      // The delegate binds to the given local address and port; this class does not check them
      // itself.
      retval = new ZERTSSLSocketImpl((SSLSocket) this.factory.createSocket(host, port, localHost, 
                                                                          localPort));
      try {
        retval.addHandshakeCompletedListener(new ZERTHandshakeCompletedListener(retval));
      } catch (Exception e) {
        if (debug != null) Debug.traceText(debug, className, methodName, 
                                                 "Unable to add ZERTHandshakeCompletedListener, "
                                                 +"zERT will not be notified of handshake "
                                                 +"completion events");
        if (debug != null) Debug.traceException(debug, className, methodName, e);
      }
    } catch (Exception e) {
      if (debug != null) Debug.traceException(debug, className, methodName, e);
      if (debug != null) Debug.traceExit(debug, className, methodName);
      throw e;
    }
    if (debug != null) Debug.traceExit(debug, className, methodName, retval);
    return retval;
  }


  public java.net.Socket createSocket(java.net.InetAddress host, int port) 
      throws java.io.IOException 
  {
    String methodName = "createSocket";
    if (debug != null) Debug.traceEntry(debug, className, methodName, host, port);
    ZERTSSLSocketImpl retval = null;
    try {
      retval = new ZERTSSLSocketImpl((SSLSocket) this.factory.createSocket(host, port));
      try {
        retval.addHandshakeCompletedListener(new ZERTHandshakeCompletedListener(retval));
      } catch (Exception e) {
        // The message is the same fixed text in every overload and the traced method name is
        // always createSocket, so only the entry-trace arguments tell the overloads apart.
        if (debug != null) Debug.traceText(debug, className, methodName,
                                                 "Unable to add ZERTHandshakeCompletedListener, "
                                                 +"zERT will not be notified of handshake "
                                                 +"completion events");
        if (debug != null) Debug.traceException(debug, className, methodName, e);
      }
    } catch (Exception e) {
      if (debug != null) Debug.traceException(debug, className, methodName, e);
      if (debug != null) Debug.traceExit(debug, className, methodName);
      throw e;
    }
    if (debug != null) Debug.traceExit(debug, className, methodName, retval);
    return retval;
  }


  public java.net.Socket createSocket(java.net.InetAddress address, int port,
                                      java.net.InetAddress localAddress, int localPort)
      throws java.io.IOException 
  {
    String methodName = "createSocket";
    if (debug != null) Debug.traceEntry(debug, className, methodName, 
                                              "address: "+address+", port: "+port
                                                  +", localAddress: "+localAddress
                                                  +", localPort: "+localPort);
    ZERTSSLSocketImpl retval = null;
    try {
      // Connects to an already resolved address from a chosen local address and port; as in every
      // overload, a failed listener registration does not stop the socket being returned, while a
      // failed connection does.
      retval = new ZERTSSLSocketImpl((SSLSocket) this.factory.createSocket(address, port, 
                                                                          localAddress, 
                                                                          localPort));
      try {
        retval.addHandshakeCompletedListener(new ZERTHandshakeCompletedListener(retval));
      } catch (Exception e) {
        if (debug != null) Debug.traceText(debug, className, methodName, 
                                                 "Unable to add ZERTHandshakeCompletedListener, "
                                                 +"zERT will not be notified of handshake "
                                                 +"completion events");
        if (debug != null) Debug.traceException(debug, className, methodName, e);
      }
    } catch (Exception e) {
      if (debug != null) Debug.traceException(debug, className, methodName, e);
      if (debug != null) Debug.traceExit(debug, className, methodName);
      throw e;
    }
    if (debug != null) Debug.traceExit(debug, className, methodName, retval);
    return retval;
  }

}
