package com.ibm.xtq.xml.dtm;

import com.ibm.xtq.xml.dtm.ref.DTMDefaultBase;

/**
 * Decides whether whitespace-only text under an element is stripped when a DTM is built.
 */
public interface DTMWSFilter {
	short NOTSTRIP = 1;
	short STRIP = 2;
	short INHERIT = 3;

	/** NOTSTRIP, STRIP or INHERIT (ask the parent element) for the element with this handle. */
	short getShouldStripSpace(int elementHandle, DTMDefaultBase dtm);
}
