// Stand-in (stubs/) for a platform service that is not on this machine; the class comment says what it does.
package com.ibm.os390.security;

import com.sun.security.auth.module.UnixSystem;

/**
 * Stand-in for the OS/390 platform's thread identity service: the user of the current thread is
 * the OS user this process runs as (the "user.name" property where there is no Unix user).
 */
public final class PlatformThread {
    private PlatformThread() {
    }

    public static String getUserName() {
        try {
            return new UnixSystem().getUsername();
        } catch (UnsatisfiedLinkError | RuntimeException e) {
            return System.getProperty("user.name");
        }
    }
}
