// Stand-in (stubs/) for a platform service that is not on this machine; the class comment says what it does.
package com.ibm.os390.security;

/**
 * Stand-in for the OS/390 platform's failure report of a security call: the login modules print
 * these public fields when PlatformUser.authenticate fails.
 */
public class PlatformReturned {
    public boolean success;
    public int errno;
    public int errno2;
    public String errnoMsg;
}
