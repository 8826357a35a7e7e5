package com.ibm.zertjsse;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * ZERTSSLContextImpl is the base class for all other versions of the ZERTSSLContextImplXXXX (XXXX being a supported protocol).
 * It wraps a SunJSSE SSL context and hands out zERT socket factories around it.
 * 
 */
class ZERTSSLContextImpl extends SSLContextSpi {

  // Trace
  protected static final Debug debug = Debug.getInstance("zertjsse");
  private final static String className = "com.ibm.zertjsse.ZERTSSLContextImpl";

  // SSL Context
  private SSLContext context;

  /**
   * ZERTSSLContextImpl constructor to create SSL context using provided protocol
   *
   * @param protocol - protocol to create context with
   *
   * @throws NoSuchAlgorithmException - No such algorithm error
   * @throws NoSuchProviderException - No such provider error
   * 
   */
  public ZERTSSLContextImpl(String protocol) throws NoSuchAlgorithmException, NoSuchProviderException {
    String methodName = "ZERTSSLContextImpl";
    if (debug != null) Debug.traceEntry(debug, className, methodName, protocol); 
    // Every catch in this class only traces and rethrows the same exception, so callers see
    // exactly what the SunJSSE context threw.
    try {
      // The context is always taken from the SunJSSE provider, whatever the protocol name. A
      // missing provider raises NoSuchProviderException and an unknown protocol raises
      // NoSuchAlgorithmException; both are rethrown after tracing.
      this.context = SSLContext.getInstance(protocol, "SunJSSE");
    } catch (Exception e) {
      if (debug != null) Debug.traceException(debug, className, methodName, e);
      if (debug != null) Debug.traceExit(debug, className, methodName); 
      throw e;
    }
    if (debug != null) Debug.traceExit(debug, className, methodName); 
  }

  // ----------------------------------------- Class Methods ------------------------------------ 

  /**
   * Method to initialize the zERT SSL Context
   * 
   * @param km                - key manager
   * @param tm                - trust manager
   * @param secureRandom      - secure random
   * 
   * @throws KeyManagementException - if a key error occurrs.
   */
  @Override
  protected void engineInit(KeyManager[] km, TrustManager[] tm, SecureRandom secureRandom) throws KeyManagementException {
    String methodName = "engineInit";
    if (debug != null) Debug.traceEntry(debug, className, methodName, "km: " + km + ", tm: " + tm + ", sr: " + secureRandom); 
    try {
      // This must run before any factory or engine is requested, because the wrapped context
      // throws IllegalStateException until it is initialised.
      context.init(km, tm, secureRandom);
    } catch (Exception e) {
      if (debug != null) Debug.traceException(debug, className, methodName, e);
      if (debug != null) Debug.traceExit(debug, className, methodName); 
      throw e;
    }
    if (debug != null) Debug.traceExit(debug, className, methodName); 
  }

  /**
   *  Method to return the zERT Socket Factory 
   * 
   * @return zERTSSLSocketFactoryImpl
   * 
   * @throws IllegalStateException - if illegal state errors occur
   */
  @Override
  protected SSLSocketFactory engineGetSocketFactory() throws IllegalStateException {
    String methodName = "engineGetSocketFactory";
    if (debug != null) Debug.traceEntry(debug, className, methodName); 

    ZERTSSLSocketFactoryImpl zertSSLSocketFactoryImpl = null;
    try {
      // Each call builds a new zERT factory around the current SunJSSE factory, so the same
      // instance is never returned twice.
      zertSSLSocketFactoryImpl = new ZERTSSLSocketFactoryImpl(context.getSocketFactory());
    } catch (Exception e) {
      if (debug != null) Debug.traceException(debug, className, methodName, e);
      if (debug != null) Debug.traceExit(debug, className, methodName); 
      throw e;
    }
    if (debug != null) Debug.traceExit(debug, className, methodName, zertSSLSocketFactoryImpl); 
    return zertSSLSocketFactoryImpl;
  }

  /**
   * Method to return the zERT Server Socket 
   * 
   * @return zERTSSLServerSocketFactoryImpl
   * 
   * @throws IllegalStateException - if illegal state errors occur
   */
  @Override
  protected SSLServerSocketFactory engineGetServerSocketFactory() throws IllegalStateException {
    String methodName = "engineGetServerSocketFactory";
    if (debug != null) Debug.traceEntry(debug, className, methodName); 

    ZERTSSLServerSocketFactoryImpl zertSSLServerSocketFactoryImpl = null;
    try {
      // As with the client factory, each call builds a new zERT wrapper around the SunJSSE server
      // factory.
      zertSSLServerSocketFactoryImpl = new ZERTSSLServerSocketFactoryImpl(context.getServerSocketFactory());
    } catch (Exception e) {
      if (debug != null) Debug.traceException(debug, className, methodName, e);
      if (debug != null) Debug.traceExit(debug, className, methodName); 
      throw e;
    }
    if (debug != null) Debug.traceExit(debug, className, methodName, zertSSLServerSocketFactoryImpl); 
    return zertSSLServerSocketFactoryImpl;
  }

  /**
   * Method to create the zERT SSL Engine
   * 
   * @return SSLEngine
   * 
   * @throws IllegalStateException - if an illegal state error occurrs
   */
  @Override
  protected SSLEngine engineCreateSSLEngine() throws IllegalStateException {
    String methodName = "engineCreateSSLEngine";
    if (debug != null) Debug.traceEntry(debug, className, methodName); 

    SSLEngine engine = null;
    try {
      // The engine comes straight from the SunJSSE context with no zERT wrapper, so engine traffic
      // never passes through ZERTOutputStream.
      engine = context.createSSLEngine();
    } catch (Exception e) {
      if (debug != null) Debug.traceException(debug, className, methodName, e);
      if (debug != null) Debug.traceExit(debug, className, methodName); 
      throw e;
    }
    if (debug != null) Debug.traceExit(debug, className, methodName, engine); 
    return engine;
  }

  /**
   * Method to create the zERT SSL Engine
   * 
   * @param peerHost - host of the peer
   * @param peerPort - port of the peer
   * 
   * @return SSLEngine
   * 
   * @throws IllegalStateException - if an illegal state error occurrs
   */
  @Override
  protected SSLEngine engineCreateSSLEngine(String peerHost, int peerPort) throws IllegalStateException {
    String methodName = "engineCreateSSLEngine";
    if (debug != null) Debug.traceEntry(debug, className, methodName, peerHost, peerPort); 

    SSLEngine engine = null;
    try {
      // peerHost and peerPort are passed through only as hints for the engine; no connection is
      // made here.
      engine = context.createSSLEngine(peerHost, peerPort);
    } catch (Exception e) {
      if (debug != null) Debug.traceException(debug, className, methodName, e);
      if (debug != null) Debug.traceExit(debug, className, methodName); 
      throw e;
    }
    if (debug != null) Debug.traceExit(debug, className, methodName, engine); 
    return engine;
  }

  /**
   * Method to get the zERT Server Session Context
   * 
   * @return SSLSessionContext
   */
  @Override
  protected SSLSessionContext engineGetServerSessionContext() {
    String methodName = "engineGetServerSessionContext";
    if (debug != null) Debug.traceEntry(debug, className, methodName); 

    SSLSessionContext sslSessionContext =  null;
    try {
      // The session contexts are the wrapped context's own objects, so sessions cached in them are
      // shared with its factories and engines.
      sslSessionContext = context.getServerSessionContext();
    } catch (Exception e) {
      if (debug != null) Debug.traceException(debug, className, methodName, e);
      if (debug != null) Debug.traceExit(debug, className, methodName); 
      throw e;
    }
    if (debug != null) Debug.traceExit(debug, className, methodName, sslSessionContext); 
    return sslSessionContext;
  }

  /**
   * Method to get the zERT Client Session Context
   * 
   * @return SSLSessionContext
   */
  @Override
  protected SSLSessionContext engineGetClientSessionContext() {
    String methodName = "engineGetClientSessionContext";
    if (debug != null) Debug.traceEntry(debug, className, methodName); 
    
    SSLSessionContext sslSessionContext =  null;
    try {
      sslSessionContext = context.getClientSessionContext();
    } catch (Exception e) {
      if (debug != null) Debug.traceException(debug, className, methodName, e);
      if (debug != null) Debug.traceExit(debug, className, methodName); 
      throw e;
    }
    if (debug != null) Debug.traceExit(debug, className, methodName, sslSessionContext); 
    return sslSessionContext;
  }

  /**
   * Method to get the zERT Default SSL Parameters
   * 
   * @return SSLParameters
   * 
   * @throws UnsupportedOperationException - if get default SSL parameters not supported
   */
  @Override
  protected SSLParameters engineGetDefaultSSLParameters() throws UnsupportedOperationException {
    String methodName = "engineGetDefaultSSLParameters";
    if (debug != null) Debug.traceEntry(debug, className, methodName); 
    
    SSLParameters sslParameters =  null;
    try {
      // Parameters are returned as the wrapped context gives them; nothing zERT-specific is added.
      sslParameters = context.getDefaultSSLParameters();
    } catch (Exception e) {
      if (debug != null) Debug.traceException(debug, className, methodName, e);
      if (debug != null) Debug.traceExit(debug, className, methodName); 
      throw e;
    }
    if (debug != null) Debug.traceExit(debug, className, methodName, sslParameters); 
    return sslParameters;
  }

  /**
   * Method to get the zERT Supported SSL Parameters
   * 
   * @return SSLParameters
   * 
   * @throws UnsupportedOperationException - if get supported SSL parameters is not supported
   */
  @Override
  protected SSLParameters engineGetSupportedSSLParameters() throws UnsupportedOperationException {
    String methodName = "engineGetSupportedSSLParameters";
    if (debug != null) Debug.traceEntry(debug, className, methodName); 
    
    SSLParameters sslParameters =  null;
    try {
      sslParameters = context.getSupportedSSLParameters();
    } catch (Exception e) {
      if (debug != null) Debug.traceException(debug, className, methodName, e);
      if (debug != null) Debug.traceExit(debug, className, methodName); 
      throw e;
    }
    if (debug != null) Debug.traceExit(debug, className, methodName, sslParameters); 
    return sslParameters;
  }
}
