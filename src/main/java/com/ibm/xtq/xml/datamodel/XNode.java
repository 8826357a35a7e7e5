/*
 * Wraps an XDMNode as an item, derives its item type from the node's type code, and hands the node
 * back through toNode and getCurrentItemAsNode.
 */
package com.ibm.xtq.xml.datamodel;

import com.ibm.xtq.xml.types.ItemType;
import com.ibm.xtq.xml.types.Type;
import com.ibm.xtq.xml.types.TypeError;
import com.ibm.xtq.xml.xdm.XDMNode;

public class XNode extends XItemBase
{

	private XDMNode m_node;

	public int getPrimitiveId()
	{
		return 52;
	}

	public XNode(XDMNode xdmnode)
	{
		m_node = xdmnode;
	}

	public ItemType getType()
	{
		// Type codes with no case fall back to the generic Type.NODE.
		switch(m_node.getNodeType())
		{
		case 9:
			return Type.DOCUMENT;

		case 1:
			return Type.ELEMENT;

		case 2:
			return Type.ATTRIBUTE;

		case 3:
			return Type.TEXT;

		case 7:
			return Type.PI;

		case 8:
			return Type.COMMENT;
		}
		return Type.NODE;
	}

	public XDMNode toNode()
	{
		return m_node;
	}

	public XDMNode getCurrentItemAsNode()
		throws TypeError
	{
		return m_node;
	}
}
