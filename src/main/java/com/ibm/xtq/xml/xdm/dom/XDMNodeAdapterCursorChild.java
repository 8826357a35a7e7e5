package com.ibm.xtq.xml.xdm.dom;

import org.w3c.dom.Node;

/**
 * The child axis; adjacent text and CDATA nodes count as one text node.
 */
final class XDMNodeAdapterCursorChild extends XDMNodeAdapterCursor {
  XDMNodeAdapterCursorChild(XDMDocumentState dstate, Node context) {
    super(dstate, context);
  }

  public int getAxis() {
    return 3;
  }

  Node first() {
    return hasChildNodes(m_context) ? getFirstChild(m_context) : null;
  }

  Node next(Node node) {
    return getNextSibling(node);
  }
}
