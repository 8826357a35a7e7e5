// Stand-in (stubs/) for a platform service that is not on this machine; the class comment says what it does.
package com.ibm.jzos;

import java.util.HexFormat;

/**
 * Stand-in for the z/OS Java toolkit's byte utilities: only the hex conversion that the
 * com.ibm.zosrrs result types call (two lowercase digits a byte, no separators).
 */
public final class ByteUtil {
    private ByteUtil() {
    }

    public static String toHexString(byte[] bytes) {
        return HexFormat.of().formatHex(bytes);
    }
}
