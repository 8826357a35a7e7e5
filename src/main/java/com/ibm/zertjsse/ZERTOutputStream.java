package com.ibm.zertjsse;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;

/**
 * Wraps the socket's underlying output stream so that the outcome of each write is reported to the
 * owning ZERTSSLSocketImpl; the bytes pass through unchanged.
 */
class ZERTOutputStream extends OutputStream {

  // Trace
  private static Debug debug = Debug.getInstance("zertjsse"); // Trace Instance
  private final static String className = "com.ibm.zertjsse.ZERTOutputStream";

  // Socket Object
  private ZERTSSLSocketImpl socket;

  // Output Stream Object
  private OutputStream oStream;

  // Constructors
  /**
   * Constructor for class ZERTOutputStream
   * 
   * @param oStream   - Output Stream to use
   * @param socket    - Socket object
   */
  public ZERTOutputStream(OutputStream oStream, ZERTSSLSocketImpl socket)  {
    String methodName = "ZERTOutputStream";
    if (debug != null) Debug.traceEntry(debug, className, methodName, oStream, socket);
    this.oStream = oStream;
    this.socket = socket;
    if (debug != null) Debug.traceExit(debug, className, methodName);
  }

  // Basic Write Methods
  /**
   * Method to write a single byte to the stream
   * 
   * @param b   - int to write to this stream
   * 
   * @throws IOException
   */
  public void write(int b) throws IOException {
    String methodName = "write";
    if (debug != null) Debug.traceEntry(debug, className, methodName, b);
    // Catch order matters here: InterruptedIOException extends IOException, so it is caught first
    // and an interrupted or timed-out write is rethrown without notifyzERTFailure. Any other
    // IOException is reported as a failure before it is rethrown.
    try {
      // Execute actual write
      oStream.write(b);
    } catch (InterruptedIOException e) {
      if (debug != null) Debug.traceException(debug, className, methodName, e);
      if (debug != null) Debug.traceExit(debug, className, methodName);
      throw e;
    } catch (IOException e) {
      if (debug != null) Debug.traceException(debug, className, methodName, e);
      // If there is an exception, notify failure
      socket.notifyzERTFailure();
      if (debug != null) Debug.traceExit(debug, className, methodName);
      throw e;
    } catch (Exception e) {
      // Only unchecked exceptions reach this clause, because the clauses above take every
      // IOException; they are rethrown unchanged with no socket notification.
      if (debug != null) Debug.traceException(debug, className, methodName, e);
      if (debug != null) Debug.traceExit(debug, className, methodName);
      throw e;
    }
    // Reached only when the write returned normally, since every exception path above leaves
    // before this call.
    socket.notifyzERTHandshakePossible();
    if (debug != null) Debug.traceExit(debug, className, methodName);
  }

  /**
   * Method to write a byte array to the stream
   * 
   * @param buf   - byte array to write to this stream
   * 
   * @throws IOException
   */
  public void write(byte[] buf) throws IOException {
    String methodName = "write";
    if (debug != null) Debug.traceEntry(debug, className, methodName, buf);
    // Same catch order and socket notifications as write(int).
    try {
      // Execute actual write
      oStream.write(buf);
    } catch (InterruptedIOException e) {
      if (debug != null) Debug.traceException(debug, className, methodName, e);
      if (debug != null) Debug.traceExit(debug, className, methodName);
      throw e;
    } catch (IOException e) {
      if (debug != null) Debug.traceException(debug, className, methodName, e);
      // If there is an exception, notify failure
      socket.notifyzERTFailure();
      if (debug != null) Debug.traceExit(debug, className, methodName);
      throw e;
    } catch (Exception e) {
      if (debug != null) Debug.traceException(debug, className, methodName, e);
      if (debug != null) Debug.traceExit(debug, className, methodName);
      throw e;
    }
    socket.notifyzERTHandshakePossible();
    if (debug != null) Debug.traceExit(debug, className, methodName);
  }

  /**
   * Method to write a subset of a byte array to the stream
   * 
   * @param buf   - byte array to write to this stream
   * @param off   - offset to start writing from
   * @param len   - amount of bytes to write
   * 
   * @throws IOException
   */
  public void write(byte[] buf, int off, int len) throws IOException {
    String methodName = "write";
    if (debug != null) Debug.traceEntry(debug, className, methodName, "b: " + buf + ", off: " + off + ", len: " + len);
    // Same catch order and socket notifications as write(int).
    try {
      // Execute actual write
      oStream.write(buf, off, len);
    } catch (InterruptedIOException e) {
      if (debug != null) Debug.traceException(debug, className, methodName, e);
      Debug.traceExit(debug, className, methodName);
      throw e;
    } catch (IOException e) {
      if (debug != null) Debug.traceException(debug, className, methodName, e);
      // If there is an exception, notify failure
      socket.notifyzERTFailure();
      if (debug != null) Debug.traceExit(debug, className, methodName);
      throw e;
    } catch (Exception e) {
      if (debug != null) Debug.traceException(debug, className, methodName, e);
      if (debug != null) Debug.traceExit(debug, className, methodName);
      throw e;
    }
    socket.notifyzERTHandshakePossible();
    if (debug != null) Debug.traceExit(debug, className, methodName);
  }


  /**
   * Method to flush the content of the buffer
   * 
   * @throws IOException
   */
  public void flush() throws IOException {
    String methodName = "flush";
    if (debug != null) Debug.traceEntry(debug, className, methodName);
    // Flush results are never reported to the socket; a failure is traced and rethrown as it is.
    try {
      oStream.flush(); 
    } catch (Exception e) {
      if (debug != null) Debug.traceException(debug, className, methodName, e);
      if (debug != null) Debug.traceExit(debug, className, methodName);
      throw e;
    }
    if (debug != null) Debug.traceExit(debug, className, methodName);
  }

  /**
   *  Method to close the output stream
   *  
   *  @throws IOException
   */
  public void close() throws IOException {
    String methodName = "close";
    if (debug != null) Debug.traceEntry(debug, className, methodName);
    // notifyzERTRenegotiation runs before the stream is closed; if it throws, oStream.close is
    // skipped.
    try {
      socket.notifyzERTRenegotiation();
      oStream.close();
    } catch (Exception e) {
      if (debug != null) Debug.traceException(debug, className, methodName, e);
      if (debug != null) Debug.traceExit(debug, className, methodName);
      throw e;
    } finally {
      // Runs whether or not the close succeeded, and after any exception trace, so termination is
      // reported on every call to close.
      socket.notifyzERTTermination();
    }
    if (debug != null) Debug.traceExit(debug, className, methodName);
  }
}
