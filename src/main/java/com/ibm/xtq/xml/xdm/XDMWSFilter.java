package com.ibm.xtq.xml.xdm;

/**
 * Decides whether whitespace-only text under an element is stripped.
 */
public interface XDMWSFilter {
	short NOTSTRIP = 1;
	short STRIP = 2;
	short INHERIT = 3;

	/** NOTSTRIP, STRIP or INHERIT (ask the parent element) for the element the cursor stands on. */
	short getShouldStripSpace(XDMCursor element);
}
