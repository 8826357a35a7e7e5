/*
 * Wraps a javax.xml.namespace.QName as an atomic item with an item type, which is Type.QNAME when
 * no type is passed. The accessors read straight through to the wrapped QName. Equality compares
 * namespace URI and local part but never the prefix. Casting to string or untypedAtomic throws
 * CastError instead of producing text.
 */
package com.ibm.xtq.xml.datamodel;

import com.ibm.xtq.xml.types.ItemType;
import com.ibm.xtq.xml.types.Type;
import com.ibm.xtq.xml.types.TypeError;

import javax.xml.namespace.QName;

public class XQName extends XItemBase {
	/**
	 * Assigned only in the constructors and never replaced, so the accessors, hashCode and equals
	 * all see the same name.
	 */
	private QName m_qname;

	public XQName(String namespaceURI, String localpart) {
		this(namespaceURI, localpart, Type.QNAME);
	}
	
	public XQName(String namespaceURI, String localpart, ItemType type) {
		m_qname = new QName(namespaceURI, localpart);
		m_type = type;
	}

	public XQName(String namespaceURI, String localpart, String prefix) {
		this(namespaceURI, localpart, prefix, Type.QNAME);
	}
	
	public XQName(String namespaceURI, String localpart, String prefix, ItemType type) {
		m_qname = new QName(namespaceURI, localpart, prefix);
		m_type = type;
	}
	
	public XQName(String localPart) {
		this(localPart, Type.QNAME);
	}
	
	public XQName(String localPart, ItemType type) {
		m_qname = new QName(localPart);
		m_type = type;
	}
	
	public int getPrimitiveId() {
		return 21;
	}
	
	public QName getQName() {
		return m_qname;
	}
		
	public String getNamespaceURI() {
		return m_qname.getNamespaceURI();
	}
	
	public String getLocalPart() {
		return m_qname.getLocalPart();
	}
	
	public String getPrefix() {
		return m_qname.getPrefix();
	}

	@Override
	public int hashCode() {
		return m_qname.hashCode();
	}

	/**
	 * QName.toString gives the {namespaceURI}localPart form, or just the local part when the
	 * namespace is empty; the prefix is left out.
	 */
	public String toRawString() {
		return m_qname.toString();
	}

	@Override
	public XQName toQName() {
		return this;
	}
	
	@Override
	public String toString() {
		throw new CastError();
	}

	@Override
	public XUntypedAtomic toUntypedAtomic() {
		throw new CastError();
	}

	@Override
	public boolean equals(XItem other) throws TypeError {
		// Only an item reporting the same primitive id as this class (21) is compared; any other
		// item throws TypeError rather than returning false.
		switch(other.getPrimitiveId()){
		case 21:{
			return this.equals(other.toQName());
		}
		default:
			throw new TypeError();
		}	
	}
	
	/**
	 * Example: {urn:a}x with prefix p equals {urn:a}x with prefix q, because the prefix is never
	 * read; two names with empty namespaces match once their local parts match.
	 */
	public boolean equals(XQName other) {
		// for QName, it's considered the same if the uri and local part are equal.
		String str = m_qname.getLocalPart();
		String otherStr = other.getLocalPart();
		if(! str.equals(otherStr)) return false;
		str = m_qname.getNamespaceURI();
		otherStr = other.getNamespaceURI();
		if (str == null && otherStr == null)
			return true;
		if (str.length() == 0 && otherStr.length() == 0)
			return true;
		
		if (! str.equals(otherStr)) return false;
		
		return true;
	}
	
	public final boolean notEquals(XQName other) throws TypeError {
		return !equals(other);
	}

}
