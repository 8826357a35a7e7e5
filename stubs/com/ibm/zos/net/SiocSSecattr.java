/*
 * Stand-in for the OS service behind com.ibm.zos.net.SiocSSecattr, the ioctl through which a
 * TLS provider reports a connection's security attributes to the system (zERT). There is no such
 * OS here: this class keeps every record that is sent, in order, so that a caller can read the
 * records back with sent(), and logs each one at INFO through getLogger(). Only the members that
 * com.ibm.zertjsse calls are present, plus the accessors for reading the records back.
 */
package com.ibm.zos.net;

import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class SiocSSecattr {

    /**
     * How much the service takes, as answered to a query. SECATTR_ENABLED takes the attributes
     * without the complete certificates; SECATTR_ENABLED_CERT takes them too.
     */
    public enum Status { SECATTR_DISABLED, SECATTR_ENABLED, SECATTR_ENABLED_CERT }

    public enum EventType {
        SECATTR_QUERY, SECATTR_INITIALIZATION, SECATTR_RENEGOTIATION, SECATTR_TERMINATION, SECATTR_FAILURE
    }

    private static final Logger logger = Logger.getLogger(SiocSSecattr.class.getName());

    private static final List<SiocSSecattr> sent = Collections.synchronizedList(new ArrayList<>());

    private final EventType eventType;
    private final Map<String, Object> attributes = new LinkedHashMap<>();
    private Socket socket;
    private Status status;

    public SiocSSecattr(EventType eventType) {
        this.eventType = eventType;
    }

    public static Logger getLogger() {
        return logger;
    }

    /**
     * Sends this record for the connection of the socket: returns 0 when it is taken, -1 without
     * a socket. A query is answered with the status that the system property
     * com.ibm.zos.net.SiocSSecattr.status names (DISABLED, ENABLED or ENABLED_CERT, the default).
     */
    public int send(Socket socket) {
        if (socket == null) {
            return -1;
        }
        this.socket = socket;
        if (eventType == EventType.SECATTR_QUERY) {
            status = Status.valueOf("SECATTR_" + System.getProperty(SiocSSecattr.class.getName() + ".status", "ENABLED_CERT"));
        }
        sent.add(this);
        logger.info("send " + this);
        return 0;
    }

    public Status getSecattriStatus() {
        return status;
    }

    /** The records sent so far, oldest first. */
    public static List<SiocSSecattr> sent() {
        synchronized (sent) {
            return new ArrayList<>(sent);
        }
    }

    public EventType getEventType() {
        return eventType;
    }

    /** The attributes set, by name without the "setSecattri" prefix, for example "TlsProtVer". */
    public Map<String, Object> getAttributes() {
        return attributes;
    }

    /** The socket this record was sent for. */
    public Socket getSocket() {
        return socket;
    }

    public void setSecattriProtocolProvider(String v) { attributes.put("ProtocolProvider", v); }
    public void setSecattriTlsProtVer(short v) { attributes.put("TlsProtVer", v); }
    public void setSecattriTlsHandshakeRole(byte v) { attributes.put("TlsHandshakeRole", v); }
    public void setSecattriTlsNegCipher(String v) { attributes.put("TlsNegCipher", v); }
    public void setSecattriTlsCSEncAlg(short v) { attributes.put("TlsCSEncAlg", v); }
    public void setSecattriTlsCSMsgAuth(short v) { attributes.put("TlsCSMsgAuth", v); }
    public void setSecattriTlsCSKexAlg(short v) { attributes.put("TlsCSKexAlg", v); }
    public void setSecattriTlsFipsMode(byte v) { attributes.put("TlsFipsMode", v); }
    public void setSecattriTlsEncThenMac(boolean v) { attributes.put("TlsEncThenMac", v); }
    public void setSecattriTlsSessionID(byte[] v) { attributes.put("TlsSessionID", v); }

    public void setSecattriTlsCCertSerial(String v) { attributes.put("TlsCCertSerial", v); }
    public void setSecattriTlsCCertSignatureMethod(short v) { attributes.put("TlsCCertSignatureMethod", v); }
    public void setSecattriTlsCCertEncMethod(short v) { attributes.put("TlsCCertEncMethod", v); }
    public void setSecattriTlsCCertDigestAlg(short v) { attributes.put("TlsCCertDigestAlg", v); }
    public void setSecattriTlsCCertTime(Date v) { attributes.put("TlsCCertTime", v); }
    public void setSecattriTlsCCertKeyType(short v) { attributes.put("TlsCCertKeyType", v); }
    public void setSecattriTlsCCertKeyLen(short v) { attributes.put("TlsCCertKeyLen", v); }
    public void setSecattriTlsCCertSdn(String v) { attributes.put("TlsCCertSdn", v); }
    public void setSecattriTlsCCertIdn(String v) { attributes.put("TlsCCertIdn", v); }
    public void setSecattriTlsCCert(byte[] v) { attributes.put("TlsCCert", v); }

    public void setSecattriTlsSCertSerial(String v) { attributes.put("TlsSCertSerial", v); }
    public void setSecattriTlsSCertSignatureMethod(short v) { attributes.put("TlsSCertSignatureMethod", v); }
    public void setSecattriTlsSCertEncMethod(short v) { attributes.put("TlsSCertEncMethod", v); }
    public void setSecattriTlsSCertDigestAlg(short v) { attributes.put("TlsSCertDigestAlg", v); }
    public void setSecattriTlsSCertTime(Date v) { attributes.put("TlsSCertTime", v); }
    public void setSecattriTlsSCertKeyType(short v) { attributes.put("TlsSCertKeyType", v); }
    public void setSecattriTlsSCertKeyLen(short v) { attributes.put("TlsSCertKeyLen", v); }
    public void setSecattriTlsSCertSdn(String v) { attributes.put("TlsSCertSdn", v); }
    public void setSecattriTlsSCertIdn(String v) { attributes.put("TlsSCertIdn", v); }
    public void setSecattriTlsSCert(byte[] v) { attributes.put("TlsSCert", v); }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(eventType.name()).append(" {");
        String sep = "";
        for (Map.Entry<String, Object> e : attributes.entrySet()) {
            Object v = e.getValue();
            if (v instanceof byte[]) {
                byte[] b = (byte[]) v;
                v = b.length > 40 ? b.length + " bytes" : HexFormat.of().formatHex(b);
            }
            sb.append(sep).append(e.getKey()).append('=').append(v);
            sep = ", ";
        }
        if (status != null) {
            sb.append(sep).append("status=").append(status);
        }
        return sb.append('}').toString();
    }
}
