package com.ibm.xtq.xml.xdm;

import com.ibm.xtq.xml.datamodel.XSequence;
import com.ibm.xtq.xml.xdm.ref.XDMCursorProxyCursor;

/**
 * A sequence of the data model that may hold nodes.
 */
public interface XDMSequence extends XSequence {
	/** The empty sequence. */
	XDMSequence EMPTY = XDMCursorProxyCursor.EMPTY;
}
