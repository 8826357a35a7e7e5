package com.ibm.xtq.xml.xdm.ref;

import com.ibm.xtq.xml.xdm.XDMCursor;

/**
 * A predicate that sees the current() node besides the context: whether the node context stands
 * on, at contextPosition of contextLast nodes of collection, is kept.
 */
public interface XDMCurrentNodeListFilter {
  boolean test(XDMCursor context, int contextPosition, int contextLast, XDMCursor current, XDMCursor collection);
}
