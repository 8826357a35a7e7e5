package com.ibm.xtq.xml.xdm.ref;

import com.ibm.xtq.xml.xdm.XDMCursor;

import java.util.ArrayList;

/**
 * Holds the nodes of a source cursor, taken once at construction, optionally sorted into
 * document order and freed of duplicates. The current node is m_currentCursor, so the node
 * accessors of the proxy apply to it. A null source gives the empty cursor.
 */
public class XDMCacheCursor extends XDMCursorProxyCursor {
  protected ArrayList<XDMCursor> m_nodes = new ArrayList<XDMCursor>();
  protected int m_position;
  private final boolean m_docOrdered;
  private final boolean m_unique;

  public XDMCacheCursor(XDMCursor source, boolean docOrdered, boolean unique) {
    super(null);
    m_docOrdered = docOrdered;
    m_unique = unique;
    if (source != null && !source.isEmpty()) {
      // A clone is walked from its start, so the source keeps its position.
      XDMCursor walk = source.cloneXDMCursor();
      walk.resetIteration();
      do {
        m_nodes.add(walk.singleNode());
      } while (walk.nextNode());
    }
    if (docOrdered) m_nodes.sort((a, b) -> Integer.signum(a.relativeDocOrder(b)));
    if (unique) {
      ArrayList<XDMCursor> kept = new ArrayList<XDMCursor>();
      for (XDMCursor node : m_nodes) {
        boolean seen = false;
        for (int i = docOrdered ? Math.max(0, kept.size() - 1) : 0; i < kept.size() && !seen; i++)
          seen = kept.get(i).isSameNode(node);
        if (!seen) kept.add(node);
      }
      m_nodes = kept;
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
    // The node list is shared; only the position is the clone's own.
    XDMCacheCursor copy = (XDMCacheCursor) super.clone();
    copy.m_currentCursor = m_currentCursor;
    return copy;
  }

  public XDMCursor newContext(XDMCursor context, Object param, boolean copy) {
    // The nodes are fixed; a cache does not follow a new context.
    return copy ? cloneXDMCursor() : this;
  }
}
