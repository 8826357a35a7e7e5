/*
 * Forwards each completed handshake on an SSL socket to the ZERTSSLSocketImpl it was built with,
 * by calling that socket's notifyzERTRenegotiation. The socket is set once in the constructor and
 * is used for every event.
 */
package com.ibm.zertjsse;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;

class ZERTHandshakeCompletedListener implements HandshakeCompletedListener {
    private static Debug debug = Debug.getInstance("zertjsse");
    private static final String className = "com.ibm.zertjsse.ZERTHandshakeCompletedListener";

    private ZERTSSLSocketImpl socket = null;

    public ZERTHandshakeCompletedListener(ZERTSSLSocketImpl socket) {
        String methodName = "ZERTHandshakeCompletedListener";
        if (debug != null)
            Debug.traceEntry(debug, className, methodName, socket);

        // The socket is not checked for null, so a null socket shows up as a NullPointerException
        // on the first completed handshake.
        this.socket = socket;

        if (debug != null)
            Debug.traceExit(debug, className, methodName);
    }

    public void handshakeCompleted(HandshakeCompletedEvent event) {
        String methodName = "handshakeCompleted";
        if (debug != null)
            Debug.traceEntry(debug, className, methodName, event);

        socket.notifyzERTRenegotiation();

        if (debug != null)
            Debug.traceExit(debug, className, methodName);
    }
}
