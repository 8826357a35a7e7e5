/*
 * Yields only the declarations that attributes(m_context, true) finds on the context element
 * itself, none inherited from ancestors; next rebuilds that list on every call and finds the
 * following entry through after.
 */
package com.ibm.xtq.xml.xdm.dom;

import org.w3c.dom.Node;

import java.util.ArrayList;

/**
 * The namespace declarations made on the context element itself.
 */
final class XDMNodeAdapterCursorNamespaceWithinElement extends XDMNodeAdapterCursor {
  XDMNodeAdapterCursorNamespaceWithinElement(XDMDocumentState dstate, Node context) {
    super(dstate, context);
  }

  public int getAxis() {
    return 99;
  }

  Node first() {
    ArrayList<Node> list = attributes(m_context, true);
    return list.isEmpty() ? null : list.get(0);
  }

  Node next(Node node) {
    return after(attributes(m_context, true), node);
  }
}
