package com.ibm.xtq.xml.xdm.dom;

import org.w3c.dom.Node;

/**
 * The root of the tree that holds the context.
 */
final class XDMNodeAdapterCursorRoot extends XDMNodeAdapterCursor {
  XDMNodeAdapterCursorRoot(XDMDocumentState dstate, Node context) {
    super(dstate, context);
  }

  public int getAxis() {
    return 19;
  }

  Node first() {
    Node root = getDocumentRoot(m_context);
    if (root != null) return root;
    // A detached subtree: its topmost node stands for the root.
    for (root = m_context; getParent(root) != null; root = getParent(root));
    return root;
  }

  Node next(Node node) {
    return null;
  }
}
