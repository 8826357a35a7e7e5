/*
 * Walks an element's attributes, leaving out namespace declarations, in NamedNodeMap order; a
 * context that is not an element has none.
 */
package com.ibm.xtq.xml.xdm.dom;

import org.w3c.dom.Node;

import java.util.ArrayList;

/**
 * The attribute axis; namespace declarations are not attributes in XDM.
 */
final class XDMNodeAdapterCursorAttribute extends XDMNodeAdapterCursor {
  XDMNodeAdapterCursorAttribute(XDMDocumentState dstate, Node context) {
    super(dstate, context);
  }

  public int getAxis() {
    return 2;
  }

  Node first() {
    ArrayList<Node> list = attributes(m_context, false);
    return list.isEmpty() ? null : list.get(0);
  }

  Node next(Node node) {
    // Rebuilds the list on each step and finds node in it by position.
    return after(attributes(m_context, false), node);
  }
}
