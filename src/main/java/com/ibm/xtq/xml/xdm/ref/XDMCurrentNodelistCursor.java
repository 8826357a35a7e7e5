package com.ibm.xtq.xml.xdm.ref;

import com.ibm.xtq.xml.xdm.XDMCursor;

/**
 * The nodes of a source cursor that pass a filter which also sees the current() node; the filter
 * is asked once per node, with its position among the source's nodes.
 */
public class XDMCurrentNodelistCursor extends XDMCacheCursor {
  public XDMCurrentNodelistCursor(XDMCursor source, XDMCurrentNodeListFilter filter, XDMCursor current) {
    super(null, source.isDocOrdered(), source.isUniqueNodes());
    if (!source.isEmpty()) {
      XDMCursor walk = source.cloneXDMCursor();
      walk.resetIteration();
      int last = walk.getLength(), pos = 0;
      do {
        XDMCursor node = walk.singleNode();
        if (filter.test(node, ++pos, last, current, source)) m_nodes.add(node);
      } while (walk.nextNode());
    }
    resetIteration();
  }
}
