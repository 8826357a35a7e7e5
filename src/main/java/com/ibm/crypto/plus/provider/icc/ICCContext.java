package com.ibm.crypto.plus.provider.icc;

/**
 * A context of the native crypto library: created by {@link NativeInterface#initializeICC},
 * then checked against the library's install path and version.
 */
public final class ICCContext {

    // value ids of NativeInterface.CTX_getValue
    private static final int VALUE_INSTALL_PATH = 1;
    private static final int VALUE_VERSION = 2;

    private final boolean fips;
    private final long id;

    public ICCContext(boolean isFIPS) throws ICCException {
        fips = isFIPS;
        id = NativeInterface.initializeICC(isFIPS);
        NativeInterface.checkInstallPath(this);
        NativeInterface.checkVersion(this);
    }

    long getId() {
        return id;
    }

    public boolean isFIPS() {
        return fips;
    }

    public String getICCInstallPath() throws ICCException {
        return NativeInterface.CTX_getValue(id, VALUE_INSTALL_PATH);
    }

    public String getICCVersion() throws ICCException {
        return NativeInterface.CTX_getValue(id, VALUE_VERSION);
    }
}
