/*
 * Yields the siblings after the context, nearest first, by stepping getNextSibling; for an
 * attribute or root context first returns null, so the axis is empty and next is never reached.
 */
package com.ibm.xtq.xml.xdm.dom;

import org.w3c.dom.Node;

/**
 * The following-sibling axis; attributes and namespaces have none.
 */
final class XDMNodeAdapterCursorFollowingSibling extends XDMNodeAdapterCursor {
  XDMNodeAdapterCursorFollowingSibling(XDMDocumentState dstate, Node context) {
    super(dstate, context);
  }

  public int getAxis() {
    return 7;
  }

  Node first() {
    short type = m_context.getNodeType();
    return type == Node.ATTRIBUTE_NODE || isRootNode(m_context) ? null : getNextSibling(m_context);
  }

  Node next(Node node) {
    return getNextSibling(node);
  }
}
