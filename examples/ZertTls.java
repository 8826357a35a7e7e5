/*
 * Runs a TLS round trip on localhost through SSLContexts from the ZERTJSSE provider, using a
 * self-signed RSA key that the JDK's keytool writes to a temporary PKCS12 file. One context serves
 * both ends, so a server thread and a client trust the same certificate and exchange one line. A
 * second context with an empty trust store then connects and its handshake fails. The server
 * thread accepts exactly these two connections, and main joins it before printing what
 * SiocSSecattr.sent() returns.
 */
import com.ibm.zertjsse.ZERTJSSE;
import com.ibm.zos.net.SiocSSecattr;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Security;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * Starts a TLS server and client on localhost through ZERTJSSE contexts, with a key that keytool
 * makes in a temporary folder, exchanges a line, then lets a client that trusts nothing fail its
 * handshake, and prints the records that the zERT stand-in received.
 *
 * Usage: ZertTls [protocol]   (an SSLContext name of the provider; default TLS)
 * Run with -Djava.security.properties=FILE (FILE holding security.provider.N=ZERTJSSE) to have
 * the JDK load the provider by name; otherwise it is added with Security.addProvider.
 */
public class ZertTls {
    public static void main(String[] args) throws Exception {
        String protocol = args.length > 0 ? args[0] : "TLS";
        // getProvider returns null unless the provider is already installed; the contexts below
        // name the provider explicitly, so its place in the list does not matter.
        if (Security.getProvider("ZERTJSSE") != null) {
            System.out.println("ZERTJSSE loaded by name from the security properties");
        } else {
            Security.addProvider(new ZERTJSSE());
            System.out.println("ZERTJSSE added with Security.addProvider");
        }

        File dir = Files.createTempDirectory("zerttls").toFile();
        File keyFile = new File(dir, "key.p12");
        char[] pass = "changeit".toCharArray();
        // The running JDK's keytool makes a self-signed pair valid for two days; with PKCS12 the
        // store password also protects the key, which is why one password opens both below.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048",
                "-sigalg", "SHA256withRSA", "-dname", "CN=localhost, O=Example", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", keyFile.getPath(), "-storepass", "changeit")
                .inheritIO().start();
        if (keytool.waitFor() != 0) {
            throw new IllegalStateException("keytool failed");
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyFile)) {
            keys.load(in, pass);
        }
        keyFile.delete();
        dir.delete();

        KeyManagerFactory kmf = KeyManagerFactory.getInstance("PKIX");
        kmf.init(keys, pass);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
        // Trusting the store that holds the server key makes the self-signed certificate its own
        // anchor, so a client built from the same context accepts it.
        tmf.init(keys);
        SSLContext ctx = SSLContext.getInstance(protocol, "ZERTJSSE");
        ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        System.out.println("SSLContext " + protocol + " from " + ctx.getProvider().getName());

        InetAddress localhost = InetAddress.getByName("localhost");
        // Port 0 picks a free port, read back with getLocalPort; the server closes only after the
        // join below.
        try (SSLServerSocket server = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket(0, 5, localhost)) {
            Thread serverThread = new Thread(() -> {
                // Two accepts: one for the echoing client and one for the client whose handshake
                // fails, whose exception is printed here.
                for (int i = 0; i < 2; i++) {
                    try (SSLSocket s = (SSLSocket) server.accept()) {
                        BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream()));
                        PrintWriter w = new PrintWriter(s.getOutputStream(), true);
                        w.println("echo: " + r.readLine());
                    } catch (Exception e) {
                        System.out.println("server: " + e);
                    }
                }
            });
            serverThread.start();

            try (SSLSocket client = (SSLSocket) ctx.getSocketFactory().createSocket("localhost", server.getLocalPort())) {
                client.startHandshake();
                System.out.println("client: " + client.getSession().getProtocol() + " " + client.getSession().getCipherSuite());
                // Autoflush makes println send the line at once; without it the server's readLine
                // would wait and the client's read would block.
                PrintWriter w = new PrintWriter(client.getOutputStream(), true);
                w.println("hello");
                System.out.println("client got: " + new BufferedReader(new InputStreamReader(client.getInputStream())).readLine());
            }

            // A client that trusts no certificate at all: its handshake fails.
            KeyStore none = KeyStore.getInstance("PKCS12");
            none.load(null, null);
            TrustManagerFactory noTrust = TrustManagerFactory.getInstance("PKIX");
            noTrust.init(none);
            SSLContext failing = SSLContext.getInstance(protocol, "ZERTJSSE");
            // No key managers and trust managers over an empty store: the client has no anchor for
            // the server certificate, so the handshake throws.
            failing.init(null, noTrust.getTrustManagers(), null);
            try (SSLSocket client = (SSLSocket) failing.getSocketFactory().createSocket("localhost", server.getLocalPort())) {
                client.startHandshake();
            } catch (Exception e) {
                System.out.println("client that trusts nothing: " + e);
            }
            // Waiting for the second accept to end ensures the server side of the failed handshake
            // has finished before the records are printed.
            serverThread.join();
        }

        System.out.println("Records received by the zERT stand-in (com.ibm.zos.net.SiocSSecattr):");
        for (SiocSSecattr record : SiocSSecattr.sent()) {
            System.out.println("  " + record.getSocket().getLocalPort() + "->" + record.getSocket().getPort() + " " + record);
        }
    }
}
