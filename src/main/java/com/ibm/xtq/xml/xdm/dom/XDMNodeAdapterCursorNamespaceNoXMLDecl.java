/*
 * Steps through the in-scope declaration list that the namespace axis builds, but built with
 * withXml false so a declaration of the xml prefix is dropped; next rebuilds that list on each
 * call and hands it to after with the previous node.
 */
package com.ibm.xtq.xml.xdm.dom;

import org.w3c.dom.Node;

import java.util.ArrayList;

/**
 * The namespace axis without a declaration of the xml prefix.
 */
final class XDMNodeAdapterCursorNamespaceNoXMLDecl extends XDMNodeAdapterCursor {
  XDMNodeAdapterCursorNamespaceNoXMLDecl(XDMDocumentState dstate, Node context) {
    super(dstate, context);
  }

  public int getAxis() {
    return 22;
  }

  Node first() {
    ArrayList<Node> list = XDMNodeAdapterCursorNamespace.inScope(m_context, false);
    return list.isEmpty() ? null : list.get(0);
  }

  Node next(Node node) {
    return after(XDMNodeAdapterCursorNamespace.inScope(m_context, false), node);
  }
}
