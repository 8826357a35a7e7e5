/*
 * Decides once, when the class loads, whether extension calls are disabled. With a security
 * manager installed they are disabled unless the override property equals "true"; without one they
 * stay enabled.
 */
package com.ibm.xylem.utils;

import java.security.AccessController;
import java.security.PrivilegedAction;

public class SecurityUtil {
    public static final String OVERRIDE_SECURE_PROCESSING_PROP = "com.ibm.xtq.processor.overrideSecureProcessing";
    private static boolean disableExtensionCalls = false;
    
    static {
        SecurityManager sm = System.getSecurityManager();
        if (sm != null) {
            boolean overrideSecureProcessing = false;
            try {
                // The property is read inside a privileged block so a security manager's checks
                // don't block the read.
                String value = AccessController.doPrivileged(new PrivilegedAction<String>() {
                    @Override
                    public String run() {
                        return System.getProperty(OVERRIDE_SECURE_PROCESSING_PROP);
                    }
                    
                });
                overrideSecureProcessing = "true".equals(value);
            }
            catch (Throwable t) {
                // no action - we ignore exception
            }
            // If reading fails or the value isn't exactly "true" (case-sensitive), calls are
            // disabled.
            disableExtensionCalls = !overrideSecureProcessing;
        }
        else {
            disableExtensionCalls = false;
        }
    }
    
    /**
     * Returns the flag fixed at class load; it doesn't change afterwards.
     */
    public final static boolean disableExtensionCalls() {
        return disableExtensionCalls;
    }
}
