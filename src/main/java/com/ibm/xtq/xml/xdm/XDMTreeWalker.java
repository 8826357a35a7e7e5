package com.ibm.xtq.xml.xdm;

/**
 * Walks the subtree of a root node in document order.
 */
public interface XDMTreeWalker {
	XDMTreeWalker setRootNode(XDMCursor root);
	void walk(XDMNodeVisitor visitor);
}
