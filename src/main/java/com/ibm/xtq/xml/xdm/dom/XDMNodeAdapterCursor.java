package com.ibm.xtq.xml.xdm.dom;

import com.ibm.xtq.xml.datamodel.XItem;
import com.ibm.xtq.xml.datamodel.XNode;
import com.ibm.xtq.xml.xdm.XDMCursor;

import java.util.ArrayList;
import java.util.Collections;

import org.w3c.dom.Node;

/**
 * Base of the DOM axis cursors: an axis is its first node from the context and the step from one
 * node to the next, in the axis' own direction. resetIteration stands the cursor on the first node
 * (position 1). A reverse axis switched to document order walks its nodes collected and reversed.
 */
abstract class XDMNodeAdapterCursor extends XDMNodeAdapter {
  protected Node m_context;
  protected int m_pos;
  private boolean m_docOrdered;
  private ArrayList<Node> m_ordered;

  XDMNodeAdapterCursor(XDMDocumentState dstate, Node context) {
    super(dstate);
    m_context = context;
  }

  /** The first node of the axis from the context, or null. */
  abstract Node first();

  /** The node after node on the axis, or null. */
  abstract Node next(Node node);

  /** Whether the axis runs against document order. */
  boolean isReverseAxis() {
    return false;
  }

  public boolean isReverseEnumerated() {
    return isReverseAxis() && !m_docOrdered;
  }

  public boolean isDocOrdered() {
    return !isReverseEnumerated();
  }

  public boolean setDocOrdered() {
    m_docOrdered = true;
    return true;
  }

  public boolean setDocOrderedUnique() {
    return setDocOrdered();
  }

  public void resetIteration() {
    m_pos = 0;
    m_ordered = null;
    if (isReverseAxis() && m_docOrdered) {
      m_ordered = new ArrayList<Node>();
      for (Node n = m_context == null ? null : first(); n != null; n = next(n)) m_ordered.add(n);
      Collections.reverse(m_ordered);
    }
    m_currentNode = null;
    nextNode();
  }

  public boolean nextNode() {
    Node n;
    if (m_ordered != null) n = m_pos < m_ordered.size() ? m_ordered.get(m_pos) : null;
    else if (m_pos == 0) n = m_context == null ? null : first();
    else n = m_currentNode == null ? null : next(m_currentNode);
    if (n == null) return false;
    m_currentNode = n;
    m_pos++;
    return true;
  }

  public int getCurrentPos() {
    return m_pos;
  }

  public boolean setCurrentPos(int pos) {
    if (pos < m_pos) resetIteration();
    while (m_pos < pos)
      if (!nextNode()) return false;
    return pos >= 1;
  }

  public int getLength() {
    int length = 0;
    for (Node n = m_context == null ? null : first(); n != null; n = next(n)) length++;
    return length;
  }

  public XDMCursor getIterationRoot() {
    return new XDMNodeAdapterSingle(m_dstate, m_context);
  }

  /**
   * The same axis from the node of context; with copy a new cursor, else this one moved there. A
   * context that is not a DOM node answers the axis itself.
   */
  public XDMCursor newContext(XDMCursor context, Object type, boolean copy) {
    Node node = context.getNode();
    if (node == null) return context.getAxisCursor(getAxis());
    XDMNodeAdapterCursor cursor = copy ? (XDMNodeAdapterCursor) cloneXDMCursor() : this;
    cursor.m_context = node;
    cursor.resetIteration();
    return cursor;
  }

  public XDMCursor cloneXDMCursor() {
    try {
      return (XDMCursor) clone();
    } catch (CloneNotSupportedException e) {
      throw new RuntimeException(e.getMessage());
    }
  }

  public XItem getCurrentItem() {
    return new XNode(singleNode());
  }

  public boolean next() {
    return nextNode();
  }

  /** The nodes of a named node map that are attributes and not namespace declarations, or only those that are. */
  static ArrayList<Node> attributes(Node element, boolean namespaces) {
    ArrayList<Node> list = new ArrayList<Node>();
    if (element != null && element.getNodeType() == Node.ELEMENT_NODE) {
      org.w3c.dom.NamedNodeMap map = element.getAttributes();
      for (int i = 0; i < map.getLength(); i++)
        if (isNamespace(map.item(i)) == namespaces) list.add(map.item(i));
    }
    return list;
  }

  /** The step to the next node of a list taken from the context. */
  static Node after(ArrayList<Node> list, Node node) {
    int i = list.indexOf(node) + 1;
    return i > 0 && i < list.size() ? list.get(i) : null;
  }
}
