/*
 * Walks the context's subtree in document order, starting at its first child.
 */
package com.ibm.xtq.xml.xdm.dom;

import org.w3c.dom.Node;

/**
 * The descendant axis in document order.
 */
final class XDMNodeAdapterCursorDescendant extends XDMNodeAdapterCursor {
  XDMNodeAdapterCursorDescendant(XDMDocumentState dstate, Node context) {
    super(dstate, context);
  }

  public int getAxis() {
    return 4;
  }

  Node first() {
    return hasChildNodes(m_context) ? getFirstChild(m_context) : null;
  }

  Node next(Node node) {
    Node n = getNextNode(node);
    // The result of getNextNode is kept only when isAncestor ties it to m_context; otherwise null
    // ends the walk.
    return n != null && isAncestor(n, m_context) ? n : null;
  }
}
