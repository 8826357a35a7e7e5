package com.ibm.xtq.xml.xdm;

/**
 * Receives the nodes of a tree walk.
 */
public interface XDMNodeVisitor {
	void visit(XDMNode node);
}
