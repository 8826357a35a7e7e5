/*
 * Holds XML hexBinary data as a byte array, optionally with the text it came from. parse decodes
 * hex text through Xerces' HexBin and keeps that text, so toString returns the input as given.
 * Items built from bytes alone encode their text on the first toString call and cache it. Equality
 * requires primitive id 19 and compares length, then each byte. toBase64Binary passes the same
 * bytes to a new XBase64Binary.
 */
package com.ibm.xtq.xml.datamodel;

import com.ibm.xtq.xml.types.ItemType;
import com.ibm.xtq.xml.types.Type;
import com.ibm.xtq.xml.types.TypeError;
import com.ibm.xtq.xml.xdm.res.XMLMessages;

import java.math.BigInteger;

import org.apache.xerces.impl.dv.util.HexBin;

/**
 * The class to represent an item of hexBinary.
 */
public class XHexBinary extends XItemBase  {
    private byte[] m_bytes;
    /**
     * Cached text: set by parse, or filled on the first toString call.
     */
    private String m_str = null;

    public XHexBinary(byte[] bytes) {
        this(bytes, Type.HEXBINARY);
    }

    public XHexBinary(byte[]bytes, String str) {
        this(bytes, Type.HEXBINARY);
        m_str = str;
    }

    public XHexBinary(byte[] bytes, ItemType type) {
        m_bytes = bytes;
        m_type = type;
    }

    public int getPrimitiveId() {
        return 19;
    }

    public static XHexBinary parse(String s) {
        byte[] x = null;
        x = HexBin.decode(s);
        // A null result from HexBin.decode marks text that is not valid hex and becomes a
        // DynamicError naming the input.
        if (x != null) {
            return new XHexBinary(x, s);
        }
        else {
            throw new DynamicError(XMLMessages.createXMLMessage("ER_CAN_NOT_CAST_HEXBINARY", new Object[]{s}));
        }
    }

    @Override
    public XBase64Binary toBase64Binary( ) {
        return new XBase64Binary(m_bytes);
    }

    @Override
    public XHexBinary toHexBinary( ) {
        return this;
    }

    @Override
    public String toString( ) {
        if (m_str == null) {
            // Later calls return this cached string without encoding again.
            m_str = HexBin.encode(m_bytes);
        }
        return m_str;
    }

    @Override
    public XUntypedAtomic toUntypedAtomic( ) {
        return new XUntypedAtomic(this.toString( ));
    }

    @Override
    public int getLength( ) {
        return m_bytes.length;
    }

    public byte[] getBytes( ) {
        // Returns the held array itself, not a copy.
        return m_bytes;
    }

    @Override
    public boolean equals(XItem x) throws TypeError {
        switch (x.getPrimitiveId( )) {
            case 19:
                return this.equals(x.toHexBinary( ));
            default:
                throw new TypeError( );
        }
    }

    public boolean equals(XHexBinary x) {
        int length = this.getLength( );
        // Different lengths end the check at once; equal lengths go on to a byte-by-byte loop, so
        // an empty array equals only another empty one.
        if (length != x.getLength( )) {
            return false;
        }

        for (int i = 0; i < length; i++) {
            if (m_bytes[i] != x.getBytes( )[i]) {
                return false;
            }
        }
        return true;
    }

    public final boolean notEquals(XHexBinary x) throws TypeError {
        return !equals(x);
    }
}
