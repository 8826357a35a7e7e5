/*
 * Wraps an existing SSLServerSocket and forwards each overridden configuration, binding, timeout
 * and lifecycle call to it. Except in toString, every call is traced through the shared Debug
 * instance when that instance is non-null. Each forwarding method has the same shape: trace entry
 * with its arguments, call the wrapped socket inside a try block, and on failure trace the
 * exception and a bare exit and rethrow the same exception; otherwise trace the exit with the
 * result and return it. accept alone adds behavior: it wraps each accepted connection in a
 * ZERTSSLSocketImpl and registers a ZERTHandshakeCompletedListener on it. The wrapped socket is
 * the only per-instance state.
 */
package com.ibm.zertjsse;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.channels.ServerSocketChannel;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

/**
 * Implements an SSLServerSockets for zERT
 *
 */
class ZERTSSLServerSocketImpl extends SSLServerSocket {

    /** Debug instance */
    private static Debug debug = Debug.getInstance("zertjsse");

    /** Name of the class */
    private static final String className = "com.ibm.zertjsse.ZERTSSLServerSocketImpl";

    /** The wrapped SSLServerSocket */
    private SSLServerSocket socket;

    /**
     * Stores the socket without checking it. A null argument is kept, and each later delegating
     * call then fails with NullPointerException, which its catch block traces and rethrows. The
     * IOException clause comes from the implicit call to the no-argument SSLServerSocket
     * constructor, which builds the wrapper's own unbound socket. That socket is separate from the
     * wrapped one, so only the methods overridden here reach the wrapped socket.
     */
    public ZERTSSLServerSocketImpl(SSLServerSocket socket) throws IOException{
        final String methodName = "ZERTSSLServerSocketImpl";
        // When debug is null, every trace call is skipped. The same null check guards each trace
        // call in the class, so tracing adds no work when it is off.
        if(debug != null){
            Debug.traceEntry(debug, className, methodName, socket);
        }
        this.socket = socket;
        if(debug != null){
            Debug.traceExit(debug, className, methodName);
        }
    }

    /**
     * Synchronized on this wrapper's monitor, not on the wrapped socket, so the lock only orders
     * calls made through this wrapper. The matching setter setEnableSessionCreation is not
     * synchronized and does not take this lock.
     */
    @Override
    public synchronized boolean getEnableSessionCreation(){
        final String methodName = "getEnableSessionCreation";
        if(debug != null){
            Debug.traceEntry(debug, className, methodName);
        }
        // The false default only satisfies definite assignment. On failure the catch rethrows, so
        // the default is never returned.
        boolean enableSessionCreation = false;
        try{
            enableSessionCreation =socket.getEnableSessionCreation();
        }
        catch(Exception e){
            if(debug != null){
                Debug.traceException(debug, className, methodName, e);
                // A bare exit is traced before the rethrow, so a traced entry always has a
                // matching exit, even when the delegated call fails.
                Debug.traceExit(debug, className, methodName);
            }
            // Rethrowing a variable declared as Exception compiles without a throws clause because
            // of Java's precise rethrow. It treats e as only the unchecked exceptions the try body
            // can raise, so callers receive the original exception object unchanged.
            throw e;
        }
        if(debug != null){
            Debug.traceExit(debug, className, methodName, enableSessionCreation);
        }
        return enableSessionCreation;
    }

    /**
     * Returns the array the wrapped socket gives back and also hands it to the trace call. No copy
     * is made here, so whether callers can change the socket's state through it depends on the
     * wrapped socket.
     */
    @Override
    public synchronized String[] getEnabledCipherSuites(){
        final String methodName = "getEnabledCipherSuites";
        if(debug != null){
            Debug.traceEntry(debug, className, methodName);
        }
        // Starts as null only for definite assignment; on failure the method rethrows instead of
        // returning it.
        String[] enabledCipherSuites = null;
        try{
            enabledCipherSuites =socket.getEnabledCipherSuites();
        }
        catch(Exception e){
            if(debug != null){
                Debug.traceException(debug, className, methodName, e);
                Debug.traceExit(debug, className, methodName);
            }
            throw e;
        }
        if(debug != null){
            Debug.traceExit(debug, className, methodName, enabledCipherSuites);
        }
        return enabledCipherSuites;
    }

    /**
     * Same pattern as getEnabledCipherSuites: synchronized on the wrapper and returning the
     * wrapped socket's array as given.
     */
    @Override
    public synchronized String[] getEnabledProtocols(){
        final String methodName = "getEnabledProtocols";
        if(debug != null){
            Debug.traceEntry(debug, className, methodName);
        }
        String[] enabledProtocols = null;
        try{
            enabledProtocols =socket.getEnabledProtocols();
        }
        catch(Exception e){
            if(debug != null){
                Debug.traceException(debug, className, methodName, e);
                Debug.traceExit(debug, className, methodName);
            }
            throw e;
        }
        if(debug != null){
            Debug.traceExit(debug, className, methodName, enabledProtocols);
        }
        return enabledProtocols;
    }

    /**
     * Not synchronized, unlike the cipher-suite and protocol getters, so it can run while another
     * thread holds the wrapper's lock in one of those methods.
     */
    @Override
    public boolean getNeedClientAuth(){
        final String methodName = "getNeedClientAuth";
        if(debug != null){
            Debug.traceEntry(debug, className, methodName);
        }
        boolean needClientAuth = false;
        try{
            needClientAuth =socket.getNeedClientAuth();
        }
        catch(Exception e){
            if(debug != null){
                Debug.traceException(debug, className, methodName, e);
                Debug.traceExit(debug, className, methodName);
            }
            throw e;
        }
        if(debug != null){
            Debug.traceExit(debug, className, methodName, needClientAuth);
        }
        return needClientAuth;
    }

    /**
     * Reports the suites the wrapped socket could enable, as opposed to the enabled subset
     * returned by getEnabledCipherSuites; the array is passed through as given.
     */
    @Override
    public String[] getSupportedCipherSuites(){
        final String methodName = "getSupportedCipherSuites";
        if(debug != null){
            Debug.traceEntry(debug, className, methodName);
        }
        String[] supportedCipherSuites = null;
        try{
            supportedCipherSuites =socket.getSupportedCipherSuites();
        }
        catch(Exception e){
            if(debug != null){
                Debug.traceException(debug, className, methodName, e);
                Debug.traceExit(debug, className, methodName);
            }
            throw e;
        }
        if(debug != null){
            Debug.traceExit(debug, className, methodName, supportedCipherSuites);
        }
        return supportedCipherSuites;
    }

    /**
     * Reports the protocols the wrapped socket supports; the enabled subset comes from
     * getEnabledProtocols.
     */
    @Override
    public String[] getSupportedProtocols(){
        final String methodName = "getSupportedProtocols";
        if(debug != null){
            Debug.traceEntry(debug, className, methodName);
        }
        String[] supportedProtocols = null;
        try{
            supportedProtocols =socket.getSupportedProtocols();
        }
        catch(Exception e){
            if(debug != null){
                Debug.traceException(debug, className, methodName, e);
                Debug.traceExit(debug, className, methodName);
            }
            throw e;
        }
        if(debug != null){
            Debug.traceExit(debug, className, methodName, supportedProtocols);
        }
        return supportedProtocols;
    }

    /**
     * On a server socket this flag tells whether accepted connections start their handshake in
     * client mode. The value comes straight from the wrapped socket and is not cached here.
     */
    @Override
    public boolean getUseClientMode(){
        final String methodName = "getUseClientMode";
        if(debug != null){
            Debug.traceEntry(debug, className, methodName);
        }
        boolean useClientMode = false;
        try {
            useClientMode = socket.getUseClientMode();
        } catch (Exception e) {
            if(debug != null){
                Debug.traceException(debug, className, methodName, e);
                Debug.traceExit(debug, className, methodName);
            }
            throw e;
        }
        if(debug != null){
            Debug.traceExit(debug, className, methodName, useClientMode);
        }
        return useClientMode;
    }

    /**
     * Reads the wrapped socket's flag directly. This wrapper stores neither the want nor the need
     * flag, so both always reflect the wrapped socket's current state.
     */
    @Override
    public boolean getWantClientAuth(){
        final String methodName = "getWantClientAuth";
        if(debug != null){
            Debug.traceEntry(debug, className, methodName);
        }
        boolean wantClientAuth = false;
        try{
            wantClientAuth =socket.getWantClientAuth();
        }
        catch(Exception e){
            if(debug != null){
                Debug.traceException(debug, className, methodName, e);
                Debug.traceExit(debug, className, methodName);
            }
            throw e;
        }
        if(debug != null){
            Debug.traceExit(debug, className, methodName, wantClientAuth);
        }
        return wantClientAuth;
    }

    /**
     * Changes the wrapped socket's setting. Connections accepted afterwards inherit it through the
     * wrapped socket, not through this wrapper.
     */
    @Override
    public void setEnableSessionCreation(boolean flag){
        final String methodName = "setEnableSessionCreation";
        if(debug != null){
            Debug.traceEntry(debug, className, methodName, flag);
        }
        try{
            socket.setEnableSessionCreation(flag);
        }
        catch(Exception e){
            if(debug != null){
                Debug.traceException(debug, className, methodName, e);
                Debug.traceExit(debug, className, methodName);
            }
            throw e;
        }
        if(debug != null){
            Debug.traceExit(debug, className, methodName);
        }
    }

    /**
     * An IllegalArgumentException from the wrapped socket, for example for a null or unsupported
     * suite list, is traced and propagated unchanged to the caller.
     */
    @Override
    public synchronized void setEnabledCipherSuites(String[] suites) throws IllegalArgumentException{
        final String methodName = "setEnabledCipherSuites";
        if(debug != null){
            Debug.traceEntry(debug, className, methodName, suites);
        }
        try{
            socket.setEnabledCipherSuites(suites);
        }
        catch(Exception e){
            if(debug != null){
                Debug.traceException(debug, className, methodName, e);
                Debug.traceExit(debug, className, methodName);
            }
            throw e;
        }
        if(debug != null){
            Debug.traceExit(debug, className, methodName);
        }
    }

    /**
     * Like setEnabledCipherSuites, this passes the array to the wrapped socket. A rejected
     * protocol name surfaces as the wrapped socket's IllegalArgumentException after the trace.
     */
    @Override
    public synchronized void setEnabledProtocols(String[] protocols) throws IllegalArgumentException{
        final String methodName = "setEnabledProtocols";
        if(debug != null){
            Debug.traceEntry(debug, className, methodName, protocols);
        }
        try{
            socket.setEnabledProtocols(protocols);
        }
        catch(Exception e){
            if(debug != null){
                Debug.traceException(debug, className, methodName, e);
                Debug.traceExit(debug, className, methodName);
            }
            throw e;
        }
        if(debug != null){
            Debug.traceExit(debug, className, methodName);
        }
    }

    /**
     * Any interaction between setNeedClientAuth and setWantClientAuth, such as one replacing the
     * other, is handled by the wrapped socket, because this wrapper keeps no copy of either flag.
     */
    @Override
    public void setNeedClientAuth(boolean need){
        final String methodName = "setNeedClientAuth";
        if(debug != null){
            Debug.traceEntry(debug, className, methodName, need);
        }
        try{
            socket.setNeedClientAuth(need);
        }
        catch(Exception e){
            if(debug != null){
                Debug.traceException(debug, className, methodName, e);
                Debug.traceExit(debug, className, methodName);
            }
            throw e;
        }
        if(debug != null){
            Debug.traceExit(debug, className, methodName);
        }
    }

    /**
     * Passes the mode to the wrapped socket. Connections accepted after this call pick it up from
     * there, including those returned by accept below.
     */
    @Override
    public void setUseClientMode(boolean mode){
        final String methodName = "setUseClientMode";
        if(debug != null){
            Debug.traceEntry(debug, className, methodName, mode);
        }
        try{
            socket.setUseClientMode(mode);
        }
        catch(Exception e){
            if(debug != null){
                Debug.traceException(debug, className, methodName, e);
                Debug.traceExit(debug, className, methodName);
            }
            throw e;
        }
        if(debug != null){
            Debug.traceExit(debug, className, methodName);
        }
    }

    /**
     * Forwards the want flag unchanged; see setNeedClientAuth for how the two flags relate here.
     */
    @Override
    public void setWantClientAuth(boolean want){
        final String methodName = "setWantClientAuth";
        if(debug != null){
            Debug.traceEntry(debug, className, methodName, want);
        }
        try{
            socket.setWantClientAuth(want);
        }
        catch(Exception e){
            if(debug != null){
                Debug.traceException(debug, className, methodName, e);
                Debug.traceExit(debug, className, methodName);
            }
            throw e;
        }
        if(debug != null){
            Debug.traceExit(debug, className, methodName);
        }
    }

    /**
     * Synchronized like the other bulk setters. The parameter object is handed to the wrapped
     * socket, and any IllegalArgumentException it throws is traced and rethrown.
     */
    @Override
    public synchronized void setSSLParameters(SSLParameters params) throws IllegalArgumentException{
        final String methodName = "setSSLParameters";
        if(debug != null){
            Debug.traceEntry(debug, className, methodName, params);
        }
        try{
            socket.setSSLParameters(params);
        }
        catch(Exception e){
            if(debug != null){
                Debug.traceException(debug, className, methodName, e);
                Debug.traceExit(debug, className, methodName);
            }
            throw e;
        }
        if(debug != null){
            Debug.traceExit(debug, className, methodName);
        }
    }

    /**
     * Returns the wrapped socket's SSLParameters object as given, after tracing it.
     */
    @Override
    public synchronized SSLParameters getSSLParameters(){
        final String methodName = "getSSLParameters";
        if(debug != null){
            Debug.traceEntry(debug, className, methodName);
        }
        SSLParameters sslParameters = null;
        try{
            sslParameters = socket.getSSLParameters();
        }
        catch(Exception e){
            if(debug != null){
                Debug.traceException(debug, className, methodName, e);
                Debug.traceExit(debug, className, methodName);
            }
            throw e;
        }
        if(debug != null){
            Debug.traceExit(debug, className, methodName, sslParameters);
        }
        return sslParameters;
    }

    /**
     * The only method that changes what callers receive: each accepted connection comes back
     * wrapped in a ZERTSSLSocketImpl with a handshake listener attached.
     */
    @Override
    public Socket accept() throws IOException{
        final String methodName = "accept";
        if(debug != null){
            Debug.traceEntry(debug, className, methodName);
        }
        // Stays null until wrapping succeeds. Every failure path rethrows, so null is never
        // returned.
        ZERTSSLSocketImpl zertSocket = null;
        try{
            // The cast assumes the wrapped server socket hands back SSLSocket instances. Any other
            // Socket raises ClassCastException, which the outer catch traces and rethrows. An
            // exception from socket.accept, such as a timeout after setSoTimeout, takes the same
            // path, and no wrapper is created.
            zertSocket = new ZERTSSLSocketImpl((SSLSocket) socket.accept());
            try{
                // The listener is built with the wrapper, not the raw accepted socket, so it
                // refers to the same object the caller receives.
                zertSocket.addHandshakeCompletedListener(
                        new ZERTHandshakeCompletedListener(zertSocket));
            }catch(Exception e){
                // A failure to register the listener is traced and swallowed. The accepted
                // connection is still returned, only without handshake notifications, so a
                // listener problem never drops a connection. Because this inner catch does not
                // rethrow, the outer catch never sees these exceptions.
                if(debug != null){
                    Debug.traceText(debug, className, methodName,
                            "Unable to add ZERTHandshakeCompletedListener, " +
                            "zERT will not be notified of handshake completion events");
                    Debug.traceException(debug, className, methodName, e);
                }
            }
        }catch(Exception e){
            if(debug != null){
                Debug.traceException(debug, className, methodName, e);
                Debug.traceExit(debug, className, methodName);
            }
            throw e;
        }
        if(debug != null){
            Debug.traceExit(debug, className, methodName, zertSocket);
        }
        // Callers get the ZERTSSLSocketImpl rather than the raw accepted socket, so all further
        // calls on the connection go through that wrapper.
        return zertSocket;
    }

    /**
     * Binds the wrapped socket only; the wrapper's own superclass socket stays unbound. isBound,
     * getLocalPort and the address getters below read the wrapped socket, so they reflect this
     * bind.
     */
    @Override
    public void bind(SocketAddress endpoint) throws IOException{
        final String methodName = "bind";
        if(debug != null){
            Debug.traceEntry(debug, className, methodName, endpoint);
        }
        try{
            socket.bind(endpoint);
        }
        catch(Exception e){
            if(debug != null){
                Debug.traceException(debug, className, methodName, e);
                Debug.traceExit(debug, className, methodName);
            }
            throw e;
        }
        if(debug != null){
            Debug.traceExit(debug, className, methodName);
        }
    }

    /**
     * The backlog is passed through as given. How zero or negative values are treated is left to
     * the wrapped socket.
     */
    @Override
    public void bind(SocketAddress endpoint, int backlog) throws IOException{
        final String methodName = "bind";
        if(debug != null){
            Debug.traceEntry(debug, className, methodName, endpoint, backlog);
        }
        try{
            socket.bind(endpoint,backlog);
        }
        catch(Exception e){
            if(debug != null){
                Debug.traceException(debug, className, methodName, e);
                Debug.traceExit(debug, className, methodName);
            }
            throw e;
        }
        if(debug != null){
            Debug.traceExit(debug, className, methodName);
        }
    }

    /**
     * Closes only the wrapped socket and does not call super.close(). isClosed below reads the
     * wrapped socket, so it reports true after this call succeeds.
     */
    @Override
    public void close() throws IOException{
        final String methodName = "close";
        if(debug != null){
            Debug.traceEntry(debug, className, methodName);
        }
        try{
            socket.close();
        }
        catch(Exception e){
            if(debug != null){
                Debug.traceException(debug, className, methodName, e);
                Debug.traceExit(debug, className, methodName);
            }
            throw e;
        }
        if(debug != null){
            Debug.traceExit(debug, className, methodName);
        }
    }

    /**
     * Returns whatever the wrapped socket reports, null included. Under the standard ServerSocket
     * contract, that is null unless the socket was created from a channel.
     */
    @Override
    public ServerSocketChannel getChannel(){
        final String methodName = "getChannel";
        if(debug != null){
            Debug.traceEntry(debug, className, methodName);
        }
        ServerSocketChannel channel = null;
        try{
            channel =socket.getChannel();
        }
        catch(Exception e){
            if(debug != null){
                Debug.traceException(debug, className, methodName, e);
                Debug.traceExit(debug, className, methodName);
            }
            throw e;
        }
        if(debug != null){
            Debug.traceExit(debug, className, methodName, channel);
        }
        return channel;
    }

    /**
     * Returns the wrapped socket's bound address; under the ServerSocket contract, a socket that
     * is not yet bound yields null.
     */
    @Override
    public InetAddress getInetAddress(){
        final String methodName = "getInetAddress";
        if(debug != null){
            Debug.traceEntry(debug, className, methodName);
        }
        InetAddress address = null;
        try{
            address =socket.getInetAddress();
        }
        catch(Exception e){
            if(debug != null){
                Debug.traceException(debug, className, methodName, e);
                Debug.traceExit(debug, className, methodName);
            }
            throw e;
        }
        if(debug != null){
            Debug.traceExit(debug, className, methodName, address);
        }
        return address;
    }

    /**
     * Under the ServerSocket contract, a wrapped socket that has not been bound reports -1. The
     * initial 0 is only for definite assignment and is never returned.
     */
    @Override
    public int getLocalPort(){
        final String methodName = "getLocalPort";
        if(debug != null){
            Debug.traceEntry(debug, className, methodName);
        }
        int port = 0;
        try{
            port =socket.getLocalPort();
        }
        catch(Exception e){
            if(debug != null){
                Debug.traceException(debug, className, methodName, e);
                Debug.traceExit(debug, className, methodName);
            }
            throw e;
        }
        if(debug != null){
            Debug.traceExit(debug, className, methodName, port);
        }
        return port;
    }

    /**
     * Returns the wrapped socket's local endpoint, which is null until bind has succeeded under
     * the ServerSocket contract.
     */
    @Override
    public SocketAddress getLocalSocketAddress(){
        final String methodName = "getLocalSocketAddress";
        if(debug != null){
            Debug.traceEntry(debug, className, methodName);
        }
        SocketAddress address = null;
        try{
            address =socket.getLocalSocketAddress();
        }
        catch(Exception e){
            if(debug != null){
                Debug.traceException(debug, className, methodName, e);
                Debug.traceExit(debug, className, methodName);
            }
            throw e;
        }
        if(debug != null){
            Debug.traceExit(debug, className, methodName, address);
        }
        return address;
    }

    /**
     * The SocketException declared here is the one the wrapped socket may raise. It is traced and
     * rethrown like every other failure.
     */
    @Override
    public int getReceiveBufferSize() throws SocketException{
        final String methodName = "getReceiveBufferSize";
        if(debug != null){
            Debug.traceEntry(debug, className, methodName);
        }
        int rcv = 0;
        try{
            rcv =socket.getReceiveBufferSize();
        }
        catch(Exception e){
            if(debug != null){
                Debug.traceException(debug, className, methodName, e);
                Debug.traceExit(debug, className, methodName);
            }
            throw e;
        }
        if(debug != null){
            Debug.traceExit(debug, className, methodName, rcv);
        }
        return rcv;
    }

    /**
     * Reads SO_REUSEADDR from the wrapped socket, so the value reflects any setReuseAddress call
     * made through this wrapper.
     */
    @Override
    public boolean getReuseAddress() throws SocketException{
        final String methodName = "getReuseAddress";
        if(debug != null){
            Debug.traceEntry(debug, className, methodName);
        }
        boolean reuseAddress = false;
        try{
            reuseAddress =socket.getReuseAddress();
        }
        catch(Exception e){
            if(debug != null){
                Debug.traceException(debug, className, methodName, e);
                Debug.traceExit(debug, className, methodName);
            }
            throw e;
        }
        if(debug != null){
            Debug.traceExit(debug, className, methodName, reuseAddress);
        }
        return reuseAddress;

    }

    /**
     * The timeout returned is the one that governs the wrapped socket's accept, which accept above
     * calls; 0 means no timeout.
     */
    @Override
    public int getSoTimeout() throws IOException{
        final String methodName = "getSoTimeout";
        if(debug != null){
            Debug.traceEntry(debug, className, methodName);
        }
        int t = 0;
        try{
            t =socket.getSoTimeout();
        }
        catch(Exception e){
            if(debug != null){
                Debug.traceException(debug, className, methodName, e);
                Debug.traceExit(debug, className, methodName);
            }
            throw e;
        }
        if(debug != null){
            Debug.traceExit(debug, className, methodName, t);
        }
        return t;
    }

    /**
     * Reflects bind calls made through this wrapper, because both the bind methods and this getter
     * use the wrapped socket.
     */
    @Override
    public boolean isBound(){
        final String methodName = "isBound";
        if(debug != null){
            Debug.traceEntry(debug, className, methodName);
        }
        boolean bound = false;
        try{
            bound = socket.isBound();
        }
        catch(Exception e){
            if(debug != null){
                Debug.traceException(debug, className, methodName, e);
                Debug.traceExit(debug, className, methodName);
            }
            throw e;
        }
        if(debug != null){
            Debug.traceExit(debug, className, methodName, bound);
        }
        return bound;
    }

    /**
     * Reflects the wrapped socket's state, which close above changes.
     */
    @Override
    public boolean isClosed(){
        final String methodName = "isClosed";
        if(debug != null){
            Debug.traceEntry(debug, className, methodName);
        }
        boolean closed = false;
        try{
            closed = socket.isClosed();
        }
        catch(Exception e){
            if(debug != null){
                Debug.traceException(debug, className, methodName, e);
                Debug.traceExit(debug, className, methodName);
            }
            throw e;
        }
        if(debug != null){
            Debug.traceExit(debug, className, methodName, closed);
        }
        return closed;
    }

    /**
     * Builds one labelled string for the entry trace, for example connectionTime: 0, latency: 1,
     * bandwidth: 2. This happens inside the null check, so the concatenation costs nothing when
     * tracing is off.
     */
    @Override
    public void setPerformancePreferences(int connectionTime, int latency, int bandwidth){
        final String methodName = "setPerformancePreferences";
        if(debug != null){
            Debug.traceEntry(debug, className, methodName, "connectionTime: " + connectionTime + ", latency: " + latency + ", bandwidth: " + bandwidth);
        }
        try{
            socket.setPerformancePreferences(connectionTime, latency, bandwidth);
        }
        catch(Exception e){
            if(debug != null){
                Debug.traceException(debug, className, methodName, e);
                Debug.traceExit(debug, className, methodName);
            }
            throw e;
        }
        if(debug != null){
            Debug.traceExit(debug, className, methodName);
        }
    }

    /**
     * Sets the wrapped socket's receive buffer. A SocketException, or an IllegalArgumentException
     * for a size of 0 or below under the ServerSocket contract, is traced and rethrown.
     */
    @Override
    public void setReceiveBufferSize(int size) throws SocketException{
        final String methodName = "setReceiveBufferSize";
        if(debug != null){
            Debug.traceEntry(debug, className, methodName, size);
        }
        try{
            socket.setReceiveBufferSize(size);
        }
        catch(Exception e){
            if(debug != null){
                Debug.traceException(debug, className, methodName, e);
                Debug.traceExit(debug, className, methodName);
            }
            throw e;
        }
        if(debug != null){
            Debug.traceExit(debug, className, methodName);
        }
    }

    /**
     * SO_REUSEADDR only affects a later bind, so call this before either bind method. Both act on
     * the same wrapped socket.
     */
    @Override
    public void setReuseAddress(boolean on) throws SocketException{
        final String methodName = "setReuseAddress";
        if(debug != null){
            Debug.traceEntry(debug, className, methodName, on);
        }
        try{
            socket.setReuseAddress(on);
        }
        catch(Exception e){
            if(debug != null){
                Debug.traceException(debug, className, methodName, e);
                Debug.traceExit(debug, className, methodName);
            }
            throw e;
        }
        if(debug != null){
            Debug.traceExit(debug, className, methodName);
        }
    }

    /**
     * Sets the timeout for the wrapped socket's accept. With a positive value, accept above fails
     * with SocketTimeoutException once that many milliseconds pass with no connection; 0 means
     * wait without limit.
     */
    @Override
    public void setSoTimeout(int timeout) throws SocketException{
        final String methodName = "setSoTimeout";
        if(debug != null){
            Debug.traceEntry(debug, className, methodName, timeout);
        }
        try{
            socket.setSoTimeout(timeout);
        }
        catch(Exception e){
            if(debug != null){
                Debug.traceException(debug, className, methodName, e);
                Debug.traceExit(debug, className, methodName);
            }
            throw e;
        }
        if(debug != null){
            Debug.traceExit(debug, className, methodName);
        }
    }

    /**
     * Delegates without tracing or a try block. The text is the wrapped socket's own, and any
     * exception, including NullPointerException for a null wrapped socket, passes straight out.
     */
    @Override
    public String toString(){
        return socket.toString();
    }

}
