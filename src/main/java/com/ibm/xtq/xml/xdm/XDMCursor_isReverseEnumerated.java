package com.ibm.xtq.xml.xdm;

/**
 * A cursor that can tell whether it hands out its nodes in reverse document order.
 */
public interface XDMCursor_isReverseEnumerated {
	boolean isReverseEnumerated();
}
