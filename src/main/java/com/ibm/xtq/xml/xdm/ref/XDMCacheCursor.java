package com.ibm.xtq.xml.xdm.ref;

import com.ibm.xtq.xml.xdm.XDMCursor;

import java.util.ArrayList;

/**
 * Holds the nodes of a source cursor, taken at construction and again for each new context,
 * optionally sorted into document order and freed of duplicates. The current node is
 * m_currentCursor, so the node accessors of the proxy apply to it. A null source gives the empty
 * cursor.
 */
public class XDMCacheCursor extends XDMCursorProxyCursor {
  protected ArrayList<XDMCursor> m_nodes = new ArrayList<XDMCursor>();
  protected XDMCursor m_source;
  protected int m_position;
  private final boolean m_docOrdered;
  private final boolean m_unique;

  public XDMCacheCursor(XDMCursor source, boolean docOrdered, boolean unique) {
    super(null);
    m_docOrdered = docOrdered;
    m_unique = unique;
    fill(source);
  }

  /**
   * Whether the node at this 1-based position of walk, a copy of the source, is kept; all are by
   * default.
   */
  protected boolean accept(XDMCursor node, int position, XDMCursor walk) {
    return true;
  }

  protected void fill(XDMCursor source) {
    m_source = source;
    ArrayList<XDMCursor> nodes = new ArrayList<XDMCursor>();
    if (source != null && !source.isEmpty()) {
      // A clone is walked from its start, so the source keeps its position.
      XDMCursor walk = source.cloneXDMCursor();
      walk.resetIteration();
      int pos = 0;
      do {
        XDMCursor node = walk.singleNode();
        if (accept(node, ++pos, walk)) nodes.add(node);
      } while (walk.nextNode());
    }
    if (m_docOrdered) nodes.sort((a, b) -> Integer.signum(a.relativeDocOrder(b)));
    m_nodes = nodes;
    if (m_unique) {
      m_nodes = new ArrayList<XDMCursor>();
      for (XDMCursor node : nodes) {
        boolean seen = false;
        // Once sorted, a duplicate can only be the node kept last.
        for (int i = m_docOrdered ? Math.max(0, m_nodes.size() - 1) : 0; i < m_nodes.size() && !seen; i++)
          seen = m_nodes.get(i).isSameNode(node);
        if (!seen) m_nodes.add(node);
      }
    }
    resetIteration();
  }

  public void resetIteration() {
    m_position = m_nodes.isEmpty() ? 0 : 1;
    m_currentCursor = m_nodes.isEmpty() ? null : m_nodes.get(0);
  }

  public boolean nextNode() {
    if (m_position >= m_nodes.size()) return false;
    m_currentCursor = m_nodes.get(m_position++);
    return true;
  }

  public boolean isEmpty() {
    return m_nodes.isEmpty();
  }

  public int getLength() {
    return m_nodes.size();
  }

  public int getCurrentPos() {
    return m_position;
  }

  public boolean setCurrentPos(int pos) {
    if (pos < 1 || pos > m_nodes.size()) return false;
    m_position = pos;
    m_currentCursor = m_nodes.get(pos - 1);
    return true;
  }

  public boolean isDocOrdered() {
    return m_docOrdered;
  }

  public boolean isUniqueNodes() {
    return m_unique;
  }

  public boolean setDocOrdered() {
    return m_docOrdered;
  }

  public boolean setDocOrderedUnique() {
    return m_docOrdered && m_unique;
  }

  public boolean isReverseEnumerated() {
    return false;
  }

  public Object clone() {
    // The node list is shared until a new context fills the clone's own.
    XDMCacheCursor copy = (XDMCacheCursor) super.clone();
    copy.m_currentCursor = m_currentCursor;
    return copy;
  }

  /**
   * The source is moved to the new context and its nodes are taken again; with copy into a clone.
   */
  public XDMCursor newContext(XDMCursor context, Object param, boolean copy) {
    if (m_source == null) return copy ? cloneXDMCursor() : this;
    XDMCacheCursor target = copy ? (XDMCacheCursor) cloneXDMCursor() : this;
    target.fill(m_source.newContext(context, param, copy));
    return target;
  }
}
