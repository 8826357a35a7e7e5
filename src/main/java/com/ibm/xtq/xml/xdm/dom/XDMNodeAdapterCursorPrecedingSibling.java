/*
 * Yields the siblings before the context, nearest first, by stepping getPreviousSibling, and
 * isReverseAxis reports the axis as reverse; for an attribute or root context first returns null,
 * so the axis is empty.
 */
package com.ibm.xtq.xml.xdm.dom;

import org.w3c.dom.Node;

/**
 * The preceding-sibling axis, nearest first unless switched to document order.
 */
final class XDMNodeAdapterCursorPrecedingSibling extends XDMNodeAdapterCursor {
  XDMNodeAdapterCursorPrecedingSibling(XDMDocumentState dstate, Node context) {
    super(dstate, context);
  }

  public int getAxis() {
    return 12;
  }

  Node first() {
    short type = m_context.getNodeType();
    return type == Node.ATTRIBUTE_NODE || isRootNode(m_context) ? null : getPreviousSibling(m_context);
  }

  Node next(Node node) {
    return getPreviousSibling(node);
  }

  boolean isReverseAxis() {
    return true;
  }
}
