package com.ibm.xtq.xml.xdm.dtm;

import com.ibm.xtq.xml.xdm.XDMCursor;
import com.ibm.xtq.xml.xdm.XDMNode;

/**
 * Namespace helpers for DTM nodes.
 */
public final class XDMCursorDTM {
	private XDMCursorDTM() {
	}

	/**
	 * The namespace URI that prefix ("" for the default namespace) is bound to at node, or null.
	 * The in-scope namespace nodes of the element (of the parent for other nodes) are searched.
	 */
	public static String lookupNamespaceURI(XDMNode node, String prefix) {
		if (prefix.equals("xml")) return "http://www.w3.org/XML/1998/namespace";
		XDMNode element = node.getNodeType() == 1 ? node : node.getAxisCursor(10);
		if (element.isEmpty()) return null;
		XDMCursor ns = element.getAxisCursor(9);
		if (!ns.isEmpty()) {
			do {
				if (prefix.equals(ns.getLocalName())) return ns.getStringValueX();
			} while (ns.nextNode());
		}
		return null;
	}
}
