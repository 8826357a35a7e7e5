/*
 * Runs two JAAS login modules through LoginContext against a users file named by a system
 * property. It covers login by name and password callbacks, the principal added on commit and
 * removed on logout, and rejected credentials. It also covers the thread identity used without a
 * handler, abort after success and failure, a handler that refuses callbacks, and debug output.
 */
package com.ibm.security.auth.module;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.os390.security.PlatformThread;
import com.ibm.security.auth.OS390UserPrincipal;
import com.ibm.security.auth.UsernamePrincipal;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;
import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LoginModulesTest {
    @TempDir
    static Path dir;

    @BeforeAll
    static void userFile() throws Exception {
        // The hash is over "s1secret", the second field of the entry followed by the password
        // "secret" that the tests log in with.
        String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                .digest("s1secret".getBytes(StandardCharsets.UTF_8)));
        Path users = dir.resolve("users");
        Files.writeString(users, "alice:s1:" + hash + "\n");
        // The property is set for the whole JVM and never cleared, so every test here reads the
        // same file.
        System.setProperty("com.ibm.os390.security.users", users.toString());
    }

    private static LoginContext context(Class<?> module, Subject subject, CallbackHandler handler,
                                        String debug) throws LoginException {
        // Returns one REQUIRED entry for any application name, so the module's result alone
        // decides the login; the debug option is passed as a string.
        Configuration config = new Configuration() {
            public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                return new AppConfigurationEntry[] {new AppConfigurationEntry(module.getName(),
                        AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, Map.of("debug", debug))};
            }
        };
        return new LoginContext("test", subject, handler, config);
    }

    /**
     * The handler assumes the name callback comes first and the password second; any other order
     * fails with a ClassCastException.
     */
    private static CallbackHandler handler(String user, String password) {
        return callbacks -> {
            ((NameCallback) callbacks[0]).setName(user);
            ((PasswordCallback) callbacks[1]).setPassword(password.toCharArray());
        };
    }

    @Test
    void jaasModuleLogsInChecksPasswordAndLogsOut() throws Exception {
        Subject subject = new Subject();
        LoginContext lc = context(JAASLoginModule.class, subject, handler("alice", "secret"), "false");
        lc.login();
        // login runs both the check and commit, so the subject already holds exactly one
        // principal.
        assertEquals(Set.of(new UsernamePrincipal("alice")), subject.getPrincipals());
        lc.logout();
        assertTrue(subject.getPrincipals().isEmpty());

        // Wrong password, empty password and unknown user must each fail with
        // FailedLoginException.
        for (String[] bad : new String[][] {{"alice", "wrong"}, {"alice", ""}, {"carol", "secret"}}) {
            Subject other = new Subject();
            assertThrows(FailedLoginException.class,
                    () -> context(JAASLoginModule.class, other, handler(bad[0], bad[1]), "false").login());
            // A failed login must leave the subject without any principal.
            assertTrue(other.getPrincipals().isEmpty());
        }
    }

    @Test
    void os390ModuleAddsOS390UserPrincipal() throws Exception {
        Subject subject = new Subject();
        LoginContext lc = context(OS390LoginModule.class, subject, handler("alice", "secret"), "false");
        lc.login();
        assertEquals(Set.of(new OS390UserPrincipal("alice")), subject.getPrincipals());
        lc.logout();
        assertTrue(subject.getPrincipals().isEmpty());
        assertThrows(FailedLoginException.class,
                () -> context(OS390LoginModule.class, new Subject(), handler("alice", "x"), "false").login());
    }

    @Test
    void withoutHandlerTheThreadIdentityIsTaken() throws Exception {
        Subject subject = new Subject();
        // With no handler the module asks for nothing and takes the user name of the current
        // platform thread.
        context(JAASLoginModule.class, subject, null, "false").login();
        assertEquals(Set.of(new UsernamePrincipal(PlatformThread.getUserName())), subject.getPrincipals());
    }

    @Test
    void abortUndoesACommittedLoginAndIgnoresAFailedOne() throws Exception {
        Subject subject = new Subject();
        // The module is driven directly so each phase's boolean result can be checked, which
        // LoginContext does not expose.
        JAASLoginModule module = new JAASLoginModule();
        module.initialize(subject, handler("alice", "secret"), Map.of(), Map.of());
        assertTrue(module.login());
        assertTrue(module.commit());
        // Abort after a commit returns true and takes the committed principal back out.
        assertTrue(module.abort());
        assertTrue(subject.getPrincipals().isEmpty());

        // Re-initializing the same instance starts a fresh attempt; after a failed login, commit
        // and abort both return false.
        module.initialize(subject, handler("alice", "wrong"), Map.of(), Map.of());
        assertThrows(FailedLoginException.class, module::login);
        assertFalse(module.commit());
        assertFalse(module.abort());
    }

    @Test
    void handlerWithoutTheCallbacksFails() throws Exception {
        CallbackHandler refusing = callbacks -> {
            // The module turns this into a LoginException with a fixed message instead of passing
            // the callback error on.
            throw new UnsupportedCallbackException(callbacks[0]);
        };
        LoginException e = assertThrows(LoginException.class,
                () -> context(JAASLoginModule.class, new Subject(), refusing, "false").login());
        assertEquals("Callback Not Available.", e.getMessage());
    }

    @Test
    void debugOptionPrintsTheSteps() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Autoflush makes each println reach the buffer at once; the finally block restores the
        // real System.out even if an assertion fails.
        System.setOut(new PrintStream(buf, true));
        try {
            context(JAASLoginModule.class, new Subject(), handler("alice", "secret"), "true").login();
            assertThrows(FailedLoginException.class,
                    () -> context(JAASLoginModule.class, new Subject(), handler("alice", "no"), "true").login());
        } finally {
            System.setOut(out);
        }
        String text = buf.toString();
        assertTrue(text.contains("userID = alice"), text);
        // Only a failed password check prints these lines, so they prove the second login ran with
        // debug on.
        assertTrue(text.contains("errno = 13"), text);
        assertTrue(text.contains("aborted authentication attempt"), text);
    }
}
