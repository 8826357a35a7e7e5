package com.ibm.xtq.xml.xdm.dom;

import org.w3c.dom.Node;

/**
 * The following axis: the nodes after the context in document order that are not its descendants.
 */
final class XDMNodeAdapterCursorFollowing extends XDMNodeAdapterCursor {
  XDMNodeAdapterCursorFollowing(XDMDocumentState dstate, Node context) {
    super(dstate, context);
  }

  public int getAxis() {
    return 6;
  }

  Node first() {
    if (m_context.getNodeType() == Node.ATTRIBUTE_NODE) return getNextNode(getParent(m_context));
    for (Node n = m_context; n != null && !isRootNode(n); n = getParent(n)) {
      Node sibling = getNextSibling(n);
      if (sibling != null) return sibling;
    }
    return null;
  }

  Node next(Node node) {
    return getNextNode(node);
  }
}
