package com.ibm.xtq.xml.xdm;

import org.w3c.dom.Node;

/**
 * A sequence of nodes that is itself the node it stands on. A non-empty cursor stands on its first
 * node (position 1); nextNode moves on and answers false at the end.
 */
public interface XDMCursor extends XDMNode, XDMSequence {
	int getAxis();
	boolean nextNode();
	boolean isDocOrdered();
	boolean isUniqueNodes();
	boolean setDocOrdered();
	boolean setDocOrderedUnique();
	void setShouldCacheNodes();

	/** The same step from the node that context stands on. */
	XDMCursor newContext(XDMCursor context);
	XDMCursor newContext(XDMCursor context, Object param, boolean copy);

	XDMCursor cloneWithReset() throws CloneNotSupportedException;
	XDMCursor cloneXDMCursor();

	XDMCursor getAttributeNode(String namespace, String localName);
	XDMCursor getDocumentRoot();
	XDMCursor getElementById(String id);
	XDMCursor getXDMCursorFromNode(Node node);
	boolean isNilled();
	XDMManager getXDMManager();
}
