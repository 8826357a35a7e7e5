package com.ibm.xtq.xml.xdm.dom;

import org.w3c.dom.Node;

import java.util.ArrayList;

/**
 * The namespace axis: the declarations in scope at the context element; an empty default declaration undeclares.
 */
final class XDMNodeAdapterCursorNamespace extends XDMNodeAdapterCursor {
  XDMNodeAdapterCursorNamespace(XDMDocumentState dstate, Node context) {
    super(dstate, context);
  }

  public int getAxis() {
    return 9;
  }

  /** The declarations in scope at the context element, nearest first for each prefix. */
  static ArrayList<Node> inScope(Node element, boolean withXml) {
    ArrayList<Node> list = new ArrayList<Node>();
    ArrayList<String> prefixes = new ArrayList<String>();
    for (Node e = element; e != null && e.getNodeType() == Node.ELEMENT_NODE; e = e.getParentNode())
      for (Node ns : attributes(e, true)) {
        String prefix = ns.getPrefix() == null ? "" : ns.getLocalName();
        if (prefixes.contains(prefix)) continue;
        prefixes.add(prefix);
        if (!ns.getNodeValue().isEmpty() && (withXml || !prefix.equals("xml"))) list.add(ns);
      }
    return list;
  }

  Node first() {
    ArrayList<Node> list = inScope(m_context, true);
    return list.isEmpty() ? null : list.get(0);
  }

  Node next(Node node) {
    return after(inScope(m_context, true), node);
  }
}
