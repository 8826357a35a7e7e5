package com.ibm.xtq.xml.xdm.dom;

import org.w3c.dom.Node;

/**
 * The parent axis: the owner element of an attribute, nothing for a document node.
 */
final class XDMNodeAdapterCursorParent extends XDMNodeAdapterCursor {
  XDMNodeAdapterCursorParent(XDMDocumentState dstate, Node context) {
    super(dstate, context);
  }

  public int getAxis() {
    return 10;
  }

  Node first() {
    return getParent(m_context);
  }

  Node next(Node node) {
    return null;
  }
}
