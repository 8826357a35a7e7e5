/*
 * Holds an xs:anyURI value as its text. parse collapses whitespace and runs the text through the
 * Xerces anyURI validator before building the item. The URI object is built only when
 * getCurrentItemAsURI asks for it, and compareTo orders items by plain string comparison.
 */
package com.ibm.xtq.xml.datamodel;

import com.ibm.xtq.xml.types.Type;
import com.ibm.xtq.xml.types.TypeError;

import org.apache.xerces.impl.dv.InvalidDatatypeValueException;
import org.apache.xerces.impl.dv.xs.AnyURIDV;
import org.apache.xml.utils.URI;

/**
 * An xs:anyURI item (primitive id 20); it keeps the text, whitespace collapsed.
 */
public class XAnyURI extends XItemBase {
	private final String m_value;

	public XAnyURI(String value) {
		m_value = value;
		m_type = Type.ANYURI;
	}

	public int getPrimitiveId() {
		return 20;
	}

	/** A relative reference is allowed; text with a character URIs never hold is a DynamicError. */
	public static XAnyURI parse(String s) {
		// Trims the ends and turns each inner whitespace run into one space, so "  a \n  b " is
		// stored as "a b".
		String v = s.trim().replaceAll("\\s+", " ");
		try {
			// Only the exception matters here; the validator's returned value is not used.
			new AnyURIDV().getActualValue(v, null);
		} catch (InvalidDatatypeValueException e) {
			throw new DynamicError(e.toString());
		}
		return new XAnyURI(v);
	}

	public URI getCurrentItemAsURI() {
		try {
			return new URI(m_value);
		} catch (URI.MalformedURIException e) {
			throw new TypeError(e.getMessage());
		}
	}

	public String getCurrentItemAsString() throws TypeError {
		return m_value;
	}

	public XAnyURI toAnyURI() {
		return this;
	}

	public String toString() {
		return m_value;
	}

	public int compareTo(XItem other) throws TypeError {
		switch (other.getPrimitiveId()) {
		case 20:
		case 1:
			// Against an anyURI or an item of primitive id 1, ordering is Java string order of the
			// texts, so it is case-sensitive and goes by UTF-16 code unit.
			return FormatCompareOut(m_value.compareTo(other.toString()));
		default:
			return super.compareTo(other);
		}
	}
}
