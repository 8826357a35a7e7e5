package com.ibm.xtq.xml.xdm.dom;

import org.w3c.dom.Node;

/**
 * The ancestor axis, nearest first unless switched to document order.
 */
final class XDMNodeAdapterCursorAncestor extends XDMNodeAdapterCursor {
  XDMNodeAdapterCursorAncestor(XDMDocumentState dstate, Node context) {
    super(dstate, context);
  }

  public int getAxis() {
    return 0;
  }

  Node first() {
    return getParent(m_context);
  }

  Node next(Node node) {
    return getParent(node);
  }

  boolean isReverseAxis() {
    return true;
  }
}
