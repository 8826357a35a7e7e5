/*
 * Builds DTM nodes from SAX content and lexical events via addNode, using a stack of open node ids
 * so each node lands under the innermost open element or the document node. Character data is
 * buffered and becomes one text node at the next structural event. startDocument must come first,
 * since it pushes the root that later nodes hang under.
 */
package com.ibm.xtq.xml.dtm.ref;

import com.ibm.xtq.xml.dtm.DTMManager;
import com.ibm.xtq.xml.dtm.DTMWSFilter;
import com.ibm.xtq.xml.xdm.XDMCursor;
import com.ibm.xtq.xml.xdm.XDMSequence;

import java.util.ArrayList;

import javax.xml.transform.Source;

import org.apache.xml.utils.IntStack;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.ext.LexicalHandler;

/**
 * The DTM that a parsed document becomes: it is built from the SAX events it receives as content
 * and lexical handler, and navigated through DTMDefaultBaseXDMCursors. Whitespace-only text that
 * the filter strips is dropped; adjacent character events make one text node.
 */
public class SAX2DTM extends DTMDefaultBaseXDMCursors implements ContentHandler, LexicalHandler {
	/**
	 * Ids of open nodes, with the document at the bottom; a node is pushed when it starts and
	 * popped when it ends.
	 */
	private final IntStack m_parents = new IntStack();
	/**
	 * Characters since the last structural event; CDATA boundaries add no break, so CDATA joins
	 * its neighbouring text.
	 */
	private final StringBuilder m_text = new StringBuilder();
	/**
	 * Mappings reported since the last startElement; they become namespace nodes on that element,
	 * then the list is cleared.
	 */
	private final ArrayList<String[]> m_prefixMappings = new ArrayList<String[]>();
	/**
	 * Set between startDTD and endDTD so that comments inside the DTD make no nodes.
	 */
	private boolean m_insideDTD;

	public SAX2DTM(DTMManager mgr, Source source, int dtmIdentity, DTMWSFilter whiteSpaceFilter) {
		super(mgr, source, dtmIdentity, whiteSpaceFilter, false);
	}

	/** A cursor on the node with this id. */
	public XDMCursor getCursor(int nodeID) {
		return new SingletonCursor(nodeID);
	}

	protected XDMSequence _typedValue(int id) {
		// A singleton cursor is atomized from the start, so its item is the node's untyped value.
		return new SingletonCursor(id);
	}

	public ContentHandler getContentHandler() {
		return this;
	}

	public LexicalHandler getLexicalHandler() {
		return this;
	}

	private int parent() {
		// Gives -1 before startDocument and after endDocument, meaning there is no parent.
		return m_parents.empty() ? -1 : m_parents.peek();
	}

	private void flushText() {
		if (m_text.length() == 0) return;
		String text = m_text.toString();
		m_text.setLength(0);
		// Only whitespace-only text directly inside an element is put to the filter; text directly
		// in the document node is always kept.
		if (text.trim().isEmpty() && m_wsfilter != null && _type2(parent()) == 1) {
			short strip = DTMWSFilter.INHERIT;
			// Climbs enclosing elements while the answer is INHERIT: for <a><b> </b></a> with b
			// INHERIT and a STRIP, the space is dropped; reaching the document while still INHERIT
			// keeps it.
			for (int e = parent(); strip == DTMWSFilter.INHERIT && _type2(e) == 1; e = _parent2(e))
				strip = m_wsfilter.getShouldStripSpace(makeNodeHandle(e), this);
			if (strip == DTMWSFilter.STRIP) return;
		}
		addNode(3, null, "", null, text, parent());
	}

	private static String prefixOf(String qName) {
		// "x:a" gives "x", and "a" gives null.
		int colon = qName.indexOf(':');
		return colon < 0 ? null : qName.substring(0, colon);
	}

	public void startDocument() {
		m_parents.push(addNode(9, null, "", null, null, -1));
	}

	public void endDocument() {
		flushText();
		m_parents.pop();
	}

	public void startPrefixMapping(String prefix, String uri) {
		m_prefixMappings.add(new String[] { prefix, uri });
	}

	public void endPrefixMapping(String prefix) {
	}

	public void startElement(String uri, String localName, String qName, Attributes atts) {
		flushText();
		int element = addNode(1, uri, localName, prefixOf(qName), null, parent());
		for (String[] mapping : m_prefixMappings)
			addNode(13, null, mapping[0], null, mapping[1], element);
		m_prefixMappings.clear();
		for (int i = 0; i < atts.getLength(); i++) {
			String name = atts.getQName(i);
			// Namespace declarations arrive through startPrefixMapping, so their attribute forms
			// are skipped to avoid duplicate nodes.
			if (name.equals("xmlns") || name.startsWith("xmlns:")) continue;
			addNode(2, atts.getURI(i), atts.getLocalName(i), prefixOf(name), atts.getValue(i), element);
		}
		m_parents.push(element);
	}

	public void endElement(String uri, String localName, String qName) {
		flushText();
		m_parents.pop();
	}

	public void characters(char[] ch, int start, int length) {
		m_text.append(ch, start, length);
	}

	public void ignorableWhitespace(char[] ch, int start, int length) {
		characters(ch, start, length);
	}

	public void processingInstruction(String target, String data) {
		flushText();
		addNode(7, null, target, null, data, parent());
	}

	public void comment(char[] ch, int start, int length) {
		if (m_insideDTD) return;
		flushText();
		addNode(8, null, "", null, new String(ch, start, length), parent());
	}

	public void setDocumentLocator(Locator locator) {
	}

	public void skippedEntity(String name) {
	}

	public void startDTD(String name, String publicId, String systemId) {
		m_insideDTD = true;
	}

	public void endDTD() {
		m_insideDTD = false;
	}

	public void startEntity(String name) {
	}

	public void endEntity(String name) {
	}

	public void startCDATA() {
	}

	public void endCDATA() {
	}
}
