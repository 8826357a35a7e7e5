/*
 * Builds and sends the client side of an IIOP request, where the object is itself the output
 * stream that receives the request header and the marshalled arguments. The main constructor
 * creates the request message and runs any client send_request interceptors. Unless the channel
 * framework is in use, it then writes the header; the argument writers append the body, and invoke
 * copies that body out, hands the stream to the connection and returns its response. reInvoke
 * rebuilds the buffer for a new IOR from that saved body, so it relies on invoke having run first.
 * Marshalling failures are held in one cached exception that disables further writes until
 * throwCachedException surfaces it. A connectionless form carries only the operation name, one-way
 * flag and service contexts, and methods that need message details reject it with INTERNAL.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.ClientRequest;
import com.ibm.CORBA.iiop.ClientResponse;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.Profile;
import com.ibm.rmi.corba.ClientDelegate;
import com.ibm.rmi.pi.ClientRequestInfoImpl;
import com.ibm.rmi.pi.InterceptorManager;
import com.ibm.rmi.util.GIOPVersion;
import com.ibm.rmi.util.buffer.ByteBuffer;
import com.ibm.rmi.util.buffer.SequentialByteBuffer;
import com.ibm.rmi.util.buffer.SimpleByteBuffer;

import java.io.Serializable;
import java.security.AccessController;
import java.security.PrivilegedAction;

import org.omg.CORBA.Any;
import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.Principal;
import org.omg.CORBA.Request;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.BoxedValueHelper;
import org.omg.PortableInterceptor.ForwardRequest;

/**
 * Client side of an IIOP request; the request is marshalled into this stream.
 */

public class ClientRequestImpl extends IIOPOutputStream
        implements ClientRequest {
    /**
     * Class name used as the source in every trace call below.
     */
    private final static String CLASS = ClientRequestImpl.class.getName();

    /**
     * Retry bookkeeping held for callers; nothing in this class reads or changes these two fields
     * except the retry accessors near the end.
     */
    private int _retryCount = 0;
    private IOR _retryIOR = null;

    private long marshalStartTime;// For statistics
    /**
     * Opaque object kept for callers through getRequestEncap and setRequestEncap; this class never
     * looks inside it.
     */
    private Object requestEncap = null;

    /**
     * Full request message, null only for a connectionless request, which is exactly how
     * isConnectionless tells the two forms apart.
     */
    private final RequestMessage request;
    /**
     * Used by the accessors that both forms support, such as service contexts and operation name;
     * it is the request itself for normal requests and a PseudoRequestMsgImpl for connectionless
     * ones.
     */
    private final PseudoRequestMessage pseudoRequest;
    /**
     * Where the argument body begins in the buffer; set by recordBodyPosition and cleared by
     * invoke once the body has been copied.
     */
    private ByteBuffer.Position bodyPosition = null;  // Body position in the buffer
    /**
     * Copy of the marshalled arguments taken on the first invoke; reInvoke writes it back after a
     * fresh header so the arguments need not be marshalled again.
     */
    private byte[] invokeBody = null;
    protected boolean isOneway;


    ////////////////////////////////////////////////
    // additions for PortableInterceptor support...

    private ClientDelegate cd;
    /**
     * The target and DII request are handed to the interceptor manager whenever request info is
     * created; diiRequest stays null for connectionless requests.
     */
    private org.omg.CORBA.Object target;
    private Request diiRequest;

    // the first exception that is encountered for this request
    private Throwable cachedException = null;

    /**
     * Null unless client interceptors were registered; replaced with fresh info on every reInvoke.
     */
    private ClientRequestInfoImpl interceptorInfo;
    /**
     * Set by invoke before sending, and cleared again there only for the COMM_FAILURE case it
     * singles out.
     */
    private boolean marshalComplete = false;

    // flag to indicate whether the channel framework is used
    private final boolean useCFW;

    /**
    * Main constructor, called by ClientDelegate to invoke a request
    */
    protected ClientRequestImpl( IOR ior,
                                 String operation,
                                 boolean IsOneway,
                                 ServiceContext[] contexts,
                                 int requestId,
                                 Connection conn,
                                 byte majorVersion,
                                 byte minorVersion,
                                 byte streamFormatVersion,
                                 org.omg.CORBA.Object cached_target,
                                 ClientDelegate requestCachedDelegate,
                                 Request dii,
                                 short key_addressing_disposition) {

        // The superclass stream is bound to the connection and the connection's ORB, so conn must
        // be non-null here.
        super( conn.getORB(),
               conn );

        // The stream's GIOP version is taken from the requested version before any message is
        // built or any byte is written.
        setGIOPVersion(majorVersion,minorVersion,true);

        if( Trc.enabled(1) )
            Trc.begin2( Trc.FINER,
                        operation,
                        Trc.str(requestId),
                        CLASS,
                        "<init>:%C%" );

        // A stream format version of zero or less keeps the stream's default.
        if (streamFormatVersion > 0) {
            setStreamFormatVersion(streamFormatVersion);
        }

        // cd must be non-null: it supplies the initial IOR for the message below, is passed to
        // interceptors, and is used on retry to obtain a connection.
        cd = requestCachedDelegate;
        target = cached_target;
        diiRequest = dii;

        //////////////////////////////////////////////////
        // determine if the request is two-way

        isOneway = IsOneway;
        // The message records whether a reply is expected, which is the inverse of the one-way
        // flag.
        boolean isTwoWay = !IsOneway;

        // Create our request
        request = new RequestMessage( contexts,
                                      requestId,
                                      isTwoWay,
                                      cd.getInitialIOR(),
                                      ior,
                                      operation,
                                      null,
                                      majorVersion,
                                      minorVersion,
                                      key_addressing_disposition);

        // Both fields refer to the same message, so accessors shared with the connectionless form
        // read the real request.
        pseudoRequest = request;

        //////////////////////////////////////////////////////////////////
        // determine if any interceptors exist, create an
        // interceptor info, and invoke send_request.

        InterceptorManager interceptorManager =
            (InterceptorManager) ((com.ibm.rmi.corba.ORB) orb()).getInterceptorManager();

        // send_request runs before the header is written, so anything the interceptors change on
        // the message is in place when it is marshalled below.
        if (interceptorManager.haveClientInterceptors()) {
            interceptorInfo = (ClientRequestInfoImpl)
                    interceptorManager.createClientInfo(this,
                                                        request,
                                                        cd,
                                                        target,
                                                        diiRequest,
                                                        conn.getConnectionData(),
                                                        false);

            // An interceptor failure, including ForwardRequest, is cached rather than thrown, so
            // construction completes, every later argument write becomes a no-op, and the caller
            // sees the failure through throwCachedException.
            try {
                interceptorManager.iterateSendRequest(interceptorInfo);
            } catch (Throwable t) {
                cacheException(t, "<init>");
            }
        }

        // The message must be attached to the stream before its header is written, and reInvoke
        // later reads it back through this.msg.
        setMessage(request);

        // the request header is only written here when the channel
        // framework is not in use
        useCFW = ((ORB)this.orb()).useChannelFramework();
        // With the channel framework the stream receives no header and holds only the argument
        // body, which is why invoke then copies the whole buffer.
        if (!useCFW) {
            request.write( this );
        }

        if( Trc.enabled(1) )
            Trc.complete( Trc.FINER,
                          CLASS,
                          "<init>:%C%" );

    }

    /**
     * Constructor for connectionless requests.
     */
    public ClientRequestImpl( com.ibm.CORBA.iiop.ORB orb,
                              String operation,
                              boolean IsOneway,
                              boolean recInit,
                              org.omg.CORBA.Object cached_target,
                              com.ibm.CORBA.iiop.ClientDelegate requestCachedDelegate ){

        // No connection is bound, so sending and message access are blocked by
        // checkClientRequestIntegrity and cancelling is skipped by cancelRequest.
        super( orb,
               recInit );

        // A null request is what marks this object as connectionless for every check in the class.
        request = null;

        // all fields on which we may be called for a connectionless request.
        pseudoRequest = new PseudoRequestMsgImpl( operation,
                                                  IsOneway );

        if( Trc.enabled(1) )
            Trc.begin1( Trc.FINER,
                        operation,
                        CLASS,
                        "<init>:%C%" );

        // No interceptors run and no header is written for this form; diiRequest and
        // interceptorInfo stay null.
        cd = requestCachedDelegate;
        target = cached_target;
        isOneway = IsOneway;
        useCFW = orb.useCFW();

        if( Trc.enabled(1) )
            Trc.complete( Trc.FINER,
                          CLASS,
                          "<init>:%C%" );


    }

    /**
     * Getter and setter for the request encapsulation object.
     */
    public Object getRequestEncap() {
        return requestEncap;
    }

    /**
     * Plain setter with no validation; null is accepted and simply returned by the getter.
     */
    public void setRequestEncap( Object _requestEncap ) {
        requestEncap = _requestEncap;
    }

    /**
     * Throws INTERNAL for a connectionless request, which has no request id.
     */
    public int getRequestId() {

        checkClientRequestIntegrity("getRequestId");

        return request.getRequestId();

    }

    public boolean isOneWay() {

        return isOneway;
    }

    /**
     * True exactly when the connectionless constructor was used, since only it leaves request
     * null.
     */
    public boolean isConnectionless() {

        return (request == null ? true : false);

    }

    /**
     * Works for both forms because it goes through pseudoRequest rather than request.
     */
    public ServiceContext[] getServiceContextList() {

        return pseudoRequest.getServiceContextList();
    }

    public ServiceContext getServiceContext(int Id) {

        return pseudoRequest.getServiceContext(Id);

    }

    public boolean setServiceContext(ServiceContext sc,
                                     boolean indirection) {
        return pseudoRequest.setServiceContext(sc, indirection);
    }

    public String getOperationName() {

        return pseudoRequest.getOperation();
    }

    /**
     * Retrieves the key of the invoked object.
     *
     * @return the actual object key.
     */
    public byte[] getObjectKey() {

        // Like the other object key and adapter id accessors, this rejects a connectionless
        // request with INTERNAL before touching request.
        checkClientRequestIntegrity("getObjectKey");

        return request.getObjectKeyObject().getBytes();

    }

    /**
     * this method returns the actual ObjectKey for the request.
     *
     * @return the actual ObjectKey for the request
     */
    public ObjectKey getObjectKeyObject() {

        checkClientRequestIntegrity("getObjectKeyObject");

        return request.getObjectKeyObject();

    }

    /**
     * obtains the adapter id
     *
     * @return the actual adapter id
     */
    public byte[] getAdapterId() {

        checkClientRequestIntegrity("getAdapterId");

        return request.getAdapterId();
    }

    /**
     * A connectionless request has no message, so the version set on the stream itself is reported
     * instead.
     */
    public byte getGIOPMajor() {

        return request == null ? super.getGIOPMajor() : request.getGIOPMajor();

    }


    public byte getGIOPMinor() {

        return request == null ? super.getGIOPMinor() : request.getGIOPMinor();

    }


    /**
     * Sends the accumulated contents of this end to the server, and sets up this end
     * to read the reply.
     */
    public ClientResponse invoke() {

        if( Trc.enabled(1) )
            Trc.info( Trc.FINER,
                      "isOneWay=",
                      Trc.str(isOneway),
                      CLASS,
                      "invoke:%C%");

        // a connectionless request cannot be invoked
        checkClientRequestIntegrity("invoke");

        final Object result = null;

        // i.e. the "send_request" interception point has been completed
        marshalComplete = true;

        // Sequence: copy the body once, send through the connection, then return null for one-way
        // calls or the response for two-way calls; any failure cancels the request first.
        try {

            // if invoke() has already been called once then the
            // body to be sent to the server is already saved
            if (invokeBody == null) {
                // The channel framework stream holds no header, so the whole buffer is the body;
                // if there is no buffer, invokeBody stays null.
                if (useCFW) {
                    if (getByteBuffer() != null) {
                        invokeBody = getByteBuffer().toByteArray();
                    }
                } else {
                    // Otherwise the header written by the constructor is skipped by copying only
                    // from the recorded start of the body.
                    invokeBody = getByteBuffer().toByteArrayFrom(bodyPosition);
                }

                // Cleared so that a later recordBodyPosition call records a new start instead of
                // keeping the old position.
                bodyPosition = null;
            }

            // GET THE RESPONSE

            ClientResponse response = (ClientResponse)conn.send(this, isOneway);

            // One way - return null now.
            if( isOneway ) {
                if( Trc.enabled(1) )
                    Trc.complete( Trc.FINER,
                                  CLASS,
                                  "invoke:%C%" );

                // Any response the connection returned for a one-way send is dropped.
                return null;
            } else {
                // Two way - return the response.

                if( Trc.enabled(1) )
                    Trc.complete( Trc.FINER,
                                  CLASS,
                                  "invoke:%C%" );

                return response;

            }

        } catch( final SystemException sysEx ) {

            // if this is a comm failure which did not actually write request
            // message data, the marshalling is not regarded as complete
            if (sysEx instanceof COMM_FAILURE && ((COMM_FAILURE)sysEx).minor == 1229124368) {
                // For that specific minor code the request is treated as not yet marshalled, so
                // isMarshalComplete reports false afterwards.
                marshalComplete = false;
            }

            // remove this request
            cancelRequest();

            if( Trc.enabled() )
                Trc.fail( CLASS,
                          "invoke:%C%" );

            // A system exception is returned rather than thrown, wrapped in a ClientResponseImpl
            // that carries this request's GIOP version; the wrapper is created inside doPrivileged
            // so it runs with this code's own permissions.
            return (ClientResponse)AccessController.doPrivileged(
                    new PrivilegedAction() {
                        public Object run() {
                            return new ClientResponseImpl(sysEx, getGIOPMajor(), getGIOPMinor());
                        }
                    }
            );

        } catch( RuntimeException re ) {

            // Other runtime exceptions and errors also cancel the request, but they are rethrown
            // unchanged.
            cancelRequest();
            throw re;

        } catch( Error er ) {

            cancelRequest();
            throw er;

        }
    }

    /**
     * Returns the service contexts to send with the request, or null when
     * the channel framework is used.
     */
    private ServiceContext[] getServiceContexts( Connection conn2,
            IOR ior,
            byte major,
            byte minor) {

        // The null returned under the channel framework is what reInvoke passes to
        // resetServiceContextList.
        if (useCFW) {
            // use CFW, service contexts are maintained in the service message layer,
            // so no need to create them here.
            return null;
        } else {
            // Otherwise the connection builds the contexts for the target IOR and the message's
            // GIOP version.
            return conn2.getServiceContexts(ior, major, minor);
        }
    }

    /**
     * Causes a failed invoke to be retried by sending it on to the new ior.
     */
    public void reInvoke( final IOR ior ) {

        if( Trc.enabled(1) )
            Trc.begin1( Trc.FINER,
                        ior,
                        CLASS,
                        "reInvoke:%C%" );

        // service contexts

        byte giopMajor;
        byte giopMinor;

        // Rejects a connectionless request with INTERNAL before any state is changed.
        checkClientRequestIntegrity("reInvoke");

        // clear cached exceptions - prepare for re-marshalling
        clearException();

        // The message attached in the constructor is reused; only its connection-dependent parts
        // are replaced below.
        RequestMessage msg = (RequestMessage)this.msg;

        // get a connection for the new IOR
        conn = ((ORB)orb()).getTransport().getConnection(ior, (com.ibm.CORBA.iiop.ClientDelegate)cd, this.getOperationName());

        // The version comes from the existing message, so the rebuilt header matches the body that
        // invoke saved.
        giopMajor = msg.getGIOPMajor();
        giopMinor = msg.getGIOPMinor();

        // recreate the service contexts
        msg.resetServiceContextList( getServiceContexts( conn,
                                                         ior,
                                                         giopMajor,
                                                         giopMinor ) );

        //////////////////////////////////////////////////////////////////
        // invoke intereceptor:send_request again if there are any
        // interceptors on the client

        InterceptorManager interceptorManager =
            (InterceptorManager) ((com.ibm.rmi.corba.ORB) orb()).getInterceptorManager();

        // send_request runs again for the new target with fresh request info, and its failures are
        // cached just as they are in the constructor.
        if (interceptorManager.haveClientInterceptors()) {

            interceptorInfo = (ClientRequestInfoImpl)
                    interceptorManager.createClientInfo(this,
                                                        request,
                                                        cd,
                                                        target,
                                                        diiRequest,
                                                        conn.getConnectionData(),
                                                        false);

            try {
                interceptorManager.iterateSendRequest(interceptorInfo);
            } catch (Throwable t) {
                cacheException(t, "reInvoke");
            }

        }

        // set up object key
        msg.setObjectKey( ((Profile)ior.getProfile()).getObjectKeyObject() );

        // reset the writer so that to rewrite the entire message
        // all the arguments need to be updated and marshaled again,
        // especially service contexts.
        ByteBuffer b = this.getByteBuffer();

        // The buffer is rebuilt only when the stream has one, otherwise only the message fields
        // change; invoke must have run first because invokeBody is read below.
        if (b != null) {
            // if we are using a SimpleByteBuffer, we have to change it to a SequentialByteBuffer.
            if (b instanceof SimpleByteBuffer) {
                // A SimpleByteBuffer is swapped for a new SequentialByteBuffer of the same size
                // instead of being reset.
                b = new SequentialByteBuffer( b.getSize() );
                this.setByteBuffer( b );
            } else {
                // Other buffer types are reset so that writing starts again from the beginning.
                b.reset();
            }

            // reset this stream, preparing for remarshalling
            clearPaddingPending();

            // re-write the message
            msg.resetPositions();

            // Under the channel framework only the body goes back into the buffer, which matches
            // what invoke copied.
            if (!useCFW) {
                msg.write(this);

                // pad only if there is at least one byte in the
                // invoked message body.
                if (invokeBody.length > 0) {
                    // Aligns the start of the body after the header; this is skipped for an empty
                    // body, so a call with no arguments ends exactly at the header.
                    checkPadding();
                }
            }

            // only write the invoked message body if it exists.
            if (invokeBody.length > 0) {
                // A raw buffer write that bypasses the caching writers above, so the saved bytes
                // go in even if an interceptor cached an exception during this reInvoke.
                b.write( invokeBody, 0, invokeBody.length);
            }
        }

        if( Trc.enabled(1) )
            Trc.complete( Trc.FINER,
                          CLASS,
                          "reInvoke:%C%" );
    }

    /**
     * Called if something went wrong.
     */
    protected void cancelRequest() {

        // The superclass cancel runs only for connection-based requests, because a connectionless
        // request was built without a connection.
        if( !isConnectionless() ) {

            super.cancelRequest();

        }

    }

    /**
     * Null when no client interceptors were present at construction or at the last reInvoke.
     */
    public ClientRequestInfoImpl getClientRequestInfo() {
        return interceptorInfo;
    }

    public boolean isMarshalComplete() {
        return marshalComplete;
    }

    /**
     * Only the first call takes effect until invoke clears the position, so the recorded point is
     * where the body starts rather than where the latest write began.
     */
    protected void recordBodyPosition() {

        if (bodyPosition == null) {
            bodyPosition = getByteBuffer().getWritePosition();
        }
    }

    /* Writer routines */


    public void write_boolean(boolean v) {
        // Every writer below follows this pattern: it does nothing once an exception is cached,
        // and on failure it cancels the request and caches the failure instead of throwing, so
        // marshalling continues quietly and the error is reported later through
        // throwCachedException.
        if (noExceptionsYet()) {
            try {
                super.write_boolean(v);
            } catch (Throwable t) {
                cancelRequest();
                cacheException(t, "write_boolean");
            }
        }
    }

    public void write_char(char v) {
        if (noExceptionsYet()) {
            try {
                super.write_char(v);
            } catch (Throwable t) {
                cancelRequest();
                cacheException(t, "write_char");
            }
        }
    }

    public void write_wchar(char v) {
        if (noExceptionsYet()) {
            // The GIOP version check throws MARSHAL directly, outside the try, so this error is
            // neither cached nor preceded by cancelRequest; write_wstring and write_wchar_array
            // behave the same way.
            if (!GIOPVersion.getGIOPVersion(getGIOPMajor(), getGIOPMinor()).
                    allowSendingWideCharacters(orb()))
                throw new MARSHAL("cannot send wchar in GIOP 1.0",
                        1330446341, CompletionStatus.COMPLETED_NO);
            try {
                super.write_wchar(v);
            } catch (Throwable t) {
                cancelRequest();
                cacheException(t, "write_wchar");
            }
        }
    }

    public void write_octet(byte v) {
        if (noExceptionsYet()) {
            try {
                super.write_octet(v);
            } catch (Throwable t) {
                cancelRequest();
                cacheException(t, "write_octet");
            }
        }
    }

    public void write_short(short v) {
        if (noExceptionsYet()) {
            try {
                super.write_short(v);
            } catch (Throwable t) {
                cancelRequest();
                cacheException(t, "write_short");
            }
        }
    }

    public void write_ushort(short v) {
        if (noExceptionsYet()) {
            try {
                super.write_ushort(v);
            } catch (Throwable t) {
                cancelRequest();
                cacheException(t, "write_ushort");
            }
        }
    }

    public void write_long(int v) {
        if (noExceptionsYet()) {
            try {
                super.write_long(v);
            } catch (Throwable t) {
                cancelRequest();
                cacheException(t, "write_long");
            }
        }
    }

    public void write_ulong(int v) {
        if (noExceptionsYet()) {
            try {
                super.write_ulong(v);
            } catch (Throwable t) {
                cancelRequest();
                cacheException(t, "write_ulong");
            }
        }
    }

    public void write_longlong(long v) {
        if (noExceptionsYet()) {
            try {
                super.write_longlong(v);
            } catch (Throwable t) {
                cancelRequest();
                cacheException(t, "write_longlong");
            }
        }
    }

    public void write_ulonglong(long v) {
        if (noExceptionsYet()) {
            try {
                super.write_ulonglong(v);
            } catch (Throwable t) {
                cancelRequest();
                cacheException(t, "write_ulonglong");
            }
        }
    }

    public void write_float(float v) {
        if (noExceptionsYet()) {
            try {
                super.write_float(v);
            } catch (Throwable t) {
                cancelRequest();
                cacheException(t, "write_float");
            }
        }
    }

    public void write_double(double v) {
        if (noExceptionsYet()) {
            try {
                super.write_double(v);
            } catch (Throwable t) {
                cancelRequest();
                cacheException(t, "write_double");
            }
        }
    }

    public void write_string(String v) {
        if (noExceptionsYet()) {
            try {
                super.write_string(v);
            } catch (Throwable t) {
                cancelRequest();
                cacheException(t, "write_string");
            }
        }
    }

    public void write_wstring(String v) {
        if (noExceptionsYet()) {
            // Same wide-character check as write_wchar, thrown straight to the caller.
            if (!GIOPVersion.getGIOPVersion(getGIOPMajor(), getGIOPMinor()).
                    allowSendingWideCharacters(orb()))
                throw new MARSHAL("cannot send wstring in GIOP 1.0",
                        1330446341, CompletionStatus.COMPLETED_NO);
            try {
                super.write_wstring(v);
            } catch (Throwable t) {
                cancelRequest();
                cacheException(t, "write_wstring");
            }
        }
    }

    public void write_boolean_array(boolean[] a, int offset, int length) {
        if (noExceptionsYet()) {
            try {
                super.write_boolean_array(a, offset, length);
            } catch (Throwable t) {
                cancelRequest();
                cacheException(t, "write_boolean_array");
            }
        }
    }

    public void write_char_array(char[] a, int offset, int length) {
        if (noExceptionsYet()) {
            try {
                super.write_char_array(a, offset, length);
            } catch (Throwable t) {
                cancelRequest();
                cacheException(t, "write_char_array");
            }
        }
    }

    public void write_wchar_array(char[] a, int offset, int length) {
        if (noExceptionsYet()) {
            if (!GIOPVersion.getGIOPVersion(getGIOPMajor(), getGIOPMinor()).
                    allowSendingWideCharacters(orb()))
                throw new MARSHAL("cannot send wchar in GIOP 1.0",
                        1330446341, CompletionStatus.COMPLETED_NO);
            try {
                super.write_wchar_array(a, offset, length);
            } catch (Throwable t) {
                cancelRequest();
                cacheException(t, "write_wchar_array");
            }
        }
    }

    public void write_octet_array(byte[] a, int offset, int length) {
        if (noExceptionsYet()) {
            try {
                super.write_octet_array(a, offset, length);
            } catch (Throwable t) {
                cancelRequest();
                cacheException(t, "write_octet_array");
            }
        }
    }

    public void write_short_array(short[] a, int offset, int length) {
        if (noExceptionsYet()) {
            try {
                super.write_short_array(a, offset, length);
            } catch (Throwable t) {
                cancelRequest();
                cacheException(t, "write_short_array");
            }
        }
    }

    public void write_ushort_array(short[] a, int offset, int length) {
        if (noExceptionsYet()) {
            try {
                super.write_ushort_array(a, offset, length);
            } catch (Throwable t) {
                cancelRequest();
                cacheException(t, "write_ushort_array");
            }
        }
    }

    public void write_long_array(int[] a, int offset, int length) {
        if (noExceptionsYet()) {
            try {
                super.write_long_array(a, offset, length);
            } catch (Throwable t) {
                cancelRequest();
                cacheException(t, "write_long_array");
            }
        }
    }

    public void write_ulong_array(int[] a, int offset, int length) {
        if (noExceptionsYet()) {
            try {
                super.write_ulong_array(a, offset, length);
            } catch (Throwable t) {
                cancelRequest();
                cacheException(t, "write_ulong_array");
            }
        }
    }

    public void write_longlong_array(long[] a, int offset, int length) {
        if (noExceptionsYet()) {
            try {
                super.write_longlong_array(a, offset, length);
            } catch (Throwable t) {
                cancelRequest();
                cacheException(t, "write_longlong_array");
            }
        }
    }

    public void write_ulonglong_array(long[] a, int offset, int length) {
        if (noExceptionsYet()) {
            try {
                super.write_ulonglong_array(a, offset, length);
            } catch (Throwable t) {
                cancelRequest();
                cacheException(t, "write_ulonglong_array");
            }
        }
    }

    public void write_float_array(float[] a, int offset, int length) {
        if (noExceptionsYet()) {
            try {
                super.write_float_array(a, offset, length);
            } catch (Throwable t) {
                cancelRequest();
                cacheException(t, "write_float_array");
            }
        }
    }

    public void write_double_array(double[] a, int offset, int length) {
        if (noExceptionsYet()) {
            try {
                super.write_double_array(a, offset, length);
            } catch (Throwable t) {
                cancelRequest();
                cacheException(t, "write_double_array");
            }
        }
    }

    public void write_Object(org.omg.CORBA.Object o) {
        if (noExceptionsYet()) {
            try {
                super.write_Object(o);
            } catch (Throwable t) {
                cancelRequest();
                cacheException(t, "write_Object");
            }
        }
    }

    public void write_TypeCode(TypeCode tc) {
        if (noExceptionsYet()) {
            try {
                super.write_TypeCode(tc);
            } catch (Throwable t) {
                cancelRequest();
                cacheException(t, "write_TypeCode");
            }
        }
    }

    public void write_any(Any v) {
        if (noExceptionsYet()) {
            try {
                super.write_any(v);
            } catch (Throwable t) {
                cancelRequest();
                cacheException(t, "write_any");
            }
        }
    }

    public void writeAnyOpt(java.lang.Object v) {
        if (noExceptionsYet()) {
            try {
                super.writeAnyOpt(v);
            } catch (Throwable t) {
                cancelRequest();
                cacheException(t, "writeAnyOpt");
            }
        }
    }

    public void write_Principal(Principal p) {
        if (noExceptionsYet()) {
            try {
                super.write_Principal(p);
            } catch (Throwable t) {
                cancelRequest();
                cacheException(t, "write_Principal");
            }
        }
    }

    /**
     * All three write_value overloads cache their failures under the same method name, so traces
     * do not show which overload failed.
     */
    public void write_value(Serializable obj) {
        if (noExceptionsYet()) {
            try {
                super.write_value(obj);
            } catch (Throwable t) {
                cancelRequest();
                cacheException(t, "write_value");
            }
        }
    }

    public void write_value(Serializable obj,
            java.lang.Class clz) {
        if (noExceptionsYet()) {
            try {
                super.write_value(obj, clz);
            } catch (Throwable t) {
                cancelRequest();
                cacheException(t, "write_value");
            }
        }
    }

    public void write_value(Serializable obj,
            BoxedValueHelper bvh) {
        if (noExceptionsYet()) {
            try {
                super.write_value(obj, bvh);
            } catch (Throwable t) {
                cancelRequest();
                cacheException(t, "write_value");
            }
        }
    }

    public void write_abstract_interface(java.lang.Object obj) {
        if (noExceptionsYet()) {
            try {
                super.write_abstract_interface(obj);
            } catch (Throwable t) {
                cancelRequest();
                cacheException(t, "write_abstract_interface");
            }
        }
    }

    public int getRetryCount() {

        return _retryCount;

    }

    /**
     * Returns the count before incrementing it: with a count of 0 it returns 0 and leaves the
     * count at 1.
     */
    public int incRetryCount() {

        return _retryCount++;

    }

    /**
     * Returns the value just stored.
     */
    public int setRetryCount(int r) {

        _retryCount = r;

        return _retryCount;

    }

    public void setRetryIOR(IOR ior) {
        _retryIOR = ior;
    }

    public IOR getRetryIOR() {
        return _retryIOR;
    }

    // for statistics
    public void setMarshalStartTime(long time) {
        // The time is stored as given, with no unit or range check, and is only handed back by the
        // getter.
        marshalStartTime = time;
    }

    public long getMarshalStartTime() {
        return marshalStartTime;
    }

    ///////////////////////////////////////////////////
    // prevent usage of connectionless request & methods

    private void checkClientRequestIntegrity(String methodName) {


        // Every method that needs request or a connection calls this first; it throws INTERNAL
        // with COMPLETED_NO and traces a warning under the caller's name when tracing is on.
        if (this.isConnectionless()) {

            INTERNAL internal =
                    new INTERNAL("ClientRequest has no connection details",
                            1229125051, CompletionStatus.COMPLETED_NO);

            if (Trc.enabled()) {
                Trc.warn(internal, CLASS, methodName + ":%C%");
            }

            throw internal;

        }

    }

    ////////////////////////////////////////////////////
    // exception management during request marshalling

    void handleSendFragmentException(RuntimeException re, String method) {
        // Routes a failure from sending a fragment into the cache without cancelling the request,
        // under the same precedence rules as other cached exceptions.
        cacheException(re, method);
    }

    /**
     * Clear any cached exception - a new attempt at calling the operation
     * is about to happen.
     */
    private void clearException() {

        // Called only by reInvoke, so each retry starts marshalling with the writers enabled
        // again.
        if (cachedException != null) {
            if (Trc.enabled()) {
                Trc.warn("Clearing cached exception: ", cachedException, CLASS, "clearException:%C%");
            }

            cachedException = null;
        }
    }

    /**
     * A cached throwable that is not a SystemException, such as a ForwardRequest raised by an
     * interceptor, is overwritten by the next failure, for example a runtime exception passed to
     * handleSendFragmentException.
     */
    private void cacheException(Throwable t, String method) {

        // an already cached SystemException is never replaced

        if (cachedException != null &&
                cachedException instanceof SystemException) {

            if (Trc.enabled()) {
                Trc.warn("not caching exception: ", t, CLASS, method + ":%C%");
            }

            return;
        }


        if (Trc.enabled()) {
            Trc.warn("caching exception: ", t, CLASS, method + ":%C%");
        }
        cachedException = t;
    }

    /**
     * The argument writers consult this check, so one cached failure turns every later write into
     * a no-op.
     */
    private boolean noExceptionsYet() {
        return cachedException == null;
    }

    /**
     * Throw a cached exception, if one exists.
     */
    public void throwCachedException()
            throws ForwardRequest, Throwable {

        // Rethrows the stored throwable as it is and returns normally when nothing is cached; the
        // cache is not cleared, so repeated calls throw the same object.
        if (cachedException != null) {
            throw cachedException;
        }
    }

    /**
     * Writes the value tag and updates the indirection table, caching any
     * exception instead of throwing it.
     */
    public final boolean writeValueTagAndUpdateIndirectionForSchema(final Object value, final byte tag) {
        // Stays false when the write is skipped because of an earlier exception or when the
        // superclass call fails, as well as when the superclass itself reports false.
        boolean valueTypeInPlay = false;

        

        if (noExceptionsYet()) {
            try {
               valueTypeInPlay = super.writeValueTagAndUpdateIndirectionForSchema(value, tag);
            } catch (Throwable t) {
                cancelRequest();
                cacheException(t, "writeValueTagAndUpdateIndirectionForSchema");
            }
        }

        return valueTypeInPlay;
    }
}
