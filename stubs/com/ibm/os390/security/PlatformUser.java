// Stand-in (stubs/) for a platform service that is not on this machine; the class comment says what it does.
package com.ibm.os390.security;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * Stand-in for the OS/390 platform's user registry check. Instead of the platform's security
 * server it reads the user file named by the system property
 * <code>com.ibm.os390.security.users</code>: one line a user, <code>userid:salt:hash</code>, where
 * hash is the lowercase hex SHA-256 of salt followed by the password (UTF-8); lines starting with
 * '#' are comments. Failures report errno EIO (5) when the file can't be read, ESRCH (3) for an
 * unknown user and EACCES (13) for a wrong password; errno2 is 0.
 */
public final class PlatformUser {
    public static final String USERS_PROPERTY = "com.ibm.os390.security.users";

    private PlatformUser() {
    }

    /** Returns null when the password is right for the user, else the failure. */
    public static PlatformReturned authenticate(String user, String password) {
        String file = System.getProperty(USERS_PROPERTY);
        if (file == null) {
            return failed(5, "no user file: property " + USERS_PROPERTY + " is not set");
        }
        try {
            for (String line : Files.readAllLines(Path.of(file), StandardCharsets.UTF_8)) {
                String[] f = line.split(":", 3);
                if (line.startsWith("#") || f.length < 3 || !f[0].equals(user)) {
                    continue;
                }
                byte[] hash = MessageDigest.getInstance("SHA-256")
                        .digest((f[1] + password).getBytes(StandardCharsets.UTF_8));
                if (MessageDigest.isEqual(hash, HexFormat.of().parseHex(f[2].trim()))) {
                    return null;
                }
                return failed(13, "password not valid for user " + user);
            }
            return failed(3, "user " + user + " is not defined");
        } catch (IOException | NoSuchAlgorithmException | IllegalArgumentException e) {
            return failed(5, "user file " + file + ": " + e);
        }
    }

    private static PlatformReturned failed(int errno, String msg) {
        PlatformReturned r = new PlatformReturned();
        r.success = false;
        r.errno = errno;
        r.errno2 = 0;
        r.errnoMsg = msg;
        return r;
    }
}
