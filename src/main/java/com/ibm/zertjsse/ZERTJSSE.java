/*
 * Registers SSLContext implementations with the Java security framework, but only when a zERT Java
 * API class can be loaded. A static initializer probes for that class and reads three boolean
 * system properties into shared static flags before any instance exists. The constructor then uses
 * register, disableSSLv3 and convertSSLv3 to choose which protocol names it maps to implementation
 * class names. getUseFIPSProvider exposes the third flag to the rest of the package.
 */
package com.ibm.zertjsse;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.Provider;

public final class ZERTJSSE extends Provider {
    static final long serialVersionUID = -7704267969561265640L;

    private static String info = "ZERTJSSE Provider";
    private static Debug debug = Debug.getInstance("zertjsse");
    private static String className = "com.ibm.zertjsse.ZERTJSSE";
    /**
     * Starts true and is cleared only when the probe class cannot be loaded; in that case the
     * three flags below keep their default of false.
     */
    static boolean register = true;
    static boolean disableSSLv3;
    static boolean convertSSLv3;
    static boolean useFIPSProvider;

    private static final String PROVIDER_VERSION;

    static {
        // Runs after debug and className are assigned, because those fields are declared above
        // this block and static initializers run in textual order.
        initProperties();
        // The running Java specification version becomes the provider's version string.
        PROVIDER_VERSION = System.getProperty("java.specification.version");
    }

    private static void initProperties() {
        String methodName = "initProperties";
        if (debug != null)
            Debug.traceEntry(debug, className, methodName);

        try {
            // The class is loaded only to test whether it is available, and the Class object is
            // discarded.
            Class.forName("com.ibm.zos.net.SiocSSecattr");
        }
        catch (Exception | Error e) {
            register = false;
            if (debug != null) {
                Debug.traceText(debug, className, methodName, "Unable to load the zERT Java API, setting register to false");
                Debug.traceException(debug, className, methodName, e);
                Debug.traceExit(debug, className, methodName);
            }
            // Returning early leaves disableSSLv3, convertSSLv3 and useFIPSProvider false, so
            // getUseFIPSProvider then reports false.
            return;
        }

        if (debug != null)
            Debug.traceText(debug, className, methodName, "Able to load the zERT Java API, setting register to true");

        // The cast unboxes the privileged result and the double negation leaves it unchanged; this
        // flag defaults to true when the property is unset, while the next two default to false.
        disableSSLv3 = !!(Boolean) AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                return ZERTJSSE.getBooleanProperty("com.ibm.jsse2.disableSSLv3", true);
            }
        });

        if (debug != null)
            Debug.traceText(debug, className, methodName, "disableSSLv3 set to " + disableSSLv3);

        convertSSLv3 = !!(Boolean) AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                return ZERTJSSE.getBooleanProperty("com.ibm.jsse2.convertSSLv3", false);
            }
        });

        if (debug != null)
            Debug.traceText(debug, className, methodName, "convertSSLv3 set to " + convertSSLv3);

        useFIPSProvider = !!(Boolean) AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                return ZERTJSSE.getBooleanProperty("com.ibm.jsse2.usefipsprovider", false);
            }
        });

        if (debug != null) {
            Debug.traceText(debug, className, methodName, "useFIPSProvider set to " + useFIPSProvider);
            Debug.traceExit(debug, className, methodName);
        }
    }

    public ZERTJSSE() {
        super("ZERTJSSE", PROVIDER_VERSION, info);

        if (debug != null)
            Debug.traceEntry(debug, className, "ZERTJSSE");

        // Reads the flag fixed when the class was loaded; when it is false, the provider is built
        // with no SSLContext entries at all.
        if (register) {
            if (debug != null)
                Debug.traceText(debug, className, "ZERTJSSE", "register is true, registering for protocols");

            // Changing the provider's entries runs inside doPrivileged, so it uses this code's own
            // permissions rather than the caller's.
            AccessController.doPrivileged(new PrivilegedAction() {
                public Object run() {
                    put("SSLContext.SSL", "com.ibm.zertjsse.ZERTSSLContextImplSSL");

                    // SSLv3 is mapped when conversion is on or SSLv3 is not disabled. With the
                    // defaults (disable true, convert false) both tests fail and SSLv3 is skipped,
                    // while setting convertSSLv3 to true maps it even though disableSSLv3 stays
                    // true.
                    if ((convertSSLv3) || (!disableSSLv3)) {
                        if (debug != null)
                            Debug.traceText(debug, className, "ZERTJSSE", "Registering for SSLv3");
                        put("SSLContext.SSLv3", "com.ibm.zertjsse.ZERTSSLContextImplSSLv3");
                    } else {
                        if (debug != null)
                            Debug.traceText(debug, className, "ZERTJSSE", "Not registering for SSLv3");
                    }

                    put("SSLContext.TLS", "com.ibm.zertjsse.ZERTSSLContextImplTLS");
                    put("SSLContext.TLSv1", "com.ibm.zertjsse.ZERTSSLContextImplTLSv10");
                    put("SSLContext.TLSv1.1", "com.ibm.zertjsse.ZERTSSLContextImplTLSv11");
                    put("SSLContext.TLSv1.2", "com.ibm.zertjsse.ZERTSSLContextImplTLSv12");
                    put("SSLContext.TLSv1.3", "com.ibm.zertjsse.ZERTSSLContextImplTLSv13");
                    put("SSLContext.SSL_TLS", "com.ibm.zertjsse.ZERTSSLContextImplSSL_TLS");
                    put("SSLContext.SSL_TLSv2", "com.ibm.zertjsse.ZERTSSLContextImplSSL_TLSv2");
                    put("SSLContext.Default", "com.ibm.zertjsse.ZERTDefaultSSLContextImpl");
                    return null;
                }
            });
        } else {
            if (debug != null)
                Debug.traceText(debug, className, "ZERTJSSE", "register is false, not registering for protocols");
        }

        if (debug != null)
            Debug.traceExit(debug, className, "ZERTJSSE");
    }

    protected static boolean getUseFIPSProvider() {
        String methodName = "getUseFIPSProvider";
        if (debug != null) {
            Debug.traceEntry(debug, className, methodName);
            Debug.traceExit(debug, className, methodName, useFIPSProvider);
        }
        return useFIPSProvider;
    }

    /**
     * Returns defaultValue when the property is unset and accepts true or false in any letter
     * case; any other text throws. For example, "TRUE" yields true, while " true" with a leading
     * space throws.
     */
    private static boolean getBooleanProperty(String propName, boolean defaultValue) {
        String methodName = "getBooleanProperty";
        if (debug != null)
            Debug.traceEntry(debug, className, methodName, propName, defaultValue);
        final String theProp = propName;
        String propValue = (String) AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                return System.getProperty(theProp);
            }
        });
        if (propValue == null) {
            boolean result = defaultValue;
            if (debug != null)
                Debug.traceExit(debug, className, methodName, result);
            return result;
        }
        if (propValue.equalsIgnoreCase("false")) {
            boolean result = false;
            if (debug != null)
                Debug.traceExit(debug, className, methodName, result);
            return result;
        }
        if (propValue.equalsIgnoreCase("true")) {
            boolean result = true;
            if (debug != null)
                Debug.traceExit(debug, className, methodName, result);
            return result;
        }
        // Because this is reached from the static initializer, an invalid value makes
        // initialization of the class fail with ExceptionInInitializerError.
        RuntimeException e = new RuntimeException("Value of " + propName + " must either be 'true' or 'false'");
        if (debug != null) {
            Debug.traceException(debug, className, methodName, e);
            Debug.traceExit(debug, className, methodName);
        }
        throw e;
    }
}
