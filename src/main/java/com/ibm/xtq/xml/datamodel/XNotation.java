/*
 * Holds an arbitrary value as a NOTATION item whose string form and equality come from that
 * wrapped value; comparison against another item works only when that item's primitive id is 22.
 */
package com.ibm.xtq.xml.datamodel;

import com.ibm.xtq.xml.types.ItemType;
import com.ibm.xtq.xml.types.Type;
import com.ibm.xtq.xml.types.TypeError;

public class XNotation extends XItemBase
{
	private Object m_value;

	public XNotation(Object obj)
	{
		this(obj, Type.NOTATION);
	}

	public XNotation(Object obj, ItemType itemtype)
	{
		m_value = obj;
		m_type = itemtype;
	}

	public int getPrimitiveId()
	{
		return 22;
	}

	public XNotation toNOTATION()
	{
		return this;
	}

	public String toString(){
		return this.m_value.toString();
	}

	public XUntypedAtomic toUntypedAtomic()
	{
		return new XUntypedAtomic(toString());
	}

	public boolean equals(Object obj){
		if(obj instanceof XNotation){
			// Compares the wrapped value with the other item's wrapped value.
			return this.m_value.equals(((XNotation)obj).m_value);
		}
		return false;
	}

	public boolean equals(XItem item)
		throws TypeError
	{
		switch(item.getPrimitiveId())
		{
		case 22: // xs:NOTATION
			// For an XNotation, toNOTATION returns the item itself, so this reaches
			// equals(XNotation).
			return equals(item.toNOTATION());
		}
		throw new TypeError();
	}
	
	public boolean equals(XNotation qname) {		
		// A null wrapped value with a null argument counts as equal; a null argument otherwise
		// gives false.
		if (m_value == null && qname == null)
			return true;
		else if (qname != null && m_value.equals(qname.m_value)) {
			return true;
		} else {
			return false;
		}
	}
	
	public final boolean notEquals(XNotation qname)
			throws TypeError
{
		return !equals(qname);
}
	
}
