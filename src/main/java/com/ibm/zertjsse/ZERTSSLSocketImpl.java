package com.ibm.zertjsse;

import com.ibm.zos.net.SiocSSecattr;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.channels.SocketChannel;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

/**
 * This class provides an implementation of the SSLSocket interface. The sole
 * purpose of this class is to instrument the public methods of SSLSocket with
 * calls to send TLS integrity information to z/OS's zERT service.
 *
 * @see SSLSocket
 */
class ZERTSSLSocketImpl extends SSLSocket {

    /**
     * Used for debugging only.
     */
    private static Debug debug = Debug.getInstance("zertjsse");

    /**
     * Fixed literal passed to every trace call. Renaming or moving the class does not change it.
     */
    private final static String className = "com.ibm.zertjsse.ZERTSSLSocketImpl";

    /**
     * The SSLSocket.
     */
    private SSLSocket sslSocket = null;

    /**
     * The underlying Socket, or null if there is none.
     */
    private Socket socket = null;

    /**
     * Field in the SSLSocket's class that holds its SSLSession.
     */
    private Field sslSessionField = null;

    /**
     * Whether or not the initial handshake has completed.
     */
    private boolean initialHandshakeCompleted = false;

    /**
     * Whether or not we can notify zERT of Integrity information.
     */
    private SiocSSecattr.Status zERTStatus = SiocSSecattr.Status.SECATTR_DISABLED;

    /**
     * Default Constructor.
     *
     * @param sslSocket
     *            The SSLSocket
     */
    public ZERTSSLSocketImpl(SSLSocket sslSocket) {
        // For a socket with no separate underlying Socket; sendzERT then hands sslSocket itself to
        // zERT.
        this(sslSocket, null);
    }

    /**
     * Detailed Constructor.
     *
     * @param sslSocket
     *            The SSLSocket
     * @param socket
     *            The underlying Socket, if any.
     */
    public ZERTSSLSocketImpl(SSLSocket sslSocket, Socket socket) {
        final String methodName = "ZERTSSLSocketImpl";

        // debug is static and is never reassigned in this class. Null means tracing is off, and
        // every trace call in this class is guarded by this test.
        if (debug != null) {
            Debug.traceEntry(debug, className, methodName, sslSocket, socket);
        }

        // Set the level of zERT's Logger.
        if (debug != null) {
            // Runs on every construction, before queryzERT, so the SiocSSecattr calls below
            // already use this level: INFO while this class is tracing, OFF otherwise.
            SiocSSecattr.getLogger().setLevel(Level.INFO);
        } else {
            SiocSSecattr.getLogger().setLevel(Level.OFF);
        }

        // Both sockets must be stored before queryzERT runs, because sendzERT chooses between
        // them. initSSLSessionField calls getClass on sslSocket, so a null sslSocket makes the
        // constructor throw a NullPointerException.
        this.sslSocket = sslSocket;
        this.socket = socket;

        // Set the zERT status for this session.
        queryzERT();

        // Set the session field for this session.
        initSSLSessionField();

        if (debug != null) {
            Debug.traceExit(debug, className, methodName);
        }
    }

    /**************************************************************************
     * *** This method fetches the field containing the SSLSession and
     * ** sets the sslSessionField field accordingly. This field will not
     * ** be found if the reflection fails. **
     **************************************************************************/
    private void initSSLSessionField() {
        final String methodName = "initSSLSessionField";

        if (debug != null) {
            Debug.traceEntry(debug, className, methodName);
        }

        // Only fields declared by the wrapped socket's runtime class are scanned, not those
        // inherited from its superclasses. A session held in a superclass field is therefore never
        // found.
        boolean isFinal;

        // Failures are collected rather than traced at once, because a failing field is normal
        // during the scan. They are traced only when no field matched.
        List<Exception> exceptions = new ArrayList<Exception>();

        // We want to get the value within sslSocket that contains the
        // SSLSession.
        for (Field field : sslSocket.getClass().getDeclaredFields()) {
            // Reset for each field, so the finally block only closes access that this iteration
            // opened.
            isFinal = false;

            try {
                // If the field is private or final, we need to make it
                // accessible.
                if (Modifier.isPrivate(field.getModifiers())
                        || Modifier.isFinal(field.getModifiers())) {
                    // Opening access can itself throw (for example under module access rules). The
                    // exception is collected, and the loop moves on to the next field.
                    field.setAccessible(true);
                    isFinal = true;
                }

                Object obj = field.get(sslSocket);

                // Since SSLSession.java is an interface, we can check for that.
                if (obj != null && obj instanceof SSLSession) {
                    // The first field holding a non-null SSLSession wins, in the order
                    // getDeclaredFields returns them; Java does not specify that order. A session
                    // field that still holds null when this wrapper is built is skipped.
                    setSSLSessionField(field);
                    // The break still runs the finally block, so the chosen field's access is
                    // closed again. getSessionZERT reopens it for each read.
                    break;
                }
            } catch (Exception e) {
                // Save the exceptions for later debugging, if necessary.
                exceptions.add(e);
            } finally {
                try {
                    // If we set the field to be accessible, we must make it
                    // not accessible again.
                    if (isFinal) {
                        field.setAccessible(false);
                    }
                } catch (Exception e) {
                    // ignore the exception
                }
            }
        }

        // If we couldn't find the sslSessionField, print all the exceptions we
        // encountered.
        if (getSSLSessionField() == null) {
            // If no field was found, sslSessionField stays null for the object's lifetime, and
            // getSessionZERT asks the socket itself once a handshake has completed. Query,
            // termination and failure records carry no session data and always go out.
            if (debug != null) {
                Debug.traceText(debug, className, methodName,
                        "We were unable to instantiate the sslSessionField. "
                                + "Here are the exceptions that we encountered:");
            }

            for (Exception e : exceptions) {
                if (debug != null) {
                    Debug.traceException(debug, className, methodName, e);
                }
            }
        }

        if (debug != null) {
            Debug.traceExit(debug, className, methodName);
        }
    }

    /**
     * @return the sslSessionField
     */
    private Field getSSLSessionField() {
        final String methodName = "getSSLSessionField";

        if (debug != null) {
            Debug.traceEntry(debug, className, methodName);
            Debug.traceExit(debug, className, methodName, sslSessionField);
        }

        return sslSessionField;
    }

    /**
     * @param sslSessionField
     *            the sslSessionField to set
     */
    private void setSSLSessionField(Field sslSessionField) {
        final String methodName = "setSSLSessionField";

        if (debug != null) {
            Debug.traceEntry(debug, className, methodName, sslSessionField);
        }

        this.sslSessionField = sslSessionField;

        if (debug != null) {
            Debug.traceExit(debug, className, methodName);
        }
    }

    /**
     * Returns true if initial handshake has completed.
     *
     * @return getInitialHandshakeCompleted
     */
    protected synchronized boolean getInitialHandshakeCompleted() {
        final String methodName = "getInitialHandshakeCompleted";

        if (debug != null) {
            Debug.traceEntry(debug, className, methodName);
            Debug.traceExit(debug, className, methodName, initialHandshakeCompleted);
        }

        return initialHandshakeCompleted;
    }

    /**
     * Set whether or not the initial handshake has completed.
     *
     * @param initialHandshakeCompleted
     *            The new Initial Handshake Completed value.
     */
    protected synchronized void setInitialHandshakeCompleted(
            boolean initialHandshakeCompleted) {
        final String methodName = "setInitialHandshakeCompleted";

        if (debug != null) {
            Debug.traceEntry(debug, className, methodName, initialHandshakeCompleted);
        }

        // Guarded by this object's monitor, like the getter. A caller that tests the flag and then
        // sets it must hold the monitor across both steps, as notifyzERTHandshakePossible does.
        this.initialHandshakeCompleted = initialHandshakeCompleted;

        if (debug != null) {
            Debug.traceExit(debug, className, methodName);
        }
    }

    /**
     * Returns whether zERT can be notified for this session.
     *
     * @return zERTStatus
     */
    protected SiocSSecattr.Status getzERTStatus() {
        final String methodName = "getzERTStatus";

        if (debug != null) {
            Debug.traceEntry(debug, className, methodName);
            Debug.traceExit(debug, className, methodName, zERTStatus);
        }

        // Not synchronized. Within this class the status is written only from queryzERT, which the
        // constructor calls.
        return zERTStatus;
    }

    /**
     * Set the status of zERT for this session.
     *
     * @param zERTStatus
     *            Whether zERT can be notified for this session.
     */
    protected void setzERTStatus(SiocSSecattr.Status zERTStatus) {
        final String methodName = "setzERTStatus";

        if (debug != null) {
            Debug.traceEntry(debug, className, methodName, zERTStatus);
        }

        this.zERTStatus = zERTStatus;

        if (debug != null) {
            Debug.traceExit(debug, className, methodName);
        }
    }

    /**
     * Registers an event listener to receive notifications that an SSL
     * handshake has completed on this connection.
     *
     * @param listener
     *            the listener
     * @see HandshakeCompletedEvent
     * @see HandshakeCompletedListener
     */
    @Override
    public synchronized void addHandshakeCompletedListener(
            HandshakeCompletedListener listener) {
        final String methodName = "addHandshakeCompletedListener";

        if (debug != null) {
            Debug.traceEntry(debug, className, methodName, listener);
        }

        // This is the pattern shared by every delegating method below. The call goes straight to
        // sslSocket, and an exception is traced and then rethrown unchanged, so callers see
        // exactly what the wrapped socket throws.
        try {
            // Call the addHandshakeCompletedListener method on sslSocket.
            sslSocket.addHandshakeCompletedListener(listener);
        } catch (Exception e) {
            if (debug != null) {
                Debug.traceException(debug, className, methodName, e);
                Debug.traceExit(debug, className, methodName);
            }

            // throw e compiles without a throws clause because of Java's precise rethrow: the try
            // block can throw only unchecked exceptions. Adding a call there that throws a checked
            // exception would require declaring it.
            throw e;
        }

        if (debug != null) {
            Debug.traceExit(debug, className, methodName);
        }
    }

    /**
     * Returns the names of the SSL cipher suites which are currently enabled
     * for use on this connection.
     *
     * @return an array of cipher suite names
     * @see #getSupportedCipherSuites()
     */
    @Override
    public synchronized String[] getEnabledCipherSuites() {
        final String methodName = "getEnabledCipherSuites";

        if (debug != null) {
            Debug.traceEntry(debug, className, methodName);
        }

        // The null start value is never returned, because the catch always rethrows.
        String[] enabledCipherSuites = null;

        try {
            // Call the getEnabledCipherSuites method on sslSocket.
            enabledCipherSuites = sslSocket
                    .getEnabledCipherSuites();
        } catch (Exception e) {
            if (debug != null) {
                Debug.traceException(debug, className, methodName, e);
                Debug.traceExit(debug, className, methodName);
            }

            throw e;
        }

        if (debug != null) {
            Debug.traceExit(debug, className,
                    methodName, enabledCipherSuites);
        }

        return enabledCipherSuites;
    }

    /**
     * Returns the names of the protocols which are currently enabled for use
     * on this connection.
     *
     * @return an array of protocol names
     * @see #getSupportedProtocols
     */
    @Override
    public synchronized String[] getEnabledProtocols() {
        final String methodName = "getEnabledProtocols";

        if (debug != null) {
            Debug.traceEntry(debug, className, methodName);
        }

        String[] enabledProtocols = null;

        try {
            // Call the getEnabledProtocols method on sslSocket.
            enabledProtocols = sslSocket.getEnabledProtocols();
        } catch (Exception e) {
            if (debug != null) {
                Debug.traceException(debug, className, methodName, e);
                Debug.traceExit(debug, className, methodName);
            }

            throw e;
        }

        if (debug != null) {
            Debug.traceExit(debug, className, methodName,
                    enabledProtocols);
        }

        return enabledProtocols;
    }

    /**
     * Returns true if new SSL sessions may be established by this socket.
     *
     * @return getEnableSessionCreation
     */
    @Override
    public synchronized boolean getEnableSessionCreation() {
        final String methodName = "getEnableSessionCreation";

        if (debug != null) {
            Debug.traceEntry(debug, className, methodName);
        }

        boolean enableSessionCreation = false;

        try {
            // Call the getEnableSessionCreation method on sslSocket.
            enableSessionCreation = sslSocket.getEnableSessionCreation();
        } catch (Exception e) {
            if (debug != null) {
                Debug.traceException(debug, className, methodName, e);
                Debug.traceExit(debug, className, methodName);
            }

            throw e;
        }

        if (debug != null) {
            Debug.traceExit(debug, className, methodName,
                    enableSessionCreation);
        }

        return enableSessionCreation;
    }

    /**
     * Returns the SSLSession being constructed during an SSL/TLS handshake.
     *
     * @return getHandshakeSession
     */
    @Override
    public synchronized SSLSession getHandshakeSession() {
        final String methodName = "getHandshakeSession";

        if (debug != null) {
            Debug.traceEntry(debug, className, methodName);
        }

        SSLSession handshakeSession = null;
        try {
            // Call the getHandshakeSession method on sslSocket.
            handshakeSession = sslSocket.getHandshakeSession();
        } catch (Exception e) {
            if (debug != null) {
                Debug.traceException(debug, className, methodName, e);
                Debug.traceExit(debug, className, methodName);
            }

            throw e;
        }

        if (debug != null) {
            Debug.traceExit(debug, className, methodName,
                    handshakeSession);
        }

        return handshakeSession;
    }

    /**
     * Returns true if client authentication will be <em>required</em> on this
     * connection.
     *
     * @return getNeedClientAuth
     * @see #setWantClientAuth
     */
    @Override
    public synchronized boolean getNeedClientAuth() {
        final String methodName = "getNeedClientAuth";

        if (debug != null) {
            Debug.traceEntry(debug, className, methodName);
        }

        boolean needClientAuth = false;
        try {
            // Call the getNeedClientAuth method on sslSocket.
            needClientAuth = sslSocket.getNeedClientAuth();
        } catch (Exception e) {
            if (debug != null) {
                Debug.traceException(debug, className, methodName, e);
                Debug.traceExit(debug, className, methodName);
            }

            throw e;
        }

        if (debug != null) {
            Debug.traceExit(debug, className, methodName,
                    needClientAuth);
        }

        return needClientAuth;
    }

    /**
     * Gets the SSL session in use by the underlying SSL socket. THIS METHOD CAN
     * BLOCK: It may block until a valid SSL session has been established on
     * this SSL socket.
     *
     * @return the SSLSession
     */
    @Override
    public SSLSession getSession() {
        // Not synchronized, unlike most delegates here. While sslSocket.getSession blocks waiting
        // for a handshake, this object's monitor stays free for the other methods.
        final String methodName = "getSession";

        if (debug != null) {
            Debug.traceEntry(debug, className, methodName);
        }

        SSLSession session = null;
        try {
            // This call may block and may run the handshake itself. A failed handshake does not
            // throw here; it shows up only as the null cipher suite checked below.
            session = sslSocket.getSession();
            // A failed handshake leaves the session's Cipher Suite as
            // SSL_NULL_WITH_NULL_NULL.
            if ("SSL_NULL_WITH_NULL_NULL".equals(session.getCipherSuite())) {
                // The failure record is sent directly from here, without the initial-handshake
                // test that notifyzERTFailure makes.
                notifyzERTInitialHandshakeFailure();
            }
        } catch (Exception e) {
            if (debug != null) {
                Debug.traceException(debug, className, methodName, e);
                Debug.traceExit(debug, className, methodName);
            }

            throw e;
        }

        // Runs after every getSession that did not throw and did not report a failed handshake.
        // notifyzERTHandshakePossible sends the initialization record at most once until a
        // termination clears its flag.
        if (!"SSL_NULL_WITH_NULL_NULL".equals(session.getCipherSuite())) {
            notifyzERTHandshakePossible();
        }

        if (debug != null) {
            Debug.traceExit(debug, className, methodName, session);
        }

        return session;
    }

    /**
     * Retrieves the SSLSession of the wrapped socket via reflection, without
     * going through getSession(), or from the socket once a handshake has completed.
     *
     * @return the SSLSession, or null if it could not be obtained
     */
    private SSLSession getSessionZERT() {
        final String methodName = "getSessionZERT";

        if (debug != null) {
            Debug.traceEntry(debug, className, methodName);
        }

        SSLSession session = null;

        // isFinal is set only when access is opened below for a private or final field. The
        // finally block closes access again only in that case.
        boolean isFinal = false;

        // The session is read straight from the field rather than through a getSession call.
        // this.getSession() would re-enter the notification path, and sslSocket.getSession() may
        // block or start a handshake while notifyzERTInitialHandshake holds this object's monitor.
        Field sslSessionField = getSSLSessionField();

        // A socket that keeps its session in no field of its own (the JDK's since Java 11) is asked
        // for it, but only once a handshake has completed on an open socket: getSession then
        // returns at once and starts no handshake.
        if (sslSessionField == null && getInitialHandshakeCompleted() && !sslSocket.isClosed()) {
            session = sslSocket.getSession();
        }

        // If the sslSessionField is null, exit out of this method.
        if (sslSessionField == null) {
            if (debug != null) {
                Debug.traceText(debug,
                                className,
                                methodName,
                                "We were unable to get an SSLSession because the "
                                        + "sslSessionField was not initialized. This is most likely a security issue.");

                Debug.traceExit(debug, className, methodName, session);
            }

            // Null here means no session field was found at construction and no completed
            // handshake. Every notifier treats a null session as a reason to skip its notification.
            return session;
        }

        try {
            // If the field is private or final, we need to make it accessible.
            if (Modifier.isPrivate(sslSessionField.getModifiers())
                    || Modifier.isFinal(sslSessionField.getModifiers())) {
                sslSessionField.setAccessible(true);
                isFinal = true;
            }
            sslSessionField.setAccessible(true);

            // The field was chosen because it held an SSLSession at construction time. It is read
            // again on each call, so the current value is returned, and a null value comes back as
            // is. Any reflection failure is traced and also yields null.
            session = (SSLSession) sslSessionField.get(sslSocket);
        } catch (Exception e) {
            if (debug != null) {
                Debug.traceText(debug,
                                className,
                                methodName,
                                "We were unable to get an SSLSession via reflection. "
                                        + "This is most likely a security issue.");

                Debug.traceException(debug, className, methodName, e);
            }
        } finally {
            try {
                // If we set the field to be accessible, we must make it not
                // accessible again.
                if (isFinal) {
                    sslSessionField.setAccessible(false);
                }
            } catch (Exception e) {
                // ignore the exception
            }
        }

        if (debug != null) {
            Debug.traceExit(debug, className, methodName, session);
        }

        return session;
    }

    /**
     * Returns the names of the SSL cipher suites supported for use on this
     * connection.
     *
     * @return getSupportedCipherSuites
     * @see #getEnabledCipherSuites()
     */
    @Override
    public String[] getSupportedCipherSuites() {
        final String methodName = "getSupportedCipherSuites";

        if (debug != null) {
            Debug.traceEntry(debug, className, methodName);
        }

        String[] supportedCipherSuites = null;
        try {
            // Call the getSupportedCipherSuites method on sslSocket.
            supportedCipherSuites = sslSocket.getSupportedCipherSuites();
        } catch (Exception e) {
            if (debug != null) {
                Debug.traceException(debug, className, methodName, e);
                Debug.traceExit(debug, className, methodName);
            }

            throw e;
        }

        if (debug != null) {
            Debug.traceExit(debug, className, methodName,
                    supportedCipherSuites);
        }

        return supportedCipherSuites;
    }

    /**
     * Returns the names of the protocols supported for use on this connection.
     *
     * @return an array of protocol names
     * @see #getEnabledProtocols
     */
    @Override
    public String[] getSupportedProtocols() {
        final String methodName = "getSupportedProtocols";

        if (debug != null) {
            Debug.traceEntry(debug, className, methodName);
        }

        String[] supportedProtocols = null;
        try {
            // Call the getSupportedProtocols method on sslSocket.
            supportedProtocols = sslSocket.getSupportedProtocols();
        } catch (Exception e) {
            if (debug != null) {
                Debug.traceException(debug, className, methodName, e);
                Debug.traceExit(debug, className, methodName);
            }

            throw e;
        }

        if (debug != null) {
            Debug.traceExit(debug, className, methodName,
                    supportedProtocols);
        }

        return supportedProtocols;
    }

    /**
     * Returns true if the socket is set to use client mode in its first
     * handshake.
     *
     * @return getUseClientMode
     */
    @Override
    public synchronized boolean getUseClientMode() {
        final String methodName = "getUseClientMode";

        if (debug != null) {
            Debug.traceEntry(debug, className, methodName);
        }

        boolean useClientMode = false;
        try {
            // Call the getUseClientMode method on sslSocket.
            useClientMode = sslSocket.getUseClientMode();
        } catch (Exception e) {
            if (debug != null) {
                Debug.traceException(debug, className, methodName, e);
                Debug.traceExit(debug, className, methodName);
            }

            throw e;
        }

        if (debug != null) {
            Debug.traceExit(debug, className, methodName,
                    useClientMode);
        }

        return useClientMode;
    }

    /**
     * Returns true if client authentication will be <em>requested</em> on this
     * connection.
     *
     * @return getWantClientAuth
     * @see #setNeedClientAuth
     */
    @Override
    public synchronized boolean getWantClientAuth() {
        final String methodName = "getWantClientAuth";

        if (debug != null) {
            Debug.traceEntry(debug, className, methodName);
        }

        boolean wantClientAuth = false;

        try {
            // Call the getWantClientAuth method on sslSocket.
            wantClientAuth = sslSocket.getWantClientAuth();
        } catch (Exception e) {
            if (debug != null) {
                Debug.traceException(debug, className, methodName, e);
                Debug.traceExit(debug, className, methodName);
            }

            throw e;
        }

        if (debug != null) {
            Debug.traceExit(debug, className, methodName,
                    wantClientAuth);
        }

        return wantClientAuth;
    }

    /**
     * Removes an event listener for handshake completion events.
     *
     * @param listener
     *            the listener
     * @see HandshakeCompletedEvent
     * @see HandshakeCompletedListener
     */
    @Override
    public synchronized void removeHandshakeCompletedListener(
            HandshakeCompletedListener listener) {
        final String methodName = "removeHandshakeCompletedListener";

        if (debug != null) {
            Debug.traceEntry(debug, className, methodName, listener);
        }

        try {
            // Call the removeHandshakeCompletedListener method on sslSocket.
            sslSocket.removeHandshakeCompletedListener(listener);
        } catch (Exception e) {
            if (debug != null) {
                Debug.traceException(debug, className, methodName, e);
                Debug.traceExit(debug, className, methodName);
            }

            throw e;
        }

        if (debug != null) {
            Debug.traceExit(debug, className, methodName);
        }
    }

    /**
     * Controls which particular cipher suites are enabled for use on this
     * connection. The cipher suites must have been listed by
     * getSupportedCipherSuites() as being supported.
     *
     * @param suites
     *            Names of all the cipher suites to enable.
     * @see #getSupportedCipherSuites()
     */
    @Override
    public synchronized void setEnabledCipherSuites(String[] suites) {
        final String methodName = "setEnabledCipherSuites";

        if (debug != null) {
            Debug.traceEntry(debug, className, methodName, suites);
        }

        try {
            // Call the setEnabledCipherSuites method on sslSocket.
            sslSocket.setEnabledCipherSuites(suites);
        } catch (Exception e) {
            if (debug != null) {
                Debug.traceException(debug, className, methodName, e);
                Debug.traceExit(debug, className, methodName);
            }

            throw e;
        }

        if (debug != null) {
            Debug.traceExit(debug, className, methodName);
        }
    }

    /**
     * Controls which particular protocols are enabled for use on this
     * connection. The protocols must have been listed by getSupportedProtocols
     * as being supported.
     *
     * @param protocols
     *            Names of all the protocols to enable.
     * @see #getSupportedProtocols
     */
    @Override
    public synchronized void setEnabledProtocols(String[] protocols) {
        final String methodName = "setEnabledProtocols";

        if (debug != null) {
            Debug.traceEntry(debug, className, methodName, protocols);
        }

        try {
            // Call the setEnabledProtocols method on sslSocket.
            sslSocket.setEnabledProtocols(protocols);
        } catch (Exception e) {
            if (debug != null) {
                Debug.traceException(debug, className, methodName, e);
                Debug.traceExit(debug, className, methodName);
            }

            throw e;
        }

        if (debug != null) {
            Debug.traceExit(debug, className, methodName);
        }
    }

    /**
     * Controls whether new SSL sessions may be established by this socket.
     *
     * @param flag
     *            true indicates that sessions may be created; this is the
     *            default. false indicates that an existing session must be
     *            resumed
     */
    @Override
    public synchronized void setEnableSessionCreation(boolean flag) {
        final String methodName = "setEnableSessionCreation";

        if (debug != null) {
            Debug.traceEntry(debug, className, methodName, flag);
        }

        try {
            // Call the setEnableSessionCreation method on sslSocket.
            sslSocket.setEnableSessionCreation(flag);
        } catch (Exception e) {
            if (debug != null) {
                Debug.traceException(debug, className, methodName, e);
                Debug.traceExit(debug, className, methodName);
            }

            throw e;
        }

        if (debug != null) {
            Debug.traceExit(debug, className, methodName);
        }
    }

    /**
     * Makes the receiving SSLSocket require client authentication. If you
     * invoke this method with a false argument, this socket will stop requiring
     * client authentication.
     *
     * @param need
     *            if true, the SSLSocket will reject connection unless the
     *            client authenticates
     */
    @Override
    public synchronized void setNeedClientAuth(boolean need) {
        final String methodName = "setNeedClientAuth";

        if (debug != null) {
            Debug.traceEntry(debug, className, methodName, need);
        }

        try {
            // Call the setNeedClientAuth method on sslSocket.
            sslSocket.setNeedClientAuth(need);
        } catch (Exception e) {
            if (debug != null) {
                Debug.traceException(debug, className, methodName, e);
                Debug.traceExit(debug, className, methodName);
            }

            throw e;
        }

        if (debug != null) {
            Debug.traceExit(debug, className, methodName);
        }
    }

    /**
     * Configures the socket to use client (or server) mode when handshaking.
     *
     * @param mode
     *            true requires the socket to operate in client mode.
     *
     * @exception IllegalArgumentException
     *                if there is a handshake in progress.
     */
    @Override
    public synchronized void setUseClientMode(boolean mode) {
        final String methodName = "setUseClientMode";

        if (debug != null) {
            Debug.traceEntry(debug, className, methodName, mode);
        }

        try {
            // Call the setUseClientMode method on sslSocket.
            sslSocket.setUseClientMode(mode);
        } catch (Exception e) {
            if (debug != null) {
                Debug.traceException(debug, className, methodName, e);
                Debug.traceExit(debug, className, methodName);
            }

            throw e;
        }

        if (debug != null) {
            Debug.traceExit(debug, className, methodName);
        }
    }

    /**
     * Makes the receiving SSLSocket request client authentication. If you
     * invoke this method with a false argument, this socket will not request
     * client authentication.
     *
     * @param want
     *            if true, the SSLSocket will request client authentication,
     *            which may or may not be provided by an arbitrary client.
     */
    @Override
    public synchronized void setWantClientAuth(boolean want) {
        final String methodName = "setWantClientAuth";

        if (debug != null) {
            Debug.traceEntry(debug, className, methodName, want);
        }

        try {
            // Call the setWantClientAuth method on sslSocket.
            sslSocket.setWantClientAuth(want);
        } catch (Exception e) {
            if (debug != null) {
                Debug.traceException(debug, className, methodName, e);
                Debug.traceExit(debug, className, methodName);
            }

            throw e;

        }

        if (debug != null) {
            Debug.traceExit(debug, className, methodName);
        }
    }

    /**
     * Starts an SSL handshake on this connection.
     *
     * @exception IOException
     *                on network level errors
     */
    @Override
    public void startHandshake() throws IOException {
        final String methodName = "startHandshake";

        if (debug != null) {
            Debug.traceEntry(debug, className, methodName);
        }

        // Not synchronized, so a long handshake does not hold this object's monitor. The success
        // notification below takes the monitor on its own.
        try {
            // Call the startHandshake method on sslSocket.
            sslSocket.startHandshake();
        } catch (InterruptedIOException e) {
            // InterruptedIOException covers timeouts and interrupts (SocketTimeoutException is a
            // subclass). These are rethrown without telling zERT, so the handshake state zERT sees
            // stays unchanged. Java requires this clause to come before the IOException one,
            // because that one also matches these exceptions.
            if (debug != null) {
                Debug.traceException(debug, className, methodName, e);
                Debug.traceExit(debug, className, methodName);
            }

            throw e;
        } catch (IOException e) {
            if (debug != null) {
                Debug.traceException(debug, className, methodName, e);
            }

            // Any other I/O failure of the handshake is reported. It goes out as a termination if
            // an initial handshake was already recorded, and as an initialization failure
            // otherwise. The original exception is still rethrown unchanged afterwards.
            notifyzERTFailure();

            if (debug != null) {
                Debug.traceExit(debug, className, methodName);
            }

            throw e;
        } catch (Exception e) {
            // Unchecked exceptions from the handshake pass through without any zERT notification.
            if (debug != null) {
                Debug.traceException(debug, className, methodName, e);
                Debug.traceExit(debug, className, methodName);
            }

            throw e;
        }

        // Reached only when the handshake returned normally. Only the first success per
        // connection, or the first after a termination, sends the initialization record. Later
        // calls, such as a second startHandshake, send nothing from here.
        notifyzERTHandshakePossible();

        if (debug != null) {
            Debug.traceExit(debug, className, methodName);
        }
    }

    /**
     * Returns the SSLParameters in effect for this socket.
     *
     * @return the SSLParameters
     */
    @Override
    public synchronized SSLParameters getSSLParameters() {
        final String methodName = "getSSLParameters";

        if (debug != null) {
            Debug.traceEntry(debug, className, methodName);
        }

        SSLParameters sslParameters = null;
        try {
            // Call the getSSLParameters method on sslSocket.
            sslParameters = sslSocket.getSSLParameters();
        } catch (Exception e) {
            if (debug != null) {
                Debug.traceException(debug, className, methodName, e);
                Debug.traceExit(debug, className, methodName);
            }

            throw e;
        }

        if (debug != null) {
            Debug.traceExit(debug, className, methodName, sslParameters);
        }

        return sslParameters;
    }

    /**
     * Applies SSLParameters to this socket.
     *
     * @param params
     *            the parameters
     */
    @Override
    public synchronized void setSSLParameters(SSLParameters params)
            throws IllegalArgumentException {
        final String methodName = "setSSLParameters";

        if (debug != null) {
            Debug.traceEntry(debug, className, methodName, params);
        }

        try {
            // Call the setSSLParameters method on sslSocket.
            sslSocket.setSSLParameters(params);
        } catch (Exception e) {
            if (debug != null) {
                Debug.traceException(debug, className, methodName, e);
                Debug.traceExit(debug, className, methodName);
            }

            throw e;
        }

        if (debug != null) {
            Debug.traceExit(debug, className, methodName);
        }
    }

    /**
     * Binds the socket to a local address.
     * <P>
     * If the address is <code>null</code>, then the system will pick up an
     * ephemeral port and a valid local address to bind the socket.
     *
     * @param localAddr
     *            The SocketAddress to bind to
     * @throws IOException
     */
    @Override
    public void bind(SocketAddress localAddr) throws IOException {
        final String methodName = "bind";

        if (debug != null) {
            Debug.traceEntry(debug, className, methodName, localAddr);
        }

        try {
            // Call the bind method on sslSocket.
            sslSocket.bind(localAddr);
        } catch (Exception e) {
            if (debug != null) {
                Debug.traceException(debug, className, methodName, e);
                Debug.traceExit(debug, className, methodName);
            }

            throw e;
        }

        if (debug != null) {
            Debug.traceExit(debug, className, methodName);
        }
    }

    /**
     * After this method is called, no more I/O can be performed on the socket
     * or on the streams created from the socket.
     *
     * @throws IOException
     */
    @Override
    public void close() throws IOException {
        final String methodName = "close";

        if (debug != null) {
            Debug.traceEntry(debug, className, methodName);
        }

        try {
            // zERT is told before the wrapped socket closes, so the socket handed to sendzERT is
            // still open at that moment. notifyzERTTermination catches its own exceptions, so a
            // zERT problem never stops the close; only exceptions from sslSocket.close reach the
            // caller. Every call sends a termination record, including a repeated close or a close
            // before any handshake, because only the zERT status is checked.
            notifyzERTTermination();

            // Call the close method on sslSocket.
            sslSocket.close();
        } catch (Exception e) {
            if (debug != null) {
                Debug.traceException(debug, className, methodName, e);
                Debug.traceExit(debug, className, methodName);
            }

            throw e;
        }

        if (debug != null) {
            Debug.traceExit(debug, className, methodName);
        }
    }

    /**
     * Connects this socket to the specified remote address.
     *
     * @param remoteAddr
     *            The remote address
     * @throws IOException
     */
    @Override
    public void connect(SocketAddress remoteAddr) throws IOException {
        final String methodName = "connect";

        if (debug != null) {
            Debug.traceEntry(debug, className, methodName, remoteAddr);
        }

        try {
            // Call the connect method on sslSocket.
            sslSocket.connect(remoteAddr);
        } catch (Exception e) {
            if (debug != null) {
                Debug.traceException(debug, className, methodName, e);
                Debug.traceExit(debug, className, methodName);
            }

            throw e;
        }

        if (debug != null) {
            Debug.traceExit(debug, className, methodName);
        }
    }

    /**
     * Connects this socket to the specified remote address.
     *
     * @param remoteAddr
     * @param timeout
     * @throws IOException
     */
    @Override
    public void connect(SocketAddress remoteAddr, int timeout)
            throws IOException {
        final String methodName = "connect";

        if (debug != null) {
            Debug.traceEntry(debug, className, methodName, remoteAddr, timeout);
        }

        try {
            // Call the connect method on sslSocket.
            sslSocket.connect(remoteAddr, timeout);
        } catch (Exception e) {
            if (debug != null) {
                Debug.traceException(debug, className, methodName, e);
                Debug.traceExit(debug, className, methodName);
            }

            throw e;
        }

        if (debug != null) {
            Debug.traceExit(debug, className, methodName);
        }
    }

    /**
     * Return the SocketChannel that created the socket, if any.
     */
    @Override
    public SocketChannel getChannel() {
        final String methodName = "getChannel";

        if (debug != null) {
            Debug.traceEntry(debug, className, methodName);
        }

        SocketChannel channel = null;

        try {
            // Call the getChannel method on sslSocket.
            channel = sslSocket.getChannel();
        } catch (Exception e) {
            if (debug != null) {
                Debug.traceException(debug, className, methodName, e);
                Debug.traceExit(debug, className, methodName);
            }

            throw e;
        }

        if (debug != null) {
            Debug.traceExit(debug, className, methodName, channel);
        }

        return channel;
    }

    /**
     * Returns the address to which the socket is connected.
     *
     * @return the remote IP address to which this socket is connected, or null
     *         if the socket is not connected.
     */
    @Override
    public InetAddress getInetAddress() {
        final String methodName = "getInetAddress";

        if (debug != null) {
            Debug.traceEntry(debug, className, methodName);
        }

        InetAddress inetAddress = null;

        try {
            // Call the getInetAddress method on sslSocket.
            inetAddress = sslSocket.getInetAddress();
        } catch (Exception e) {
            if (debug != null) {
                Debug.traceException(debug, className, methodName, e);
                Debug.traceExit(debug, className, methodName);
            }

            throw e;
        }

        if (debug != null) {
            Debug.traceExit(debug, className, methodName, inetAddress);
        }

        return inetAddress;
    }

    /**
     * Returns an input stream for this socket, wrapped in a ZERTInputStream.
     *
     * @return an input stream for reading bytes from this socket.
     * @exception IOException
     *                if an I/O error occurs when creating the input stream.
     */
    @Override
    public synchronized InputStream getInputStream() throws IOException {
        final String methodName = "getInputStream";

        if (debug != null) {
            Debug.traceEntry(debug, className, methodName);
        }

        InputStream inputStream = null;

        // Each call builds a new ZERTInputStream around the wrapped socket's stream and passes it
        // this object.
        try {
            // Call the getInputStream method on sslSocket and pass the return
            // value into ZERTInputStream.
            inputStream = new ZERTInputStream(sslSocket.getInputStream(), this);
        } catch (Exception e) {
            if (debug != null) {
                Debug.traceException(debug, className, methodName, e);
                Debug.traceExit(debug, className, methodName);
            }

            throw e;
        }

        if (debug != null) {
            Debug.traceExit(debug, className, methodName, inputStream);
        }

        return inputStream;
    }

    /**
     * Tests if SO_KEEPALIVE is enabled.
     *
     * @return a <code>boolean</code> indicating whether or not SO_KEEPALIVE is
     *         enabled.
     */
    @Override
    public boolean getKeepAlive() throws SocketException {
        final String methodName = "getKeepAlive";

        if (debug != null) {
            Debug.traceEntry(debug, className, methodName);
        }

        boolean keepAlive = false;

        try {
            // Call the getKeepAlive method on sslSocket.
            keepAlive = sslSocket.getKeepAlive();
        } catch (Exception e) {
            if (debug != null) {
                Debug.traceException(debug, className, methodName, e);
                Debug.traceExit(debug, className, methodName);
            }

            throw e;
        }

        if (debug != null) {
            Debug.traceExit(debug, className, methodName, keepAlive);
        }

        return keepAlive;
    }

    /**
     * Gets the local address to which the socket is bound.
     *
     * @return the local address to which the socket is bound, or the
     *         InetAddress for <code>INADDR_ANY</code> if the socket is not
     *         bound yet.
     */
    @Override
    public InetAddress getLocalAddress() {
        final String methodName = "getLocalAddress";

        if (debug != null) {
            Debug.traceEntry(debug, className, methodName);
        }

        InetAddress localAddress = null;

        try {
            // Call the getLocalAddress method on sslSocket.
            localAddress = sslSocket.getLocalAddress();
        } catch (Exception e) {
            if (debug != null) {
                Debug.traceException(debug, className, methodName, e);
                Debug.traceExit(debug, className, methodName);
            }

            throw e;
        }

        if (debug != null) {
            Debug.traceExit(debug, className, methodName, localAddress);
        }

        return localAddress;
    }

    /**
     * Returns the local port to which this socket is bound.
     *
     * @return the local port number to which this socket is connected or -1 if
     *         the socket is not bound yet.
     */
    @Override
    public int getLocalPort() {
        final String methodName = "getLocalPort";

        if (debug != null) {
            Debug.traceEntry(debug, className, methodName);
        }

        // This 0 is never returned, because every failure rethrows. The value always comes from
        // the wrapped socket, including its own -1 for an unbound socket.
        int localPort = 0;
        try {
            // Call the getLocalPort method on sslSocket.
            localPort = sslSocket.getLocalPort();
        } catch (Exception e) {
            if (debug != null) {
                Debug.traceException(debug, className, methodName, e);
                Debug.traceExit(debug, className, methodName);
            }

            throw e;
        }

        if (debug != null) {
            Debug.traceExit(debug, className, methodName, localPort);
        }

        return localPort;
    }

    /**
     * Returns the SocketAddress of the local end of the socket.
     *
     * @return getLocalSocketAddress
     */
    @Override
    public SocketAddress getLocalSocketAddress() {
        final String methodName = "getLocalSocketAddress";

        if (debug != null) {
            Debug.traceEntry(debug, className, methodName);
        }

        SocketAddress tcpipAddress = null;

        try {
            // Call the getLocalSocketAddress method on sslSocket.
            tcpipAddress = sslSocket.getLocalSocketAddress();
        } catch (Exception e) {
            if (debug != null) {
                Debug.traceException(debug, className, methodName, e);
                Debug.traceExit(debug, className, methodName);
            }

            throw e;
        }

        if (debug != null) {
            Debug.traceExit(debug, className, methodName, tcpipAddress);
        }

        return tcpipAddress;
    }

    /**
     * Tests if OOBINLINE is enabled.
     *
     * @return a <code>boolean</code> indicating whether or not OOBINLINE is
     *         enabled.
     */
    @Override
    public boolean getOOBInline() throws SocketException {
        final String methodName = "getOOBInline";

        if (debug != null) {
            Debug.traceEntry(debug, className, methodName);
        }

        boolean oobInline = false;

        try {
            // Call the getOOBInline method on sslSocket.
            oobInline = sslSocket.getOOBInline();
        } catch (Exception e) {
            if (debug != null) {
                Debug.traceException(debug, className, methodName, e);
                Debug.traceExit(debug, className, methodName);
            }

            throw e;
        }

        if (debug != null) {
            Debug.traceExit(debug, className, methodName, oobInline);
        }

        return oobInline;
    }

    /**
     * Returns an output stream for this socket, wrapped in a
     * ZERTOutputStream.
     *
     * @return an output stream for writing bytes to this socket.
     * @exception IOException
     *                if an I/O error occurs when creating the output stream.
     */
    @Override
    public synchronized OutputStream getOutputStream() throws IOException {
        final String methodName = "getOutputStream";

        if (debug != null) {
            Debug.traceEntry(debug, className, methodName);
        }

        OutputStream outputStream = null;
        // Each call builds a new ZERTOutputStream around the wrapped socket's stream and passes it
        // this object.
        try {
            // Call the getOutputStream method on sslSocket and pass the return
            // value into ZERTOutputStream.
            outputStream = new ZERTOutputStream(sslSocket.getOutputStream(),
                    this);
        } catch (Exception e) {
            if (debug != null) {
                Debug.traceException(debug, className, methodName, e);
                Debug.traceExit(debug, className, methodName);
            }

            throw e;
        }

        if (debug != null) {
            Debug.traceExit(debug, className, methodName, outputStream);
        }

        return outputStream;
    }

    /**
     * Returns the port to which the socket is connected.
     *
     * @return the remote port number to which this socket is connected, or 0 if
     *         the socket is not connected yet.
     */
    @Override
    public int getPort() {
        final String methodName = "getPort";

        if (debug != null) {
            Debug.traceEntry(debug, className, methodName);
        }

        int port = 0;
        try {
            // Call the getPort method on sslSocket.
            port = sslSocket.getPort();
        } catch (Exception e) {
            if (debug != null) {
                Debug.traceException(debug, className, methodName, e);
                Debug.traceExit(debug, className, methodName);
            }

            throw e;
        }

        if (debug != null) {
            Debug.traceExit(debug, className, methodName, port);
        }

        return port;
    }

    /**
     * Gets the value of the SO_RCVBUF option for this <tt>Socket</tt>, that is
     * the buffer size used by the platform for input on this
     * <tt>Socket</tt>.
     *
     * @return the value of the SO_RCVBUF option for this <tt>Socket</tt>.
     * @see #setReceiveBufferSize
     */
    @Override
    public int getReceiveBufferSize() throws SocketException {
        final String methodName = "getReceiveBufferSize";

        if (debug != null) {
            Debug.traceEntry(debug, className, methodName);
        }

        int receiveBufferSize = 0;
        try {
            // Call the getReceiveBufferSize method on sslSocket.
            receiveBufferSize = sslSocket.getReceiveBufferSize();
        } catch (Exception e) {
            if (debug != null) {
                Debug.traceException(debug, className, methodName, e);
                Debug.traceExit(debug, className, methodName);
            }

            throw e;
        }

        if (debug != null) {
            Debug.traceExit(debug, className, methodName,
                    receiveBufferSize);
        }

        return receiveBufferSize;
    }

    /**
     * Returns the SocketAddress of the remote end of the socket.
     *
     * @return getRemoteSocketAddress
     */
    @Override
    public SocketAddress getRemoteSocketAddress() {
        final String methodName = "getRemoteSocketAddress";

        if (debug != null) {
            Debug.traceEntry(debug, className, methodName);
        }

        SocketAddress socketAddress = null;

        try {
            // Call the getRemoteSocketAddress method on sslSocket.
            socketAddress = sslSocket.getRemoteSocketAddress();
        } catch (Exception e) {
            if (debug != null) {
                Debug.traceException(debug, className, methodName, e);
                Debug.traceExit(debug, className, methodName);
            }

            throw e;
        }

        if (debug != null) {
            Debug.traceExit(debug, className, methodName, socketAddress);
        }

        return socketAddress;
    }

    /**
     * Tests if SO_REUSEADDR is enabled.
     *
     * @return a <code>boolean</code> indicating whether or not SO_REUSEADDR is
     *         enabled.
     */
    @Override
    public boolean getReuseAddress() throws SocketException {
        final String methodName = "getReuseAddress";

        if (debug != null) {
            Debug.traceEntry(debug, className, methodName);
        }

        boolean reuseAddress = false;

        try {
            // Call the getReuseAddress method on sslSocket.
            reuseAddress = sslSocket.getReuseAddress();
        } catch (Exception e) {
            if (debug != null) {
                Debug.traceException(debug, className, methodName, e);
                Debug.traceExit(debug, className, methodName);
            }

            throw e;
        }

        if (debug != null) {
            Debug.traceExit(debug, className, methodName, reuseAddress);
        }

        return reuseAddress;
    }

    /**
     * Get the value of the SO_SNDBUF option for this <tt>Socket</tt>, that is
     * the buffer size used by the platform for output on this <tt>Socket</tt>.
     *
     * @return the value of the SO_SNDBUF option for this <tt>Socket</tt>.
     * @see #setSendBufferSize
     */
    @Override
    public int getSendBufferSize() throws SocketException {
        final String methodName = "getSendBufferSize";

        if (debug != null) {
            Debug.traceEntry(debug, className, methodName);
        }

        int sendBufferSize = 0;
        try {
            // Call the getSendBufferSize method on sslSocket.
            sendBufferSize = sslSocket.getSendBufferSize();
        } catch (Exception e) {
            if (debug != null) {
                Debug.traceException(debug, className, methodName, e);
                Debug.traceExit(debug, className, methodName);
            }

            throw e;
        }

        if (debug != null) {
            Debug.traceExit(debug, className, methodName,
                    sendBufferSize);
        }

        return sendBufferSize;
    }

    /**
     * Returns setting for SO_LINGER. -1 indicates that the option is disabled.
     * The setting is only meaningful if SO_LINGER is supported by the
     * underlying transport protocol.
     *
     * @return getSoLinger
     * @see #setSoLinger
     */
    @Override
    public int getSoLinger() throws SocketException {
        final String methodName = "getSoLinger";

        if (debug != null) {
            Debug.traceEntry(debug, className, methodName);
        }

        int soLinger = 0;
        try {
            // Call the getSoLinger method on sslSocket.
            soLinger = sslSocket.getSoLinger();
        } catch (Exception e) {
            if (debug != null) {
                Debug.traceException(debug, className, methodName, e);
                Debug.traceExit(debug, className, methodName);
            }

            throw e;
        }

        if (debug != null) {
            Debug.traceExit(debug, className, methodName, soLinger);
        }

        return soLinger;
    }

    /**
     * Retrieve setting for SO_TIMEOUT. 0 returns implies that the option is
     * disabled (i.e., timeout of infinity).
     *
     * @return the setting for SO_TIMEOUT
     * @see #setSoTimeout
     */
    @Override
    public int getSoTimeout() throws SocketException {
        final String methodName = "getSoTimeout";

        if (debug != null) {
            Debug.traceEntry(debug, className, methodName);
        }

        int soTimeout = 0;
        try {
            // Call the getSoTimeout method on sslSocket.
            soTimeout = sslSocket.getSoTimeout();
        } catch (Exception e) {
            if (debug != null) {
                Debug.traceException(debug, className, methodName, e);
                Debug.traceExit(debug, className, methodName);
            }

            throw e;
        }

        if (debug != null) {
            Debug.traceExit(debug, className, methodName, soTimeout);
        }

        return soTimeout;
    }

    /**
     * Tests if TCP_NODELAY is enabled.
     *
     * @return a <code>boolean</code> indicating whether or not TCP_NODELAY is
     *         enabled.
     */
    @Override
    public boolean getTcpNoDelay() throws SocketException {
        final String methodName = "getTcpNoDelay";

        if (debug != null) {
            Debug.traceEntry(debug, className, methodName);
        }

        boolean tcpNoDelay = false;
        try {
            // Call the getTcpNoDelay method on sslSocket.
            tcpNoDelay = sslSocket.getTcpNoDelay();
        } catch (Exception e) {
            if (debug != null) {
                Debug.traceException(debug, className, methodName, e);
                Debug.traceExit(debug, className, methodName);
            }

            throw e;
        }

        if (debug != null) {
            Debug.traceExit(debug, className, methodName, tcpNoDelay);
        }

        return tcpNoDelay;
    }

    /**
     * Gets traffic class or type-of-service in the IP header for packets sent
     * from this Socket
     * <P>
     * As the underlying network implementation may ignore the traffic class or
     * type-of-service set using {@link #setTrafficClass(int)} this method may
     * return a different value than was previously set using the
     * {@link #setTrafficClass(int)} method on this Socket.
     *
     * @return the traffic class or type-of-service already set
     * @throws SocketException
     *             if there is an error obtaining the traffic class or
     *             type-of-service value.
     * @see #setTrafficClass(int)
     */
    @Override
    public int getTrafficClass() throws SocketException {
        final String methodName = "getTrafficClass";

        if (debug != null) {
            Debug.traceEntry(debug, className, methodName);
        }

        int trafficClass = 0;
        try {
            // Call the getTrafficClass method on sslSocket.
            trafficClass = sslSocket.getTrafficClass();
        } catch (Exception e) {
            if (debug != null) {
                Debug.traceException(debug, className, methodName, e);
                Debug.traceExit(debug, className, methodName);
            }

            throw e;
        }

        if (debug != null) {
            Debug.traceExit(debug, className, methodName, trafficClass);
        }

        return trafficClass;
    }

    /**
     * Returns the binding state of the socket.
     *
     * @return true if the socket successfully bound to an address
     */
    @Override
    public boolean isBound() {
        final String methodName = "isBound";

        if (debug != null) {
            Debug.traceEntry(debug, className, methodName);
        }

        boolean bound = false;
        try {
            // Call the isBound method on sslSocket.
            bound = sslSocket.isBound();
        } catch (Exception e) {
            if (debug != null) {
                Debug.traceException(debug, className, methodName, e);
                Debug.traceExit(debug, className, methodName);
            }

            throw e;
        }

        if (debug != null) {
            Debug.traceExit(debug, className, methodName, bound);
        }

        return bound;
    }

    /**
     * Check if socket is in closed state
     *
     * @return true if the socket has been closed.
     */
    @Override
    public boolean isClosed() {
        final String methodName = "isClosed";

        if (debug != null) {
            Debug.traceEntry(debug, className, methodName);
        }

        boolean closed = false;
        try {
            // Call the isClosed method on sslSocket.
            closed = sslSocket.isClosed();
        } catch (Exception e) {
            if (debug != null) {
                Debug.traceException(debug, className, methodName, e);
                Debug.traceExit(debug, className, methodName);
            }

            throw e;
        }

        if (debug != null) {
            Debug.traceExit(debug, className, methodName, closed);
        }

        return closed;
    }

    /**
     * Returns the connection state of the socket.
     * <P>
     * Note: Closing a socket doesn't clear its connection state, which means
     * this method will return true for a closed socket (see
     * {@link #isClosed()}) if it was successfuly connected prior to being
     * closed.
     *
     * @return true if the socket was successfuly connected to a server
     */
    @Override
    public boolean isConnected() {
        final String methodName = "isConnected";

        if (debug != null) {
            Debug.traceEntry(debug, className, methodName);
        }

        boolean connected = false;
        try {
            // Call the isConnected method on sslSocket.
            connected = sslSocket.isConnected();
        } catch (Exception e) {
            if (debug != null) {
                Debug.traceException(debug, className, methodName, e);
                Debug.traceExit(debug, className, methodName);
            }

            throw e;
        }

        if (debug != null) {
            Debug.traceExit(debug, className, methodName, connected);
        }

        return connected;
    }

    /**
     * Returns whether the read-half of the socket connection is closed.
     *
     * @return true if the input of the socket has been shutdown
     */
    @Override
    public boolean isInputShutdown() {
        final String methodName = "isInputShutdown";

        if (debug != null) {
            Debug.traceEntry(debug, className, methodName);
        }

        boolean inputShutdown = false;
        try {
            // Call the isInputShutdown method on sslSocket.
            inputShutdown = sslSocket.isInputShutdown();
        } catch (Exception e) {
            if (debug != null) {
                Debug.traceException(debug, className, methodName, e);
                Debug.traceExit(debug, className, methodName);
            }

            throw e;
        }

        if (debug != null) {
            Debug.traceExit(debug, className, methodName, inputShutdown);
        }

        return inputShutdown;
    }

    /**
     * Returns whether the write-half of the socket connection is closed.
     *
     * @return true if the output of the socket has been shutdown
     */
    @Override
    public boolean isOutputShutdown() {
        final String methodName = "isOutputShutdown";

        if (debug != null) {
            Debug.traceEntry(debug, className, methodName);
        }

        boolean outputShutdown = false;
        try {
            // Call the isOutputShutdown method on sslSocket.
            outputShutdown = sslSocket.isOutputShutdown();
        } catch (Exception e) {
            if (debug != null) {
                Debug.traceException(debug, className, methodName, e);
                Debug.traceExit(debug, className, methodName);
            }

            throw e;
        }

        if (debug != null) {
            Debug.traceExit(debug, className, methodName, outputShutdown);
        }

        return outputShutdown;
    }

    /**
     * send a 1-byte of urgent data on the socket. The byte is sent immediately.
     *
     * @param value
     * @throws IOException
     */
    @Override
    public void sendUrgentData(int value) throws IOException {
        final String methodName = "sendUrgentData";

        if (debug != null) {
            Debug.traceEntry(debug, className, methodName, value);
        }

        try {
            // Call the sendUrgentData method on sslSocket.
            sslSocket.sendUrgentData(value);
        } catch (Exception e) {
            if (debug != null) {
                Debug.traceException(debug, className, methodName, e);
                Debug.traceExit(debug, className, methodName);
            }

            throw e;
        }

        if (debug != null) {
            Debug.traceExit(debug, className, methodName);
        }
    }

    /**
     * Enable/disable SO_KEEPALIVE.
     *
     * @param keepAlive
     *            whether or not to have socket keep alive turned on.
     */
    @Override
    public void setKeepAlive(boolean keepAlive) throws SocketException {
        final String methodName = "setKeepAlive";

        if (debug != null) {
            Debug.traceEntry(debug, className, methodName, keepAlive);
        }

        try {
            // Call the setKeepAlive method on sslSocket.
            sslSocket.setKeepAlive(keepAlive);
        } catch (Exception e) {
            if (debug != null) {
                Debug.traceException(debug, className, methodName, e);
                Debug.traceExit(debug, className, methodName);
            }

            throw e;
        }

        if (debug != null) {
            Debug.traceExit(debug, className, methodName);
        }
    }

    /**
     * Enable/disable OOBINLINE (receipt of TCP urgent data) By default, this
     * option is disabled and TCP urgent data received on a socket is silently
     * discarded.
     *
     * @param oobinline
     *            <code>true</code> indicating to enable OOBINLINE,
     *            <code>false</code> to disable.
     */
    @Override
    public void setOOBInline(boolean oobinline) throws SocketException {
        final String methodName = "setOOBInline";

        if (debug != null) {
            Debug.traceEntry(debug, className, methodName, oobinline);
        }

        try {
            // Call the setOOBInline method on sslSocket.
            sslSocket.setOOBInline(oobinline);
        } catch (Exception e) {
            if (debug != null) {
                Debug.traceException(debug, className, methodName, e);
                Debug.traceExit(debug, className, methodName);
            }

            throw e;
        }

        if (debug != null) {
            Debug.traceExit(debug, className, methodName);
        }
    }

    /**
     * Performance preferences are described by three integers whose precise
     * meanings depends on the socket implementation. They indicate the
     * importance of short connection time, low latency, and high bandwidth.
     * <p>
     * Invoking this method after the socket is bound will have no effect.
     *
     * @param connectionTime
     *            An <code>int</code> expressing the relative importance of a
     *            short connection time
     * @param latency
     *            An <code>int</code> expressing the relative importance of low
     *            latency
     * @param bandwidth
     *            An <code>int</code> expressing the relative importance of high
     *            bandwidth
     */
    @Override
    public void setPerformancePreferences(int connectionTime, int latency,
            int bandwidth) {
        final String methodName = "setPerformancePreferences";

        if (debug != null) {
            Debug.traceEntry(debug, className, methodName, "connectionTime: "
                    + connectionTime + ", latency: " + latency
                    + ", bandwidth: " + bandwidth);
        }

        try {
            // Call the setPerformancePreferences method on sslSocket.
            sslSocket.setPerformancePreferences(connectionTime, latency,
                    bandwidth);
        } catch (Exception e) {
            if (debug != null) {
                Debug.traceException(debug, className, methodName, e);
                Debug.traceExit(debug, className, methodName);
            }

            throw e;
        }

        if (debug != null) {
            Debug.traceExit(debug, className, methodName);
        }
    }

    /**
     * Sets the SO_RCVBUF option to the specified value for this
     * <tt>Socket</tt>. The SO_RCVBUF option is used by the platform's
     * networking code as a hint for the size to set the underlying network I/O
     * buffers.
     * <p>
     * Increasing the receive buffer size can increase the performance of
     * network I/O for high-volume connection, while decreasing it can help
     * reduce the backlog of incoming data.
     * <p>
     * Because SO_RCVBUF is a hint, applications that want to verify what size
     * the buffers were set to should call {@link #getReceiveBufferSize()}.
     * <p>
     * The value of SO_RCVBUF is also used to set the TCP receive window that is
     * advertized to the remote peer. Generally, the window size can be modified
     * at any time when a socket is connected. However, if a receive window
     * larger than 64K is required then this must be requested <B>before</B> the
     * socket is connected to the remote peer. There are two cases to be aware
     * of:
     * <ol>
     * <li>For sockets accepted from a ServerSocket, this must be done by
     * calling {@link ServerSocket#setReceiveBufferSize(int)} before the
     * ServerSocket is bound to a local address.<br>
     * This means that, if the ServerSocket is created
     * using the default no argument constructor, then
     * {@link ServerSocket#setReceiveBufferSize(int)} must be called before
     * {@link ServerSocket#bind(SocketAddress)} is called.</li>
     * <li>For client sockets, setReceiveBufferSize() must be called before
     * connecting the socket to its remote peer.</li>
     * </ol>
     *
     * @param size
     *            the size to which to set the receive buffer size. This value
     *            must be greater than 0.
     *
     * @exception IllegalArgumentException
     *                if the value is 0 or is negative.
     *
     * @see #getReceiveBufferSize
     */
    @Override
    public void setReceiveBufferSize(int size) throws SocketException {
        final String methodName = "setReceiveBufferSize";

        if (debug != null) {
            Debug.traceEntry(debug, className, methodName, size);
        }

        try {
            // Call the setReceiveBufferSize method on sslSocket.
            sslSocket.setReceiveBufferSize(size);
        } catch (Exception e) {
            if (debug != null) {
                Debug.traceException(debug, className, methodName, e);
                Debug.traceExit(debug, className, methodName);
            }

            throw e;
        }

        if (debug != null) {
            Debug.traceExit(debug, className, methodName);
        }
    }

    /**
     * Enable/disable the SO_REUSEADDR socket option.
     * <p>
     * For UDP sockets it may be necessary to bind more than one socket to the
     * same socket address. This is typically for the purpose of receiving
     * multicast packets (See {@link java.net.MulticastSocket}). The
     * SO_REUSEADDR socket option allows multiple sockets to be bound to the same
     * socket address. Enabling SO_REUSEADDR prior to binding the socket using
     * {@link #bind(SocketAddress)} allows the socket to be bound even though a
     * previous connection is in a timeout state.
     * <p>
     * When a {@code Socket} is created the initial setting of SO_REUSEADDR is
     * disabled.
     * <p>
     * The behaviour when SO_REUSEADDR is enabled or disabled after a socket is
     * bound (See {@link #isBound()}) is not defined.
     *
     * @param reuseaddress
     *            whether to enable or disable the
     * @exception SocketException
     *                if an error occurs enabling or disabling the
     *                <tt>SO_RESUEADDR</tt> socket option, or the socket is
     *                closed.
     * @see #getReuseAddress()
     * @see #bind(java.net.SocketAddress)
     * @see #isClosed()
     * @see #isBound()
     */
    @Override
    public void setReuseAddress(boolean reuseaddress) throws SocketException {
        final String methodName = "setReuseAddress";

        if (debug != null) {
            Debug.traceEntry(debug, className, methodName, reuseaddress);
        }

        try {
            // Call the setReuseAddress method on sslSocket.
            sslSocket.setReuseAddress(reuseaddress);
        } catch (Exception e) {
            if (debug != null) {
                Debug.traceException(debug, className, methodName, e);
                Debug.traceExit(debug, className, methodName);
            }

            throw e;
        }

        if (debug != null) {
            Debug.traceExit(debug, className, methodName);
        }
    }

    /**
     * Sets the SO_SNDBUF option to the specified value for this
     * <tt>Socket</tt>. The SO_SNDBUF option is used by the platform's
     * networking code as a hint for the size to set the underlying network I/O
     * buffers.
     *
     * Because SO_SNDBUF is a hint, applications that want to verify what size
     * the buffers were set to should call {@link #getSendBufferSize()}.
     *
     * @param size
     *            the size to which to set the send buffer size. This value must
     *            be greater than 0.
     *
     * @exception IllegalArgumentException
     *                if the value is 0 or is negative.
     *
     * @see #getSendBufferSize
     */
    @Override
    public void setSendBufferSize(int size) throws SocketException {
        final String methodName = "setSendBufferSize";

        if (debug != null) {
            Debug.traceEntry(debug, className, methodName, size);
        }

        try {
            // Call the setSendBufferSize method on sslSocket.
            sslSocket.setSendBufferSize(size);
        } catch (Exception e) {
            if (debug != null) {
                Debug.traceException(debug, className, methodName, e);
                Debug.traceExit(debug, className, methodName);
            }

            throw e;
        }

        if (debug != null) {
            Debug.traceExit(debug, className, methodName);
        }
    }

    /**
     * Enable/disable SO_LINGER with the specified linger time in seconds. The
     * maximum timeout value is platform specific.
     *
     * The setting only affects socket close.
     *
     * @param on
     *            whether or not to linger on.
     * @param linger
     *            how long to linger for, if on is true.
     * @see #getSoLinger
     */
    @Override
    public void setSoLinger(boolean on, int linger) throws SocketException {
        final String methodName = "setSoLinger";

        if (debug != null) {
            Debug.traceEntry(debug, className, methodName, on, linger);
        }

        try {
            // Call the setSoLinger method on sslSocket.
            sslSocket.setSoLinger(on, linger);
        } catch (Exception e) {
            if (debug != null) {
                Debug.traceException(debug, className, methodName, e);
                Debug.traceExit(debug, className, methodName);
            }

            throw e;
        }

        if (debug != null) {
            Debug.traceExit(debug, className, methodName);
        }
    }

    /**
     * Enable/disable SO_TIMEOUT with the specified timeout, in milliseconds.
     * With this option set to a non-zero timeout, a read() call on the
     * InputStream associated with this Socket will block for only this amount
     * of time. If the timeout expires, a
     * <B>java.net.SocketTimeoutException</B> is raised, though the Socket is
     * still valid. The option <B>must</B> be enabled prior to entering the
     * blocking operation to have effect. The timeout must be > 0. A timeout of
     * zero is interpreted as an infinite timeout.
     *
     * @param timeout
     *            the specified timeout, in milliseconds.
     * @see #getSoTimeout
     */
    @Override
    public void setSoTimeout(int timeout) throws SocketException {
        final String methodName = "setSoTimeout";

        if (debug != null) {
            Debug.traceEntry(debug, className, methodName, timeout);
        }

        try {
            // Call the setSoTimeout method on sslSocket.
            sslSocket.setSoTimeout(timeout);
        } catch (Exception e) {
            if (debug != null) {
                Debug.traceException(debug, className, methodName, e);
                Debug.traceExit(debug, className, methodName);
            }

            throw e;
        }

        if (debug != null) {
            Debug.traceExit(debug, className, methodName);
        }
    }

    /**
     * Enable/disable TCP_NODELAY (disable/enable Nagle's algorithm).
     *
     * @param tcpnodelay
     *            <code>true</code> to enable TCP_NODELAY, <code>false</code> to
     *            disable.
     *
     * @see #getTcpNoDelay
     */
    @Override
    public void setTcpNoDelay(boolean tcpnodelay) throws SocketException {
        final String methodName = "setTcpNoDelay";

        if (debug != null) {
            Debug.traceEntry(debug, className, methodName, tcpnodelay);
        }

        try {
            // Call the setTcpNoDelay method on sslSocket.
            sslSocket.setTcpNoDelay(tcpnodelay);
        } catch (Exception e) {
            if (debug != null) {
                Debug.traceException(debug, className, methodName, e);
                Debug.traceExit(debug, className, methodName);
            }

            throw e;
        }

        if (debug != null) {
            Debug.traceExit(debug, className, methodName);
        }
    }

    /**
     * Sets traffic class or type-of-service octet in the IP header for packets
     * sent from this Socket. As the underlying network implementation may
     * ignore this value applications should consider it a hint.
     * <p>
     * The tc <B>must</B> be in the range <code> 0 <= tc <=
     * 255</code> or an IllegalArgumentException will be thrown.
     * <p>
     * Notes:
     * <p>
     * For Internet Protocol v4 the value consists of an <code>integer</code>,
     * the least significant 8 bits of which represent the value of the TOS
     * octet in IP packets sent by the socket.
     * <p>
     * RFC 1349 defines the TOS values as follows:
     *
     * <UL>
     * <LI><CODE>IPTOS_LOWCOST (0x02)</CODE></LI>
     * <LI><CODE>IPTOS_RELIABILITY (0x04)</CODE></LI>
     * <LI><CODE>IPTOS_THROUGHPUT (0x08)</CODE></LI>
     * <LI><CODE>IPTOS_LOWDELAY (0x10)</CODE></LI>
     * </UL>
     * The last low order bit is always ignored as this corresponds to the MBZ
     * (must be zero) bit.
     * <p>
     * Setting bits in the precedence field may result in a SocketException
     * indicating that the operation is not permitted.
     * <p>
     * for Internet Protocol v6 <code>tc</code> is the value that is put in the
     * IPv6 header <B>Traffic Class</B> field.
     *
     * @param tc
     *            an <code>int</code> value for the bitset.
     * @throws SocketException
     *             if there is an error setting the traffic class or
     *             type-of-service
     * @see #getTrafficClass
     */
    @Override
    public void setTrafficClass(int tc) throws SocketException {
        final String methodName = "setTrafficClass";

        if (debug != null) {
            Debug.traceEntry(debug, className, methodName, tc);
        }

        try {
            // Call the setTrafficClass method on sslSocket.
            sslSocket.setTrafficClass(tc);
        } catch (Exception e) {
            if (debug != null) {
                Debug.traceException(debug, className, methodName, e);
                Debug.traceExit(debug, className, methodName);
            }

            throw e;
        }

        if (debug != null) {
            Debug.traceExit(debug, className, methodName);
        }
    }

    /**
     * Places the input stream for this socket at "end of stream". Any data sent
     * to the input stream side of the socket is acknowledged and then silently
     * discarded.
     * <p>
     * If you read from a socket input stream after invoking shutdownInput() on
     * the socket, the stream will return EOF.
     *
     * @throws IOException
     */
    @Override
    public void shutdownInput() throws IOException {
        final String methodName = "shutdownInput";

        if (debug != null) {
            Debug.traceEntry(debug, className, methodName);
        }

        try {
            // Call the shutdownInput method on sslSocket.
            sslSocket.shutdownInput();
        } catch (Exception e) {
            if (debug != null) {
                Debug.traceException(debug, className, methodName, e);
                Debug.traceExit(debug, className, methodName);
            }

            throw e;
        }

        if (debug != null) {
            Debug.traceExit(debug, className, methodName);
        }
    }

    /**
     * Disables the output stream for this socket. For a TCP socket, any
     * previously written data will be sent followed by TCP's normal connection
     * termination sequence.
     *
     * If you write to a socket output stream after invoking shutdownOutput()
     * on the socket, the stream will throw an IOException.
     *
     * @throws IOException
     */
    @Override
    public void shutdownOutput() throws IOException {
        final String methodName = "shutdownOutput";

        if (debug != null) {
            Debug.traceEntry(debug, className, methodName);
        }

        try {
            // Call the shutdownOutput method on sslSocket.
            sslSocket.shutdownOutput();
        } catch (Exception e) {
            if (debug != null) {
                Debug.traceException(debug, className, methodName, e);
                Debug.traceExit(debug, className, methodName);
            }

            throw e;
        }

        if (debug != null) {
            Debug.traceExit(debug, className, methodName);
        }
    }

    /********************************** *
     * **********************************
     *
     * Below are the private and
     * protected members that are used to tie
     * the ZERTSSLSocketImpl with zERT.
     *
     ********************************* *
     *********************************/

    /**
     * This method is responsible for communicating with and sending integrity
     * information to zERT.
     *
     * @param secattr
     *            Security Attributes to send
     * @return 0 if everything is successful
     */
    private int sendzERT(SiocSSecattr secattr) {
        final String methodName = "sendzERT";

        if (debug != null) {
            Debug.traceEntry(debug, className, methodName, secattr);
        }

        // Both branches overwrite the -1. Callers treat only 0 as success.
        int rc = -1;

        // If the underlying socket is not null, we must be a layered SSLSocket.
        // In that case, we wish to pass the underlying Socket to zERT.
        if (socket != null) {
            if (debug != null) {
                Debug.traceText(debug,
                                className,
                                methodName,
                                "Underlying Socket is not null.  We must have a layered "
                                        + "SSLSocket, so we will send the underlying Socket to zERT");
            }

            // When the wrapper was built over an existing Socket, zERT receives that Socket rather
            // than the SSL layer.
            rc = secattr.send(socket);
        }

        // If the underlying socket is null, we must be a non-layered SSLSocket.
        // In this case, we must pass the underlying SSLSocket to zERT.
        else {
            if (debug != null) {
                Debug.traceText(debug,
                                className,
                                methodName,
                                "Underlying Socket is null.  We must have a non-layered "
                                        + "SSLSocket, so we will send the underlying SSLSocket to zERT");
            }

            // With no separate Socket, the SSL socket itself is handed to zERT.
            rc = secattr.send(sslSocket);
        }

        // A non-zero rc is only traced here. Acting on it is left to the caller: queryzERT checks
        // it, the notifiers ignore it.
        if (rc != 0) {
            if (debug != null) {
                Debug.traceText(debug, className, methodName,
                        "SiocSSecattr.send(SSLSocket) was unsuccessful, rc: "
                                + rc);
            }
        } else {
            if (debug != null) {
                Debug.traceText(debug, className, methodName,
                        "Notified zERT successfully");
            }
        }

        if (debug != null) {
            Debug.traceExit(debug, className, methodName, rc);
        }

        return rc;
    }

    /**
     * Queries zERT for its status and, if the query succeeds, stores it as
     * the zERT status of this session.
     */
    protected void queryzERT() {
        final String methodName = "queryzERT";

        if (debug != null) {
            Debug.traceEntry(debug, className, methodName);
        }

        try {
            if (debug != null) {
                Debug.traceText(debug, className, methodName, "Querying zERT");
            }

            // A query event carries no session data, so it can run from the constructor before any
            // handshake has happened.
            SiocSSecattr secattr = new SiocSSecattr(
                    SiocSSecattr.EventType.SECATTR_QUERY);

            int rc = sendzERT(secattr);

            // Only rc 0 changes the status. A non-zero rc or an exception leaves the
            // SECATTR_DISABLED value from the field initializer, and every notifier then returns
            // without sending anything.
            if (rc == 0) {
                SiocSSecattr.Status status = secattr.getSecattriStatus();

                if (debug != null) {
                    Debug.traceText(debug, className, methodName,
                            "Queried zERT successfully: " + status);
                }

                // Any status other than SECATTR_DISABLED enables the notifiers, because they
                // compare against that one value only. The status is also passed on along with the
                // certificate information.
                setzERTStatus(status);
            }
        } catch (Exception e) {
            // If the query fails, zERT stays disabled.
            if (debug != null) {
                Debug.traceText(debug, className, methodName,
                        "Unable to query zERT, zERT will remain disabled");
                Debug.traceException(debug, className, methodName, e);
            }

        }

        if (debug != null) {
            Debug.traceText(debug, className, methodName, "zERTEnabled: "
                    + getzERTStatus());
            Debug.traceExit(debug, className, methodName);
        }
    }

    /**
     * This method sends zERT the TLS Integrity information associated with this
     * session the first time a handshake is known to have completed.
     */
    protected synchronized void notifyzERTHandshakePossible() {
        final String methodName = "notifyzERTHandshakePossible";

        if (debug != null) {
            Debug.traceEntry(debug, className, methodName);
        }

        // The test and the set both happen under this object's monitor. If several threads finish
        // a handshake at once, only one of them sends the initialization record. The flag is set
        // before notifying, so a notification that is skipped (zERT disabled, no session found) or
        // that fails is not retried on later calls.
        if (!getInitialHandshakeCompleted()) {
            setInitialHandshakeCompleted(true);
            // The flag is already true when this runs. Exceptions inside are caught there, so a
            // zERT problem never reaches the caller of getSession or startHandshake.
            notifyzERTInitialHandshake();
        }

        if (debug != null) {
            Debug.traceExit(debug, className, methodName);
        }
    }

    /**
     * Notifies zERT when the initial handshake has been completed.
     */
    protected synchronized void notifyzERTInitialHandshake() {
        final String methodName = "notifyzERTInitialHandshake";

        if (debug != null) {
            Debug.traceEntry(debug, className, methodName);
        }

        try {
            // If zERT is disabled, then there is no reason to send it any
            // information.
            if (getzERTStatus().equals(SiocSSecattr.Status.SECATTR_DISABLED)) {
                if (debug != null) {
                    Debug.traceText(debug, className, methodName,
                            "zERT is disabled, skipping the notification");

                    Debug.traceExit(debug, className, methodName);
                }

                return;
            }

            // Get the SSLSession.
            SSLSession session = getSessionZERT();

            // With no session, no record is sent at all. The flag set by the caller stays true, so
            // this initialization is never attempted again for the connection.
            if (session == null) {
                if (debug != null) {
                    Debug.traceText(debug, className,
                            methodName,
                            "Unable to obtain SSLSession, skipping the notification");

                    Debug.traceExit(debug, className, methodName);
                }

                return;
            }

            // The event type alone separates this record from a renegotiation record. Both carry
            // the same session data, filled in by addZERTInformation.
            SiocSSecattr secattr = new SiocSSecattr(
                    SiocSSecattr.EventType.SECATTR_INITIALIZATION);

            // We need to add the handshake security information prior to
            // sending the ioctl.
            addZERTInformation(secattr, session);

            if (debug != null) {
                Debug.traceText(debug, className, methodName, "Notifying zERT");
            }

            // The return code is not checked here. A notification that zERT rejected looks the
            // same to the caller as one that was accepted.
            sendzERT(secattr);
        } catch (Exception e) {
            // If something fails somewhere in zERT, we will not stop the user
            // for continuing on their merry way. However, we should log the
            // error.
            if (debug != null) {
                Debug.traceText(debug, className, methodName,
                        "Unable to notify zERT");

                Debug.traceException(debug, className, methodName, e);
            }
        }

        if (debug != null) {
            Debug.traceExit(debug, className, methodName);
        }
    }

    /**
     * Notifies zERT when the renegotiation has been completed.
     */
    protected void notifyzERTRenegotiation() {
        final String methodName = "notifyzERTRenegotiation";

        if (debug != null) {
            Debug.traceEntry(debug, className, methodName);
        }

        // Unlike the initial notification, this method is not synchronized and neither reads nor
        // changes initialHandshakeCompleted.
        try {
            // If zERT is disabled, then there is no reason to send it any
            // information.
            if (getzERTStatus().equals(SiocSSecattr.Status.SECATTR_DISABLED)) {
                if (debug != null) {
                    Debug.traceText(debug, className, methodName,
                            "zERT is disabled, skipping the notification");

                    Debug.traceExit(debug, className, methodName);
                }

                return;
            }

            // Get the SSLSession.
            SSLSession session = getSessionZERT();

            if (session == null) {
                if (debug != null) {
                    Debug.traceText(debug, className,
                            methodName,
                            "Unable to obtain SSLSession, skipping the notification");

                    Debug.traceExit(debug, className, methodName);
                }

                return;
            }

            // Built from whatever session the field holds at the time of the call, with the same
            // contents as an initialization record.
            SiocSSecattr secattr = new SiocSSecattr(
                    SiocSSecattr.EventType.SECATTR_RENEGOTIATION);

            // We need to add the handshake security information prior to
            // sending the ioctl.
            addZERTInformation(secattr, session);

            if (debug != null) {
                Debug.traceText(debug, className, methodName, "Notifying zERT");
            }

            sendzERT(secattr);
        } catch (Exception e) {
            // If something fails somewhere in zERT, we will not stop the user
            // for continuing on their merry way. However, we should log the
            // error.
            if (debug != null) {
                Debug.traceText(debug, className, methodName,
                        "Unable to notify zERT");
                Debug.traceException(debug, className, methodName, e);
            }
        }

        if (debug != null) {
            Debug.traceExit(debug, className, methodName);
        }
    }

    /**
     * Notifies zERT of a TLS failure.
     */
    protected void notifyzERTFailure() {
        final String methodName = "notifyzERTFailure";

        if (debug != null) {
            Debug.traceEntry(debug, className, methodName);
        }

        // If we have completed the initial handshake of this session, we want
        // to send a secure attribute termination
        if (getInitialHandshakeCompleted()) {
            // Once an initial handshake has been recorded, a failure ends the session zERT already
            // knows about. So a termination is sent, and notifyzERTTermination clears the flag.
            // Before that point zERT has no session for this connection and gets an initialization
            // failure instead.
            notifyzERTTermination();
        }

        // If we have not completed the initial handshake of this session, we
        // want to send a secure attribute initialization failure.
        else {
            notifyzERTInitialHandshakeFailure();
        }

        if (debug != null) {
            Debug.traceExit(debug, className, methodName);
        }
    }

    /**
     * Notifies zERT when this session has been terminated.
     */
    protected void notifyzERTTermination() {
        final String methodName = "notifyzERTTermination";

        if (debug != null) {
            Debug.traceEntry(debug, className, methodName);
        }

        try {
            // If zERT is disabled, then there is no reason to send it any
            // information.
            if (getzERTStatus().equals(SiocSSecattr.Status.SECATTR_DISABLED)) {
                if (debug != null) {
                    Debug.traceText(debug, className, methodName,
                            "zERT is disabled, skipping the notification");

                    Debug.traceExit(debug, className, methodName);
                }

                return;
            }

            // The integrity information is not passed on.
            SiocSSecattr secattr = new SiocSSecattr(
                    SiocSSecattr.EventType.SECATTR_TERMINATION);

            if (debug != null) {
                Debug.traceText(debug, className, methodName, "Notifying zERT");
            }

            // Sent even if no initialization record was ever sent for this connection.
            sendzERT(secattr);
        } catch (Exception e) {
            // If something fails somewhere in zERT, we will not stop the user
            // for continuing on their merry way. However, we should log the
            // error.
            if (debug != null) {
                Debug.traceText(debug, className, methodName,
                        "Unable to notify zERT");
                Debug.traceException(debug, className, methodName, e);
            }
        }

        // Clearing the flag lets a later successful handshake be reported again as an
        // initialization. The disabled branch above returns before reaching this line, so with
        // zERT disabled the flag keeps its value.
        setInitialHandshakeCompleted(false);

        if (debug != null) {
            Debug.traceExit(debug, className, methodName);
        }
    }

    /**
     * Notifies zERT when the initial handshake fails.
     */
    protected void notifyzERTInitialHandshakeFailure() {
        final String methodName = "notifyzERTInitialHandshakeFailure";

        if (debug != null) {
            Debug.traceEntry(debug, className, methodName);
        }

        try {
            // If zERT is disabled, then there is no reason to send it any
            // information.
            if (getzERTStatus().equals(SiocSSecattr.Status.SECATTR_DISABLED)) {
                if (debug != null) {
                    Debug.traceText(debug, className, methodName,
                            "zERT is disabled, skipping the notification");

                    Debug.traceExit(debug, className, methodName);
                }

                return;
            }

            // The integrity information is not passed.
            SiocSSecattr secattr = new SiocSSecattr(
                    SiocSSecattr.EventType.SECATTR_FAILURE);

            if (debug != null) {
                Debug.traceText(debug, className, methodName, "Notifying zERT");
            }

            // Carries no session data, so it does not depend on sslSessionField having been found.
            sendzERT(secattr);
        } catch (Exception e) {
            // If something fails somewhere in zERT, we will not stop the user
            // for continuing on their merry way. However, we should log the
            // error.
            if (debug != null) {
                Debug.traceText(debug, className, methodName,
                        "Unable to notify zERT");
                Debug.traceException(debug, className, methodName, e);
            }
        }

        if (debug != null) {
            Debug.traceExit(debug, className, methodName);
        }
    }

    /**
     * This method adds the TLS Integrity information associated with this
     * session to the SiocSSecattr.
     */
    private void addZERTInformation(SiocSSecattr secattr, SSLSession session) {
        final String methodName = "addZERTInformation";

        if (debug != null) {
            Debug.traceEntry(debug, className, methodName, secattr, session);
        }

        // Each add method catches and traces its own exceptions. A value that cannot be read is
        // left unset, and the remaining values are still added before the record is sent.
        addProtocolProvider(secattr);
        addProtVer(secattr, session);
        addHandshakeRole(secattr, session);
        addCipherSuiteInformation(secattr, session);
        addFipsMode(secattr);
        addEncThenMac(secattr);
        addSessionID(secattr, session);
        addCertificateInformation(secattr, session);

        if (debug != null) {
            Debug.traceExit(debug, className, methodName);
        }
    }

    /**
     * This method gets the protocol version from the session, and maps it to
     * the according value expected by zERT.
     */
    private short getProtVer(SSLSession session) {
        final String methodName = "getProtVer";

        if (debug != null) {
            Debug.traceEntry(debug, className, methodName, session);
        }

        // 0x0000 is sent for any protocol name not listed below, and also when the protocol cannot
        // be read.
        short protVer = 0x0000; // Unknown protocol version

        try {
            // Upper-casing makes the match case-insensitive: "TLSv1.2" becomes "TLSV1.2". A null
            // protocol throws here and is caught below, which leaves 0x0000.
            switch (session.getProtocol().toUpperCase()) {
            case "SSLV2":
                protVer = (short) 0x0200; // SSLv2
                break;
            case "SSLV3":
                protVer = (short) 0x0300; // SSLv3
                break;
            case "TLSV1":
                protVer = (short) 0x0301; // TLSv1
                break;
            case "TLSV1.1":
                protVer = (short) 0x0302; // TLSv1.1
                break;
            case "TLSV1.2":
                // The values are the major and minor version bytes used on the wire: TLS 1.2 is
                // version 3.3, giving 0x0303.
                protVer = (short) 0x0303; // TLSv1.2
                break;
            case "TLSV1.3":
                protVer = (short) 0x0304; // TLSv1.3
                break;
            // Names not listed above fall through here and are sent as 0x0000.
            default: {
                if (debug != null) {
                    Debug.traceText(debug, className, methodName,
                            "Protocol version not found, defaulting to unknown");
                }
            }
                break;
            }
        } catch (Exception e) {
            if (debug != null) {
                Debug.traceText(debug, className, methodName,
                        "Unable to obtain protocol version for zERT");
                Debug.traceException(debug, className, methodName, e);
            }
        }

        if (debug != null) {
            Debug.traceExit(debug, className, methodName, protVer);
        }

        return protVer;
    }

    /**
     * This method determines whether the local end of the connection is the
     * TLS client, server or if there was client authentication.
     */
    private byte getHandshakeRole(SSLSession session) {
        final String methodName = "getHandshakeRole";

        if (debug != null) {
            Debug.traceEntry(debug, className, methodName, session);
        }

        // 0x00 is what gets sent when an exception below prevents determining the role.
        byte handshakeRole = 0x00; // Unknown role

        try {
            // Reads the wrapped socket's current client-mode setting, not a value captured at
            // handshake time. In client mode the role is 0x01 whether or not a client certificate
            // was sent; peer authentication only splits the server case.
            if (getUseClientMode()) {
                handshakeRole = 0x01; // Client
            } else if (getPeerAuth(session)) {
                handshakeRole = 0x03; // Server - Client Authenticated
            } else {
                handshakeRole = 0x02; // Server
            }
        } catch (Exception e) {
            if (debug != null) {
                Debug.traceText(debug, className, methodName,
                        "Unable to obtain handshake role for zERT");
                Debug.traceException(debug, className, methodName, e);
            }
        }

        if (debug != null) {
            Debug.traceExit(debug, className, methodName, handshakeRole);
        }

        return handshakeRole;
    }

    /**
     * Returns true if the peer was authenticated.
     */
    private boolean getPeerAuth(SSLSession session) {
        final String methodName = "getPeerAuth";

        if (debug != null) {
            Debug.traceEntry(debug, className, methodName, session);
        }

        // Will be used to indicate whether peer was authenticated
        boolean peerAuthed = false;
        // getPeerCertificates throws SSLPeerUnverifiedException when the peer was not
        // authenticated. Reaching the next line means a chain is present.
        try {
            // Throws if the peer presented no certificates
            session.getPeerCertificates();
            peerAuthed = true;
        }

        /*
         * This signals that all is working properly, but there is no peer
         * certificate information, which means that the peer was not
         * authenticated
         */
        catch (SSLPeerUnverifiedException e) {
            peerAuthed = false;
            if (debug != null) {
                Debug.traceText(debug, className, methodName,
                        "No peer certificate information available for zERT, peer was not authenticated");
            }
        } catch (Exception e) {
            // Any other failure also reports the peer as unauthenticated, so the role falls back
            // to plain server.
            if (debug != null) {
                Debug.traceText(debug, className, methodName,
                        "Error when trying to obtain peer certificate information for zERT");
                Debug.traceException(debug, className, methodName, e);

                Debug.traceExit(debug, className, methodName, peerAuthed);
            }
        }

        if (debug != null) {
            Debug.traceExit(debug, className, methodName, peerAuthed);
        }

        return peerAuthed;
    }

    /**
     * This method determines and returns the negotiated cipher suite
     */
    private String getNegCipher(SSLSession session) {
        final String methodName = "getNegCipher";

        if (debug != null) {
            Debug.traceEntry(debug, className, methodName, session);
        }

        // An empty string, not null, is passed on when the cipher suite cannot be read.
        String negCipher = "";

        try {
            negCipher = session.getCipherSuite();
        } catch (Exception e) {
            if (debug != null) {
                Debug.traceText(debug, className, methodName,
                        "Unable to obtain negotiated cipher suite for zERT");
                Debug.traceException(debug, className, methodName, e);
            }
        }

        if (debug != null) {
            Debug.traceExit(debug, className, methodName, negCipher);
        }

        return negCipher;
    }

    /**
     * This method returns information translated from the cipher suite
     * negotiated in the TLS handshake
     */
    private ZERTCipherInformation getCipherSuiteInformation(SSLSession session) {
        final String methodName = "getCipherSuiteInformation";

        if (debug != null) {
            Debug.traceEntry(debug, className, methodName, session);
        }

        // The no-argument instance is returned when deriving information from the suite name
        // throws.
        ZERTCipherInformation cipherSuiteInformation = new ZERTCipherInformation();

        try {
            // getNegCipher catches its own exceptions, so only the ZERTCipherInformation
            // constructor can end up in the catch below.
            String negCipher = getNegCipher(session);
            cipherSuiteInformation = new ZERTCipherInformation(negCipher);
        } catch (Exception e) {
            if (debug != null) {
                Debug.traceText(debug,
                                className,
                                methodName,
                                "Unable to obtain negotiated cipher suite information for zERT");
                Debug.traceException(debug, className, methodName, e);
            }
        }

        if (debug != null) {
            Debug.traceExit(debug, className, methodName, cipherSuiteInformation);
        }

        return cipherSuiteInformation;
    }

    /**
     * Returns this session's session ID.
     */
    private byte[] getSessionID(SSLSession session) {
        final String methodName = "getSessionID";

        if (debug != null) {
            Debug.traceEntry(debug, className, methodName, session);
        }

        // When the ID cannot be read, null is handed on to setSecattriTlsSessionID as is.
        byte[] id = null;
        try {
            id = session.getId();
        } catch (Exception e) {
            if (debug != null) {
                Debug.traceText(debug, className, methodName,
                        "Unable to obtain session ID for zERT");
                Debug.traceException(debug, className, methodName, e);
            }
        }

        if (debug != null) {
            Debug.traceExit(debug, className, methodName, id);
        }

        return id;
    }

    /**
     * This method adds the protocol provider to the SiocSSecattr, which will be
     * passed to zERT.
     */
    private void addProtocolProvider(SiocSSecattr secattr) {
        final String methodName = "addProtocolProvider";

        if (debug != null) {
            Debug.traceEntry(debug, className, methodName, secattr);
        }

        try {
            // The provider name is a fixed literal. It is not read from the session or from the
            // installed security providers.
            String secattriProtocolProvider = "IBM JSSE";

            if (debug != null) {
                Debug.traceText(debug,
                                className,
                                methodName,
                                "Calling setSecattriProtocolProvider with "
                                        + "secattriProtocolProvider: "
                                        + secattriProtocolProvider);
            }

            secattr.setSecattriProtocolProvider(secattriProtocolProvider);

            if (debug != null) {
                Debug.traceText(debug,
                                className,
                                methodName,
                                "Called setSecattriProtocolProvider successfully, ioctl: "
                                        + secattr);
            }
        } catch (Exception e) {
            if (debug != null) {
                Debug.traceText(debug, className, methodName,
                        "Unable to send protocol provider to zERT");
                Debug.traceException(debug, className, methodName, e);
            }
        }

        if (debug != null) {
            Debug.traceExit(debug, className, methodName);
        }
    }

    /**
     * This method adds the TLS protocol version to the SiocSSecattr, which will
     * be passed to zERT.
     */
    private void addProtVer(SiocSSecattr secattr, SSLSession session) {
        final String methodName = "addProtVer";

        if (debug != null) {
            Debug.traceEntry(debug, className, methodName, secattr, session);
        }

        try {
            // Protocol Version
            short secattriTlsProtVer = getProtVer(session);

            if (debug != null) {
                Debug.traceText(debug, className, methodName,
                        "Calling setSecattriTlsProtVer with secattriTlsProtVer: " + secattriTlsProtVer);
            }

            secattr.setSecattriTlsProtVer(secattriTlsProtVer);

            if (debug != null) {
                Debug.traceText(debug, className, methodName,
                        "Called setSecattriTlsProtVer successfully, ioctl: " + secattr);
            }
        } catch (Exception e) {
            if (debug != null) {
                Debug.traceText(debug, className, methodName,
                        "Unable to send protocol version to zERT");
                Debug.traceException(debug, className, methodName, e);
            }
        }

        if (debug != null) {
            Debug.traceExit(debug, className, methodName);
        }
    }

    /**
     * This method adds the local end of the connection's handshake role to the
     * SiocSSecattr, which will be passed to zERT.
     */
    private void addHandshakeRole(SiocSSecattr secattr, SSLSession session) {
        final String methodName = "addHandshakeRole";

        if (debug != null) {
            Debug.traceEntry(debug, className, methodName, secattr, session);
        }

        try {
            // TLS Handshake Role
            byte secattriTlsHandshakeRole = getHandshakeRole(session);
            if (debug != null) {
                Debug.traceText(debug, className, methodName,
                        "Calling setSecattriTlsHandshakeRole with secattriTlsHandshakeRole: " + secattriTlsHandshakeRole);
            }

            secattr.setSecattriTlsHandshakeRole(secattriTlsHandshakeRole);

            if (debug != null) {
                Debug.traceText(debug, className, methodName,
                        "Called setSecattriTlsHandshakeRole successfully, ioctl: " + secattr);
            }
        } catch (Exception e) {
            if (debug != null) {
                Debug.traceText(debug, className, methodName,
                        "Unable to send handshake role to zERT");
                Debug.traceException(debug, className, methodName, e);
            }
        }

        if (debug != null) {
            Debug.traceExit(debug, className, methodName);
        }
    }

    /**
     * This method adds the negotiated cipher suite to the SiocSSecattr, which
     * will be passed to zERT.
     */
    private void addNegCipher(SiocSSecattr secattr, String secattriTlsNegCipher) {
        final String methodName = "addNegCipher";

        if (debug != null) {
            Debug.traceEntry(debug, className, methodName, secattr, secattriTlsNegCipher);
        }

        try {
            if (debug != null) {
                Debug.traceText(debug, className, methodName,
                        "Calling setSecattriTlsNegCipher with secattriTlsNegCipher: " + secattriTlsNegCipher);
            }

            secattr.setSecattriTlsNegCipher(secattriTlsNegCipher);

            if (debug != null) {
                Debug.traceText(debug, className, methodName,
                        "Called setSecattriTlsNegCipher successfully, ioctl: " + secattr);
            }
        } catch (Exception e) {
            if (debug != null) {
                Debug.traceText(debug, className, methodName,
                        "Unable to send negotiated cipher suite to zERT");
                Debug.traceException(debug, className, methodName, e);
            }
        }

        if (debug != null) {
            Debug.traceExit(debug, className, methodName);
        }
    }

    /**
     * This method adds the encryption algorithm used for the connection to the
     * SiocSSecattr, which will be passed to zERT.
     */
    private void addCSEncAlg(SiocSSecattr secattr, short secattriTlsCSEncAlg) {
        final String methodName = "addCSEncAlg";

        if (debug != null) {
            Debug.traceEntry(debug, className, methodName, secattr, secattriTlsCSEncAlg);
        }

        try {
            if (debug != null) {
                Debug.traceText(debug, className, methodName,
                        "Calling setSecattriTlsCSEncAlg with secattriTlsCSEncAlg: " + secattriTlsCSEncAlg);
            }

            secattr.setSecattriTlsCSEncAlg(secattriTlsCSEncAlg);

            if (debug != null) {
                Debug.traceText(debug, className, methodName,
                        "Called setSecattriTlsCSEncAlg successfully, ioctl: " + secattr);
            }
        } catch (Exception e) {
            if (debug != null) {
                Debug.traceText(debug, className, methodName,
                        "Unable to send encryption algorithm to zERT");
                Debug.traceException(debug, className, methodName, e);
            }
        }

        if (debug != null) {
            Debug.traceExit(debug, className, methodName);
        }
    }

    /**
     * This method adds the message authentication algorithm used for the
     * connection to the SiocSSecattr, which will be passed to zERT.
     */
    private void addCSMsgAuth(SiocSSecattr secattr, short secattriTlsCSMsgAuth) {
        final String methodName = "addCSMsgAuth";

        if (debug != null) {
            Debug.traceEntry(debug, className, methodName, secattr, secattriTlsCSMsgAuth);
        }

        try {
            if (debug != null) {
                Debug.traceText(debug,
                                className,
                                methodName,
                                "Calling setSecattriTlsCSMsgAuth with secattriTlsCSMsgAuth: " + secattriTlsCSMsgAuth);
            }

            secattr.setSecattriTlsCSMsgAuth(secattriTlsCSMsgAuth);

            if (debug != null) {
                Debug.traceText(debug, className, methodName,
                        "Called setSecattriTlsCSMsgAuth successfully, ioctl: " + secattr);
            }
        } catch (Exception e) {
            if (debug != null) {
                Debug.traceText(debug, className, methodName,
                        "Unable to send message authentication algorithm to zERT");
                Debug.traceException(debug, className, methodName, e);
            }
        }

        if (debug != null) {
            Debug.traceExit(debug, className, methodName);
        }
    }

    /**
     * This method adds the key encryption algorithm used for the connection to
     * the SiocSSecattr, which will be passed to zERT.
     */
    private void addCSKexAlg(SiocSSecattr secattr, short secattriTlsCSKexAlg) {
        final String methodName = "addCSKexAlg";

        if (debug != null) {
            Debug.traceEntry(debug, className, methodName, secattr, secattriTlsCSKexAlg);
        }

        try {
            if (debug != null) {
                Debug.traceText(debug,
                                className,
                                methodName,
                                "Calling setSecattriTlsCSKexAlg with secattriTlsCSKexAlg: " + secattriTlsCSKexAlg);
            }

            secattr.setSecattriTlsCSKexAlg(secattriTlsCSKexAlg);

            if (debug != null) {
                Debug.traceText(debug, className, methodName,
                        "Called setSecattriTlsCSKexAlg successfully, ioctl: " + secattr);
            }
        } catch (Exception e) {
            if (debug != null) {
                Debug.traceText(debug, className, methodName,
                        "Unable to send key encryption algorithm to zERT");
                Debug.traceException(debug, className, methodName, e);
            }
        }

        if (debug != null) {
            Debug.traceExit(debug, className, methodName);
        }
    }

    /**
     * This method adds the negotiated cipher suite and the inferred cipher
     * suite information to the SiocSSecattr, which will be passed to zERT.
     */
    private void addCipherSuiteInformation(SiocSSecattr secattr, SSLSession session) {
        final String methodName = "addCipherSuiteInformation";

        if (debug != null) {
            Debug.traceEntry(debug, className, methodName, secattr, session);
        }

        // All four values come from one ZERTCipherInformation built from the negotiated suite
        // name. Each setter call below is guarded on its own, so one failing does not stop the
        // others.
        try {
            // Cipher Suite Info
            ZERTCipherInformation cipherSuiteInformation = getCipherSuiteInformation(session);

            // Negotiated Cipher
            addNegCipher(secattr, cipherSuiteInformation.secattriTlsNegCipher);

            // CS Encryption Algorithm (e.g. AES, DES, RC4)
            addCSEncAlg(secattr, cipherSuiteInformation.secattriTlsCSEncAlg);

            // CS Message Authentication Algorithm (e.g. MD5, SHA1, SHA256)
            addCSMsgAuth(secattr, cipherSuiteInformation.secattriTlsCSMsgAuth);

            // CS Key Exchange Algorithm (e.g. RSA kex, DH_DSS kex,
            // ECDH_anonymous kex)
            addCSKexAlg(secattr, cipherSuiteInformation.secattriTlsCSKexAlg);
        } catch (Exception e) {
            if (debug != null) {
                Debug.traceText(debug,
                                className,
                                methodName,
                                "Unable to send negotiated cipher suite information to zERT");
                Debug.traceException(debug, className, methodName, e);
            }
        }

        if (debug != null) {
            Debug.traceExit(debug, className, methodName);
        }
    }

    /**
     * Sends a FIPS mode of 0 to zERT.
     */
    private void addFipsMode(SiocSSecattr secattr) {
        final String methodName = "addFipsMode";

        if (debug != null) {
            Debug.traceEntry(debug, className, methodName, secattr);
        }

        try {
            // FIPS Mode
            byte secattriTlsFipsMode = (byte) 0;

            if (debug != null) {
                Debug.traceText(debug,
                                className,
                                methodName,
                                "Calling setSecattriTlsFipsMode with "
                                        + "secattriTlsFipsMode: "
                                        + secattriTlsFipsMode);
            }

            secattr.setSecattriTlsFipsMode(secattriTlsFipsMode);

            if (debug != null) {
                Debug.traceText(debug,
                                className,
                                methodName,
                                "Called setSecattriTlsFipsMode successfully, "
                                        + "ioctl: " + secattr);
            }
        } catch (Exception e) {
            if (debug != null) {
                Debug.traceText(debug, className, methodName,
                        "Unable to send FIPS mode to zERT");
                Debug.traceException(debug, className, methodName, e);
            }
        }

        if (debug != null) {
            Debug.traceExit(debug, className, methodName);
        }
    }

    /**
     * Reports to zERT that the Encrypt-then-MAC mechanism is not in use.
     */
    private void addEncThenMac(SiocSSecattr secattr) {
        final String methodName = "addEncThenMac";

        if (debug != null) {
            Debug.traceEntry(debug, className, methodName, secattr);
        }

        try {
            // Encrypt-then-MAC mechanism used?
            boolean secattriTlsEncThenMac = false;

            if (debug != null) {
                Debug.traceText(debug,
                                className,
                                methodName,
                                "Calling setSecattriTlsEncThenMac with secattriTlsEncThenMac: "
                                        + secattriTlsEncThenMac);
            }

            secattr.setSecattriTlsEncThenMac(secattriTlsEncThenMac);

            if (debug != null) {
                Debug.traceText(debug,
                                className,
                                methodName,
                                "Called setSecattriTlsEncThenMac successfully, "
                                        + "ioctl: " + secattr);
            }
        } catch (Exception e) {
            if (debug != null) {
                Debug.traceText(debug, className, methodName,
                        "Unable to send Encrypt-then-MAC flag to zERT");
                Debug.traceException(debug, className, methodName, e);
            }
        }

        if (debug != null) {
            Debug.traceExit(debug, className, methodName);
        }
    }

    /**
     * This method adds the session ID to the SiocSSecattr, which will be passed
     * to zERT.
     */
    private void addSessionID(SiocSSecattr secattr, SSLSession session) {
        final String methodName = "addSessionID";

        if (debug != null) {
            Debug.traceEntry(debug, className, methodName, secattr, session);
        }

        try {
            // Session ID
            byte[] secattriTlsSessionID = getSessionID(session);

            if (debug != null) {
                Debug.traceText(debug, className, methodName,
                        "Calling setSecattriTlsSessionID with secattriTlsSessionID: " + secattriTlsSessionID);
            }

            secattr.setSecattriTlsSessionID(secattriTlsSessionID);

            if (debug != null) {
                Debug.traceText(debug, className, methodName,
                        "Called setSecattriTlsSessionID successfully, ioctl: " + secattr);
            }
        } catch (Exception e) {
            if (debug != null) {
                Debug.traceText(debug, className, methodName,
                        "Unable to send session ID to zERT");
                Debug.traceException(debug, className, methodName, e);
            }
        }

        if (debug != null) {
            Debug.traceExit(debug, className, methodName);
        }
    }

    /**
     * This method adds the certificate information gathered from the
     * Certificate messages in the TLS protocol to the SiocSSecattr, which will
     * be passed to zERT.
     */
    private void addCertificateInformation(SiocSSecattr secattr, SSLSession session) {
        final String methodName = "addCertificateInformation";

        if (debug != null) {
            Debug.traceEntry(debug, className, methodName, secattr, session);
        }

        // Both values are read once, so the local and peer chains are tagged using the same mode
        // and status.
        final boolean useClientMode = getUseClientMode();
        final SiocSSecattr.Status status = getzERTStatus();

        // The mapping follows the wrapped socket's current client-mode setting. In client mode our
        // own certificates are the client's and the peer's are the server's; in server mode it is
        // the reverse.
        if (useClientMode) {
            if (debug != null) {
                Debug.traceText(debug, className, methodName,
                                "Using local certificates for client certificates "
                                        + "and peer certificates for server certificates");
            }

            addCertificateInformation(secattr, session, status, Role.CLIENT,
                    Role.SERVER);
        } else {
            if (debug != null) {
                Debug.traceText(debug, className, methodName,
                                "Using local certificates for server certificates "
                                        + "and peer certificates for client certificates");
            }

            addCertificateInformation(secattr, session, status, Role.SERVER,
                    Role.CLIENT);
        }

        if (debug != null) {
            Debug.traceExit(debug, className, methodName);
        }
    }

    private void addCertificateInformation(SiocSSecattr secattr,
            SSLSession session, SiocSSecattr.Status status, Role localRole, Role peerRole) {
        final String methodName = "addCertificateInformation";

        if (debug != null) {
            Debug.traceEntry(debug, className, methodName, secattr,
                    "session: " + session + ", status: " + status
                            + ", localRole: " + localRole + ", peerRole: "
                            + peerRole);
        }

        try {
            // Local and peer chains are handled in separate try blocks, so a failure on one side
            // still lets the other side be added. getLocalCertificates returns null when no local
            // certificate was sent, and the overload below reports that as no certificate.
            Certificate[] localCertificates = session.getLocalCertificates();
            addCertificateInformation(secattr, localCertificates, status,
                    localRole);
        } catch (Exception e) {
            if (debug != null) {
                Debug.traceText(debug, className, methodName,
                        "Unable to obtain local certificate information for zERT");
                Debug.traceException(debug, className, methodName, e);
            }
        }

        try {
            Certificate[] peerCertificates = session.getPeerCertificates();
            addCertificateInformation(secattr, peerCertificates, status,
                    peerRole);
        } catch (SSLPeerUnverifiedException e) {
            if (debug != null) {
                Debug.traceText(debug, className, methodName,
                        "No peer certificate information available for zERT");
            }

            // An unauthenticated peer is reported explicitly as having no certificate, rather than
            // left unset.
            ZERTCertificateUtils.addNULLCertificateInformation(secattr, peerRole);
        } catch (Exception e) {
            // Any other failure leaves the peer's certificate fields unset.
            if (debug != null) {
                Debug.traceText(debug, className, methodName,
                        "Unable to obtain peer certificate information for zERT");
                Debug.traceException(debug, className, methodName, e);
            }
        }
    }

    private void addCertificateInformation(SiocSSecattr secattr,
            Certificate[] certificates, SiocSSecattr.Status status, Role role) {

        final String methodName = "addCertificateInformation";

        if (debug != null) {
            Debug.traceEntry(debug, className, methodName, secattr,
                    "certificates: " + certificates + ", status: " + status
                            + ", role: " + role);
        }

        try {
            // Only the first entry of the chain is reported; JSSE puts the end-entity certificate
            // first. An empty array, or a certificate that is not X.509 and fails the cast, throws
            // and is rethrown to the calling overload. That caller's catch leaves this side unset.
            if (certificates != null) {
                ZERTCertificateUtils.addCertificateInformation(secattr,
                        (X509Certificate) certificates[0], status, role);
            } else {
                ZERTCertificateUtils.addNULLCertificateInformation(secattr,
                        role);
            }
        } catch (Exception e) {
            if (debug != null) {
                Debug.traceExit(debug, className, methodName);
            }

            // Rethrown rather than traced here. The calling overload catches it and traces it.
            throw e;
        }

        if (debug != null) {
            Debug.traceExit(debug, className, methodName);
        }
    }

    /*
     * This method converts the instance of this class to an instance of String.
     *
     * We will simply return sslSocket.toString.
     */
    @Override
    public String toString() {
        // Delegates, so trace output and logs show the wrapped socket's own description.
        return sslSocket.toString();
    }
}
