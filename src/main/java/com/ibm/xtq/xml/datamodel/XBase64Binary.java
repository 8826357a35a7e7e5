/*
 * Holds the decoded bytes of an xs:base64Binary value. parse strips whitespace and decodes with
 * the JDK Base64 decoder, and toString encodes the bytes again. toHexBinary hands the same byte
 * array to a hex item.
 */
package com.ibm.xtq.xml.datamodel;

import com.ibm.xtq.xml.types.Type;
import com.ibm.xtq.xml.types.TypeError;

import java.util.Arrays;
import java.util.Base64;

/**
 * An xs:base64Binary item (primitive id 18).
 */
public class XBase64Binary extends XItemBase {
	private final byte[] m_bytes;

	public XBase64Binary(byte[] bytes) {
		m_bytes = bytes;
		m_type = Type.BASE64BINARY;
	}

	public int getPrimitiveId() {
		return 18;
	}

	/** Whitespace is ignored; text that is not base64 is a DynamicError. */
	public static XBase64Binary parse(String s) {
		try {
			// Whitespace, such as the line breaks of wrapped base64 text, is removed before
			// decoding, because the basic decoder rejects it.
			return new XBase64Binary(Base64.getDecoder().decode(s.replaceAll("\\s", "")));
		} catch (IllegalArgumentException e) {
			throw new DynamicError(e.toString());
		}
	}

	public byte[] getCurrentItemAsBase64Binary() {
		return m_bytes;
	}

	public XBase64Binary toBase64Binary() {
		return this;
	}

	public XHexBinary toHexBinary() {
		return new XHexBinary(m_bytes);
	}

	public String toString() {
		return Base64.getEncoder().encodeToString(m_bytes);
	}

	public boolean equals(XItem other) throws TypeError {
		// Against any other primitive type this throws instead of returning false; equal means the
		// same bytes in the same order.
		if (other.getPrimitiveId() != 18) throw new TypeError();
		return Arrays.equals(m_bytes, other.toBase64Binary().m_bytes);
	}
}
