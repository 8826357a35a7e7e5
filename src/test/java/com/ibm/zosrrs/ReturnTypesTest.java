/*
 * Checks that each of five result types prints its class name, then "Label = value" pairs joined
 * by commas and ending in "; ".
 */
package com.ibm.zosrrs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ReturnTypesTest {
    @Test
    void eachResultPrintsItsFieldsInHex() {
        // Bytes with the high bit set or zero check that each byte prints as two hex digits:
        // "c1000f", not "c10f".
        byte[] token = {(byte) 0xc1, 0x00, 0x0f};
        byte[] urid = {0x01, (byte) 0xff};
        byte[] diag = {0x0c, 0x07};
        assertEquals("BeginReturnType: Return Code = 8, UR token = c1000f, URID = 01ff, Diag Area = 0c07; ",
                new BeginReturnType(8, token, urid, diag).toString());
        // -1 prints as ffffffff, its unsigned 32-bit hex form, and a null array prints as "null".
        assertEquals("EndReturnType: Return Code = ffffffff, Diag Area = null; ",
                new EndReturnType(-1, null).toString());
        // The return code 16 prints in hex as "10".
        assertEquals("EnvironmentReturnType: Return Code = 10, Diag Area = 0c07; ",
                new EnvironmentReturnType(16, diag).toString());
        assertEquals("RetrieveSideInformationFastReturnType: Return Code = 0, Environment Info = ff; ",
                new RetrieveSideInformationFastReturnType(0, 255).toString());
        // The UR state 16 prints as "16", in decimal, unlike the hex return code beside it.
        assertEquals("RetrieveURDataReturnType: Return Code = 4, URID = 01ff, UR state = 16; ",
                new RetrieveURDataReturnType(4, urid, 16).toString());
    }
}
