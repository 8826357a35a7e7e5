package com.ibm.xtq.xml.xdm.ref;

import com.ibm.xtq.xml.xdm.XDMCursor;

/**
 * The nodes of a source cursor that pass a filter which also sees the current() node; the filter
 * is asked once per node, with its position among the source's nodes and their number.
 */
public class XDMCurrentNodelistCursor extends XDMCacheCursor {
  private final XDMCurrentNodeListFilter m_filter;
  private final XDMCursor m_current;
  private int m_last;

  public XDMCurrentNodelistCursor(XDMCursor source, XDMCurrentNodeListFilter filter, XDMCursor current) {
    super(null, source.isDocOrdered(), source.isUniqueNodes());
    m_filter = filter;
    m_current = current;
    fill(source);
  }

  protected boolean accept(XDMCursor node, int position, XDMCursor walk) {
    if (position == 1) m_last = walk.getLength();
    return m_filter.test(node, position, m_last, m_current, m_source);
  }

  /** The new context is also the new current() node. */
  public XDMCursor newContext(XDMCursor context, Object param, boolean copy) {
    return new XDMCurrentNodelistCursor(m_source.newContext(context, param, copy), m_filter, context);
  }
}
