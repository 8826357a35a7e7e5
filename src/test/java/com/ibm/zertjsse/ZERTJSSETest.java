/*
 * Tests the ZERTJSSE security provider. It must serve its SSLContext algorithms both when it is
 * added in-process and when a child JVM loads it by name. TLS connections made with its contexts
 * must produce SiocSSecattr records with the expected event order and attributes.
 * makeKeyAndAddProvider runs once before all tests: it makes an RSA key pair with keytool, loads
 * it into the shared key store and registers the provider. context builds SSLContexts from that
 * store, connect runs one loopback exchange, and records picks each socket's records by local and
 * peer port.
 */
package com.ibm.zertjsse;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.zos.net.SiocSSecattr;
import com.ibm.zos.net.SiocSSecattr.EventType;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZERTJSSETest {

    /**
     * Static, so JUnit gives every test one temporary directory; it holds the PKCS12 file and the
     * security properties file.
     */
    @TempDir
    static Path dir;

    static KeyStore keys;
    static X509Certificate cert;

    @BeforeAll
    static void makeKeyAndAddProvider() throws Exception {
        File file = dir.resolve("key.p12").toFile();
        // keytool -genkeypair makes a self-signed certificate, so the subject and issuer later
        // both read "CN=localhost, O=Test". Its alias "k" and password "changeit" are reused
        // below.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                "-genkeypair", "-alias", "k", "-keyalg", "RSA", "-keysize", "2048", "-sigalg", "SHA256withRSA",
                "-dname", "CN=localhost, O=Test", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", file.getPath(), "-storepass", "changeit").redirectErrorStream(true).start();
        // Output is drained before waitFor so keytool cannot block on a full pipe; stderr is
        // merged in, so one stream is enough.
        keytool.getInputStream().readAllBytes();
        assertEquals(0, keytool.waitFor());
        keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(file)) {
            keys.load(in, "changeit".toCharArray());
        }
        // Both sides of every connection use this one certificate, as server certificate and, with
        // client authentication, as client certificate.
        cert = (X509Certificate) keys.getCertificate("k");
        // The guard skips a second registration; addProvider puts the provider at the lowest
        // preference, so every lookup here names it.
        if (Security.getProvider("ZERTJSSE") == null) {
            Security.addProvider(new ZERTJSSE());
        }
    }

    @Test
    void providerServesItsContexts() throws Exception {
        // Each name is also the assertion message, so a failure shows which algorithm came from
        // another provider.
        for (String name : new String[] { "SSL", "TLS", "TLSv1", "TLSv1.1", "TLSv1.2", "TLSv1.3", "Default" }) {
            assertEquals("ZERTJSSE", SSLContext.getInstance(name, "ZERTJSSE").getProvider().getName(), name);
        }
        // SSLv3 stays off by default.
        assertThrows(NoSuchAlgorithmException.class, () -> SSLContext.getInstance("SSLv3", "ZERTJSSE"));
    }

    /** Loads the provider by name in a new JVM through a security properties file; prints its SSLContext names. */
    public static void main(String[] args) {
        // In the child JVM the provider exists only if the properties file named it. The TreeSet
        // sorts and de-duplicates the algorithm names of all its services.
        Provider p = Security.getProvider("ZERTJSSE");
        System.out.print(p == null ? "none" : new TreeSet<>(p.getServices().stream()
                .map(Provider.Service::getAlgorithm).collect(Collectors.toList())));
    }

    private static String loadByName(String... properties) throws Exception {
        // Finds the first unused number, for example 13 when entries 1 to 12 are set.
        int n = 1;
        while (Security.getProperty("security.provider." + n) != null) {
            n++;
        }
        // The JDK reads the provider entries up to the first gap: ours takes the next number.
        Path securityFile = dir.resolve("zert.security");
        // With a single "=" the JDK merges this file over its own security properties, so the
        // existing providers stay and ZERTJSSE is added after them.
        Files.writeString(securityFile, "security.provider." + n + "=ZERTJSSE\n");
        // The child gets the same class path so that both the provider and this class's main
        // resolve.
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), "-Djava.security.properties=" + securityFile));
        command.addAll(List.of(properties));
        // Extra -D options were added before the class name, so they reach the JVM and not main's
        // arguments.
        command.add(ZERTJSSETest.class.getName());
        Process java = new ProcessBuilder(command).redirectErrorStream(true).start();
        // The exit code is ignored; only the printed text is checked, and it includes any merged
        // error output.
        String out = new String(java.getInputStream().readAllBytes());
        java.waitFor();
        return out;
    }

    @Test
    void providerLoadsByNameAndHonoursTheSSLv3Switches() throws Exception {
        String services = loadByName();
        assertTrue(services.contains("TLSv1.3") && services.contains("Default"), services);
        assertFalse(services.contains("SSLv3"), services);
        // Either switch alone, disableSSLv3=false or convertSSLv3=true, must make SSLv3 appear.
        assertTrue(loadByName("-Dcom.ibm.jsse2.disableSSLv3=false").contains("SSLv3"));
        assertTrue(loadByName("-Dcom.ibm.jsse2.convertSSLv3=true").contains("SSLv3"));
    }

    private static SSLContext context(String protocol, boolean trustNothing) throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("PKIX");
        kmf.init(keys, "changeit".toCharArray());
        KeyStore trusted = keys;
        // An empty PKCS12 store, initialized by load(null, null), gives trust managers with no
        // anchors, so this context's certificate checks fail.
        if (trustNothing) {
            trusted = KeyStore.getInstance("PKCS12");
            trusted.load(null, null);
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
        tmf.init(trusted);
        SSLContext ctx = SSLContext.getInstance(protocol, "ZERTJSSE");
        // A null SecureRandom lets the context use its default source.
        ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return ctx;
    }

    /**
     * Runs a server of serverCtx and a client of clientCtx on the loopback address: the client sends
     * a byte and reads it back, or, when failing, its handshake must fail. Returns the records the
     * stand-in received for the client's socket and for the server's, after both closed.
     */
    private static List<List<SiocSSecattr>> connect(SSLContext serverCtx, SSLContext clientCtx,
            boolean clientAuth, boolean failing) throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        // Port 0 picks a free port; a backlog of 1 is enough for the single client.
        try (SSLServerSocket server = (SSLServerSocket) serverCtx.getServerSocketFactory().createServerSocket(0, 1, loopback)) {
            server.setNeedClientAuth(clientAuth);
            // The server echoes one byte; its handshake runs inside the first read.
            Thread serverThread = new Thread(() -> {
                try (Socket s = server.accept()) {
                    s.getOutputStream().write(s.getInputStream().read());
                } catch (Exception e) {
                    // a failing handshake ends here on the server side
                }
            });
            serverThread.start();
            int clientPort;
            try (SSLSocket client = (SSLSocket) clientCtx.getSocketFactory().createSocket(loopback, server.getLocalPort())) {
                // Saved while the socket is open, because the records are looked up by port after
                // it is closed.
                clientPort = client.getLocalPort();
                if (failing) {
                    assertThrows(SSLException.class, client::startHandshake);
                } else {
                    client.startHandshake();
                    client.getOutputStream().write(42);
                    assertEquals(42, client.getInputStream().read());
                }
            }
            // Waits up to 10 seconds for the server side to close before the records are read; a
            // timeout does not fail the test here.
            serverThread.join(10000);
            // Index 0 is the client's records (local client port, peer server port); index 1 swaps
            // the ports for the server.
            return List.of(records(clientPort, server.getLocalPort()), records(server.getLocalPort(), clientPort));
        }
    }

    private static List<SiocSSecattr> records(int localPort, int peerPort) {
        // Keeps, in the order sent() returns them, only the records whose socket has exactly this
        // local and peer port pair.
        return SiocSSecattr.sent().stream()
                .filter(r -> r.getSocket().getLocalPort() == localPort && r.getSocket().getPort() == peerPort)
                .collect(Collectors.toList());
    }

    private static SiocSSecattr first(List<SiocSSecattr> records, EventType type) {
        // orElseThrow fails the test with NoSuchElementException if no record has the type.
        return records.stream().filter(r -> r.getEventType() == type).findFirst().orElseThrow();
    }

    private static List<EventType> types(List<SiocSSecattr> records) {
        return records.stream().map(SiocSSecattr::getEventType).collect(Collectors.toList());
    }

    @Test
    void handshakeReportsInitializationAndTermination() throws Exception {
        SSLContext ctx = context("TLS", false);
        List<SiocSSecattr> client = connect(ctx, ctx, false, false).get(0);

        assertEquals(EventType.SECATTR_QUERY, client.get(0).getEventType());
        assertEquals(EventType.SECATTR_TERMINATION, client.get(client.size() - 1).getEventType());
        Map<String, Object> a = first(client, EventType.SECATTR_INITIALIZATION).getAttributes();
        // assertEquals compares boxed objects here, so each expected value's cast (short or byte)
        // must match the attribute's type, not only its number.
        assertEquals((short) 0x0304, a.get("TlsProtVer")); // JDK 17 negotiates TLSv1.3 by default
        assertEquals((byte) 1, a.get("TlsHandshakeRole"));
        String suite = (String) a.get("TlsNegCipher");
        assertTrue(suite.startsWith("TLS_AES_") || suite.startsWith("TLS_CHACHA20"), suite);
        assertEquals((short) 6, a.get("TlsCSMsgAuth")); // AEAD
        // The length of the session ID is checked, not its bytes.
        assertEquals(32, ((byte[]) a.get("TlsSessionID")).length);
        // The serial is reported as the BigInteger's decimal string.
        assertEquals(cert.getSerialNumber().toString(), a.get("TlsSCertSerial"));
        assertEquals((short) 7, a.get("TlsSCertSignatureMethod")); // SHA256withRSA
        assertEquals((short) 2, a.get("TlsSCertEncMethod"));
        assertEquals((short) 6, a.get("TlsSCertDigestAlg"));
        assertEquals((short) 2, a.get("TlsSCertKeyType"));
        assertEquals((short) 2048, a.get("TlsSCertKeyLen"));
        assertEquals("CN=localhost, O=Test", a.get("TlsSCertSdn"));
        assertEquals("CN=localhost, O=Test", a.get("TlsSCertIdn"));
        // With the status left unset, the full DER encoding of the server certificate is reported.
        assertArrayEquals(cert.getEncoded(), (byte[]) a.get("TlsSCert"));
        // The client sent no certificate: its side is reported as none.
        assertEquals((short) 1, a.get("TlsCCertKeyType"));
    }

    @Test
    void clientAuthenticatedServerWithoutCertificates() throws Exception {
        // At status ENABLED the service takes the attributes but not the complete certificates.
        System.setProperty("com.ibm.zos.net.SiocSSecattr.status", "ENABLED");
        List<SiocSSecattr> server;
        try {
            SSLContext ctx = context("TLSv1.2", false);
            // Index 1 gives the server's records. needClientAuth makes the client send its
            // certificate, which is the same shared one, hence the client serial check below.
            server = connect(ctx, ctx, true, false).get(1);
        } finally {
            // Cleared in finally so the other tests run with the status unset even if this
            // exchange fails.
            System.clearProperty("com.ibm.zos.net.SiocSSecattr.status");
        }
        Map<String, Object> a = first(server, EventType.SECATTR_INITIALIZATION).getAttributes();
        assertEquals((short) 0x0303, a.get("TlsProtVer"));
        assertEquals((byte) 3, a.get("TlsHandshakeRole"));
        assertEquals((short) 5, a.get("TlsCSKexAlg")); // ECDHE_RSA
        assertEquals((short) 2048, a.get("TlsCCertKeyLen"));
        assertEquals(cert.getSerialNumber().toString(), a.get("TlsCCertSerial"));
        // Neither full certificate may be present, although their serials and key lengths are.
        assertFalse(a.containsKey("TlsCCert") || a.containsKey("TlsSCert"));
    }

    @Test
    void failedHandshakeReportsFailure() throws Exception {
        // The server trusts normally but the client trusts nothing, so the client rejects the
        // server certificate and its handshake throws.
        List<SiocSSecattr> client = connect(context("TLS", false), context("TLS", true), false, true).get(0);
        // The exact order is checked, so no INITIALIZATION record may appear for a failed
        // handshake.
        assertEquals(List.of(EventType.SECATTR_QUERY, EventType.SECATTR_FAILURE, EventType.SECATTR_TERMINATION),
                types(client));
    }

    @Test
    void cipherSuiteNamesMapToCodes() {
        String[] suites = { "TLS_AES_128_GCM_SHA256", "TLS_ECDHE_ECDSA_WITH_CHACHA20_POLY1305_SHA256",
                "TLS_RSA_WITH_AES_128_CBC_SHA", "TLS_DHE_RSA_WITH_AES_256_CBC_SHA256", "SSL_NULL_WITH_NULL_NULL",
                "TLS_EMPTY_RENEGOTIATION_INFO_SCSV" };
        // Each row lists EncAlg, MsgAuth and KexAlg, in the order of the array built below. The
        // renegotiation signalling value maps to zero in all three.
        int[][] codes = { { 7, 6, 0 }, { 9, 6, 6 }, { 5, 3, 2 }, { 6, 4, 3 }, { 1, 1, 1 }, { 0, 0, 0 } };
        for (int i = 0; i < suites.length; i++) {
            ZERTCipherInformation info = new ZERTCipherInformation(suites[i]);
            // The suite name is kept unchanged as the negotiated cipher.
            assertEquals(suites[i], info.secattriTlsNegCipher);
            assertArrayEquals(codes[i], new int[] { info.secattriTlsCSEncAlg, info.secattriTlsCSMsgAuth,
                    info.secattriTlsCSKexAlg }, suites[i]);
        }
    }
}
