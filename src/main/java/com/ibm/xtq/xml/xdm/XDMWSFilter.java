package com.ibm.xtq.xml.xdm;

/**
 * Decides whether whitespace-only text under an element is stripped.
 */
public interface XDMWSFilter {
	/** 1 keep, 2 strip, 3 inherit (ask the parent element), for the element the cursor stands on. */
	short getShouldStripSpace(XDMCursor element);
}
