/*
 * Wraps a socket's input stream so that each read reports its outcome to the owning
 * ZERTSSLSocketImpl: data read means a handshake is possible, end of stream or close means
 * termination, and an I/O error other than an interrupt means failure. Every call is delegated to
 * the wrapped stream, and its result or exception is passed back unchanged. skip, available and
 * the mark methods delegate without sending any notification. Both references are fixed at
 * construction, and the socket must be non-null because the reads and close call it
 * unconditionally.
 */
package com.ibm.zertjsse;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

class ZERTInputStream extends InputStream {
    private static Debug debug = Debug.getInstance("zertjsse");
    private static final String className = "com.ibm.zertjsse.ZERTInputStream";

    private InputStream iStream;
    /**
     * Receives every notification and is dereferenced without a null check.
     */
    private ZERTSSLSocketImpl socket;

    public ZERTInputStream(InputStream iStream, ZERTSSLSocketImpl socket) {
        String methodName = "ZERTInputStream";
        if (debug != null)
            Debug.traceEntry(debug, className, methodName, iStream, socket);

        this.iStream = iStream;
        this.socket = socket;

        if (debug != null)
            Debug.traceExit(debug, className, methodName);
    }

    public int read() throws IOException {
        String methodName = "read";
        if (debug != null)
            Debug.traceEntry(debug, className, methodName);

        int result = 0;

        try {
            result = iStream.read();
            // read() returns a byte as 0 to 255, or -1 at end of stream, so only -1 counts as
            // termination and a 0 byte still counts as live data.
            if (result == -1) {
                socket.notifyzERTTermination();
            } else {
                socket.notifyzERTHandshakePossible();
            }
        }
        catch (InterruptedIOException e) {
            if (debug != null) {
                Debug.traceException(debug, className, methodName, e);
                // Exit is traced before the rethrow so that entry and exit records stay paired on
                // every path.
                Debug.traceExit(debug, className, methodName);
            }
            throw e;
        }
        catch (IOException e) {
            if (debug != null)
                Debug.traceException(debug, className, methodName, e);
            // The failure is reported before the rethrow, so the socket learns of it even if the
            // caller swallows the exception.
            socket.notifyzERTFailure();
            if (debug != null)
                Debug.traceExit(debug, className, methodName);
            throw e;
        }
        catch (Exception e) {
            if (debug != null) {
                Debug.traceException(debug, className, methodName, e);
                Debug.traceExit(debug, className, methodName);
            }
            throw e;
        }

        if (debug != null)
            Debug.traceExit(debug, className, methodName, result);

        return result;
    }

    public int read(byte[] buffer) throws IOException {
        String methodName = "read";
        if (debug != null)
            Debug.traceEntry(debug, className, methodName, buffer);

        int result = 0;

        try {
            // With a zero-length buffer the wrapped stream returns 0, which is not -1, so
            // notifyzERTHandshakePossible still runs.
            result = iStream.read(buffer);
            if (result == -1) {
                socket.notifyzERTTermination();
            } else {
                socket.notifyzERTHandshakePossible();
            }
        }
        catch (InterruptedIOException e) {
            if (debug != null) {
                Debug.traceException(debug, className, methodName, e);
                Debug.traceExit(debug, className, methodName);
            }
            throw e;
        }
        catch (IOException e) {
            if (debug != null)
                Debug.traceException(debug, className, methodName, e);
            socket.notifyzERTFailure();
            if (debug != null)
                Debug.traceExit(debug, className, methodName);
            throw e;
        }
        catch (Exception e) {
            if (debug != null) {
                Debug.traceException(debug, className, methodName, e);
                Debug.traceExit(debug, className, methodName);
            }
            throw e;
        }

        if (debug != null)
            Debug.traceExit(debug, className, methodName, result);

        return result;
    }

    public int read(byte[] buffer, int off, int len) throws IOException {
        String methodName = "read";
        if (debug != null)
            Debug.traceEntry(debug, className, methodName, "b: " + buffer + ", off: " + off + ", len: " + len);

        int result = 0;

        try {
            // The wrapped stream checks off and len; an IndexOutOfBoundsException is not an
            // IOException, so it falls to the generic catch and is rethrown without a failure
            // notice.
            result = iStream.read(buffer, off, len);
            if (result == -1) {
                socket.notifyzERTTermination();
            } else {
                // A len of 0 returns 0 and, like any non-negative count, triggers
                // notifyzERTHandshakePossible.
                socket.notifyzERTHandshakePossible();
            }
        }
        catch (InterruptedIOException e) {
            if (debug != null) {
                Debug.traceException(debug, className, methodName, e);
                Debug.traceExit(debug, className, methodName);
            }
            throw e;
        }
        catch (IOException e) {
            if (debug != null)
                Debug.traceException(debug, className, methodName, e);
            socket.notifyzERTFailure();
            if (debug != null)
                Debug.traceExit(debug, className, methodName);
            throw e;
        }
        catch (Exception e) {
            if (debug != null) {
                Debug.traceException(debug, className, methodName, e);
                Debug.traceExit(debug, className, methodName);
            }
            throw e;
        }

        if (debug != null)
            Debug.traceExit(debug, className, methodName, result);

        return result;
    }

    public long skip(long n) throws IOException {
        String methodName = "skip";
        if (debug != null)
            Debug.traceEntry(debug, className, methodName, n);

        long result = 0;

        try {
            // No notification is sent even if skip consumes data or reaches end of stream; only
            // the read methods report stream state.
            result = iStream.skip(n);
        }
        catch (Exception e) {
            if (debug != null) {
                Debug.traceException(debug, className, methodName, e);
                Debug.traceExit(debug, className, methodName);
            }
            throw e;
        }

        if (debug != null)
            Debug.traceExit(debug, className, methodName, result);

        return result;
    }

    @Override
    public int available() throws IOException {
        String methodName = "available";
        if (debug != null)
            Debug.traceEntry(debug, className, methodName);

        int result = 0;

        try {
            // The result only counts the bytes readable without blocking and says nothing about
            // end of stream, so no notice is sent.
            result = iStream.available();
        }
        catch (Exception e) {
            if (debug != null) {
                Debug.traceException(debug, className, methodName, e);
                Debug.traceExit(debug, className, methodName);
            }
            throw e;
        }

        if (debug != null)
            Debug.traceExit(debug, className, methodName, result);

        return result;
    }

    @Override
    public void close() throws IOException {
        String methodName = "close";
        if (debug != null)
            Debug.traceEntry(debug, className, methodName);

        try {
            // Renegotiation is notified before the wrapped stream is closed, so that notice
            // reaches the socket while the stream is still open.
            socket.notifyzERTRenegotiation();
            iStream.close();
        }
        catch (Exception e) {
            if (debug != null) {
                Debug.traceException(debug, className, methodName, e);
                Debug.traceExit(debug, className, methodName);
            }
            // A failed close is rethrown without notifyzERTFailure.
            throw e;
        }
        finally {
            socket.notifyzERTTermination();
        }

        if (debug != null)
            Debug.traceExit(debug, className, methodName);
    }

    @Override
    public void mark(int readLimit) {
        String methodName = "mark";
        if (debug != null)
            Debug.traceEntry(debug, className, methodName, readLimit);

        try {
            // mark declares no checked exception, so this catch only traces unchecked ones before
            // rethrowing them.
            iStream.mark(readLimit);
        }
        catch (Exception e) {
            if (debug != null) {
                Debug.traceException(debug, className, methodName, e);
                Debug.traceExit(debug, className, methodName);
            }
            throw e;
        }

        if (debug != null)
            Debug.traceExit(debug, className, methodName);
    }

    @Override
    public void reset() throws IOException {
        String methodName = "reset";
        if (debug != null)
            Debug.traceEntry(debug, className, methodName);

        try {
            // An IOException here, such as one from a stream without mark support, is rethrown
            // without notifyzERTFailure.
            iStream.reset();
        }
        catch (Exception e) {
            if (debug != null) {
                Debug.traceException(debug, className, methodName, e);
                Debug.traceExit(debug, className, methodName);
            }
            throw e;
        }

        if (debug != null)
            Debug.traceExit(debug, className, methodName);
    }

    @Override
    public boolean markSupported() {
        String methodName = "markSupported";
        if (debug != null)
            Debug.traceEntry(debug, className, methodName);

        boolean result = false;

        try {
            // Reports the wrapped stream's support directly, since this wrapper adds no buffering
            // of its own.
            result = iStream.markSupported();
        }
        catch (Exception e) {
            if (debug != null) {
                Debug.traceException(debug, className, methodName, e);
                Debug.traceExit(debug, className, methodName);
            }
            throw e;
        }

        if (debug != null)
            Debug.traceExit(debug, className, methodName, result);

        return result;
    }
}
