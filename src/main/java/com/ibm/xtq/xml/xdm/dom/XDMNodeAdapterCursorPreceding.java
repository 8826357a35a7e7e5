package com.ibm.xtq.xml.xdm.dom;

import org.w3c.dom.Node;

/**
 * The preceding axis, nearest first unless switched to document order; ancestors are left out.
 */
final class XDMNodeAdapterCursorPreceding extends XDMNodeAdapterCursor {
  XDMNodeAdapterCursorPreceding(XDMDocumentState dstate, Node context) {
    super(dstate, context);
  }

  public int getAxis() {
    return 11;
  }

  Node first() {
    return next(m_context.getNodeType() == Node.ATTRIBUTE_NODE ? getParent(m_context) : m_context);
  }

  Node next(Node node) {
    // Ancestors come before the context too, but are not on this axis.
    Node n = getPrevNode(node);
    while (n != null && isAncestor(m_context, n)) n = getPrevNode(n);
    return n;
  }

  boolean isReverseAxis() {
    return true;
  }
}
