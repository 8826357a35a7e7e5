package com.ibm.xtq.xml.xdm.dom;

import org.w3c.dom.Node;

/**
 * The ancestor-or-self axis, the context first unless switched to document order.
 */
final class XDMNodeAdapterCursorAncestorOrSelf extends XDMNodeAdapterCursor {
  XDMNodeAdapterCursorAncestorOrSelf(XDMDocumentState dstate, Node context) {
    super(dstate, context);
  }

  public int getAxis() {
    return 1;
  }

  Node first() {
    return m_context;
  }

  Node next(Node node) {
    return getParent(node);
  }

  boolean isReverseAxis() {
    return true;
  }
}
