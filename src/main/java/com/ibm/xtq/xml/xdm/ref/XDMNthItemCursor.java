package com.ibm.xtq.xml.xdm.ref;

import com.ibm.xtq.xml.xdm.XDMCursor;
import com.ibm.xtq.xml.xdm.XDMCursor_isReverseEnumerated;

/**
 * Exposes at most one item, the m_index-th of the context, so nextNode() never advances.
 */
public class XDMNthItemCursor extends XDMCursorProxyCursor
{
	// the index to select
	int m_index;

	// the original context
	XDMCursor m_source;

	// this is the default constructor for all contexts
	public XDMNthItemCursor(XDMCursor context, int index)
	{
		super(context);
		this.m_source = context;
		this.m_index = index;
		init();
	}

	// create a new context
	public XDMCursor newContext(XDMCursor context, Object aux, boolean native_it)
	{
		if (!native_it && (m_source == null))
		{
			m_source = context;
			m_currentCursor = m_source;
			init();
			return this;
		}
		if (!native_it)
		{
			m_source = m_currentCursor = m_source.newContext(context, null, false);
			init();
			return this;
		}
		XDMNthItemCursor result = (XDMNthItemCursor) cloneXDMCursor();
		result.m_currentCursor = m_source.newContext(context);
		result.m_source = result.m_currentCursor;
		result.init();
		return result;
	}

	// resetting the iteration
	public void resetIteration()
	{
		// The only way to reset this iterator is to create a new one.
		return;
	}

	// in case of reverse ordering etc.
	private void init()
	{
		if (m_currentCursor.isEmpty())
		{
			return; // if this cursor is empty, just return. Then you don't have to execute
					// the rest of this method.
		}

		// A local copy, so m_index keeps the requested position for later contexts. A negative
		// index runs the context to its last item instead of seeking.
		int _index = m_index;

		// check if the cursor was created as a reverse step
		if ((m_currentCursor instanceof XDMCursor_isReverseEnumerated) && (((XDMCursor_isReverseEnumerated) m_currentCursor).isReverseEnumerated()))
		{
			// Reverse-enumerated contexts count from the other end. For example, length 5 and
			// index 2 give 5 - 2 + 1 = 4.
			_index = (m_currentCursor.getLength() - m_index) + 1;
		}
		// set the cursor to the right position
		if (_index < 0)
		{
			// set the cursor to the end
			while (m_currentCursor.nextNode());
		}
		else
		{
			// A null current cursor marks "no item", and the position methods report 0 for it.
			if (!m_currentCursor.setCurrentPos(_index))
			{
				// if we are out of range, null the source
				m_currentCursor = null;
			}
		}

	}

	public int getPosition()
	{
		return 0;
	}

	public void setPosition()
	{
	}

	// return the position as an int
	public int getCurrentPos()
	{
		if (m_currentCursor == null)
		{
			return 0;
		}
		else
		{
			return 1;
		}
	}

	/**
	 * The only valid positions are 1 when the item exists and 0 when it does not.
	 */
	public boolean setCurrentPos(int pos)
	{
		if (m_currentCursor == null)
		{
			return (pos == 0);
		}
		else if (pos == 1)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public Object clone()
	{
		XDMNthItemCursor copy = (XDMNthItemCursor) super.clone();
		if (m_currentCursor != null)
		{
			copy.m_currentCursor = m_currentCursor.cloneXDMCursor();
		}
		if (m_source != null)
		{
			copy.m_source = m_source.cloneXDMCursor();
		}
		return copy;
	}

	public XDMCursor cloneWithReset()
	{
		XDMCursor result = cloneXDMCursor();
		// because the complete context is already selected, there is no need to reset the cursor
		return result;
	}

	public void reset()
	{
		// nothing to do
	}

	public boolean nextNode()
	{
		return false;
	}

	public int getLength()
	{
		return (isEmpty() ? 0 : 1);
	}

	public boolean isDocOrdered()
	{
		return true;
	}

	public boolean isReverseEnumerated()
	{
		return false;
	}

	public boolean isUniqueNodes()
	{
		return true;
	}

	public boolean setDocOrdered()
	{
		return true;
	}

	public boolean setDocOrderedUnique()
	{
		return true;
	}

	public void setShouldCacheNodes()
	{
	}
}
