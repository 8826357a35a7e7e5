/*
 * Walks the context and then the nodes after it in document order while each stays under the
 * context; for an attribute context, next returns null at once, so only the attribute itself is
 * yielded.
 */
package com.ibm.xtq.xml.xdm.dom;

import org.w3c.dom.Node;

/**
 * The descendant-or-self axis in document order.
 */
final class XDMNodeAdapterCursorDescendantOrSelf extends XDMNodeAdapterCursor {
  XDMNodeAdapterCursorDescendantOrSelf(XDMDocumentState dstate, Node context) {
    super(dstate, context);
  }

  public int getAxis() {
    return 5;
  }

  Node first() {
    return m_context;
  }

  Node next(Node node) {
    if (node.getNodeType() == Node.ATTRIBUTE_NODE) return null;
    Node n = getNextNode(node);
    return n != null && isAncestor(n, m_context) ? n : null;
  }
}
