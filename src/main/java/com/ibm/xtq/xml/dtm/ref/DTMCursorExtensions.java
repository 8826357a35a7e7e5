package com.ibm.xtq.xml.dtm.ref;

/**
 * Direct access to the DTM behind a node, for code that works on node ids.
 */
public interface DTMCursorExtensions {
	DTMDefaultBase __DTM();
	int __nodeID();
	int[] getNamespaceTable();
	int getBuiltInSimpleType(int nodeHandle);
	boolean getIsNilled(int nodeHandle);
}
