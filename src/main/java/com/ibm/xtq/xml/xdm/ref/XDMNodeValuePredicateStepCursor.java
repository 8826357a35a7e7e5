/*
 * Filters a context cursor, keeping each context node for which at least one node of the value
 * cursor, re-targeted at that node, has a string value whose equality with the given string
 * matches op (true keeps equal values, false keeps unequal ones). init() settles on the first kept
 * node and nextNode() on the next, while _position counts kept nodes and _length stays -1 until
 * the end is reached or emptiness is known. A context node is counted at most once, because a
 * match returns before the value cursor moves on.
 */
package com.ibm.xtq.xml.xdm.ref;

import com.ibm.xtq.xml.xdm.XDMCursor;

public class XDMNodeValuePredicateStepCursor extends XDMCursorProxyCursor
{
	protected int _position=0;

	// if we discover the length, set to other than -1
	protected int  _length=-1;

	protected XDMCursor _iterator;

	private String _value;

	private boolean _op;

	// this is the default constructor for all contexts
	public XDMNodeValuePredicateStepCursor(XDMCursor context, XDMCursor iterator, String value, boolean op)
	{
		super(context);
		_iterator = iterator;
		_value = value;
		_op = op;
		init();
	}

	public XDMCursor newContext(XDMCursor context, Object aux, boolean native_it)
	{
		// With native_it the clone is re-targeted and this cursor keeps its state; otherwise this
		// instance itself is re-targeted.
		XDMNodeValuePredicateStepCursor result = native_it ? (XDMNodeValuePredicateStepCursor) cloneXDMCursor() : this;

		result.m_currentCursor = result.m_currentCursor.newContext(context);
		// Counters are cleared before init() so it can set _position to 1 on a match or _length to
		// 0 when nothing matches.
		result._length = -1;
		result._position = 0;

		result.init();

		return result;
	}

	private void init()
	{
		if (m_currentCursor != null)
		{
			boolean isFirst = !m_currentCursor.isEmpty();
			while (isFirst)
			{
				_iterator = _iterator.newContext(m_currentCursor, null, false);
				if (!_iterator.isEmpty())
				{
					do
					{
						String value = _iterator.getStringValueX();
						// Example: with _op false, _value "a" and a value "b", equals gives false,
						// which equals _op, so the node is kept.
						if (_value.equals(value) == _op)
						{
							_position = 1;
							return;
						}
					} while(_iterator.nextNode());
				}
				isFirst = m_currentCursor.nextNode();
			}
		}
		// Reached when the context is null or no context node has a matching value, which marks
		// the cursor empty.
		_length = 0;
		return;
	}

	public boolean nextNode()
	{
		if ((m_currentCursor != null) && !m_currentCursor.isEmpty())
		{
			boolean isFirst = m_currentCursor.nextNode();
			while (isFirst)
			{
				_iterator = _iterator.newContext(m_currentCursor, null, false);
				if (!_iterator.isEmpty())
				{
					do
					{
						String value = _iterator.getStringValueX();
						if (_value.equals(value) == _op)
						{
							_position++;
							return true;
						}
					} while(_iterator.nextNode());
				}
				isFirst = m_currentCursor.nextNode();
			}
		}
		// At the end the count of kept nodes becomes the known length.
		_length = _position;
		return false;
	}

	protected XDMNodeValuePredicateStepCursor(XDMCursor context)
	{
		super(context);
	}

	public XDMCursor cloneXDMCursor()
	{
		XDMNodeValuePredicateStepCursor copy = new XDMNodeValuePredicateStepCursor(m_currentCursor.cloneXDMCursor());
		copy._length = _length;
		copy._position = _position;
		copy._iterator = _iterator.cloneXDMCursor();
		copy._value = _value;
		copy._op = _op;

		return copy;
	}

	public Object clone()
	{
		return cloneXDMCursor();
	}

	public XDMCursor cloneWithReset()
	{
		XDMCursor it = cloneXDMCursor();
		it.resetIteration();
		return it;
	}

	public void setShouldCacheNodes()
	{
	}

	/**
	 * Counts by running nextNode() to the end, then restores the context position and _position;
	 * for example, at position 2 of 5 kept nodes, _length becomes 5 and _position goes back to 2.
	 */
	public int getLength()
	{
		if (_length < 0)
		{
			if (!isEmpty())
			{
				int pos = _position;
				int ipos = m_currentCursor.getCurrentPos();
				while (nextNode())
					;
				m_currentCursor.setCurrentPos(ipos);
				_length = _position;
				_position = pos;
			}
		}
		return _length;
	}

	public boolean isEmpty()
	{
		if (_length == 0)
		{
			return true;
		}
		// With no length known and no kept node yet, emptiness depends on the context alone.
		if (_length <= 0 && _position <= 0)
		{
			if (m_currentCursor.isEmpty())
			{
				_length = 0;
				return true;
			}
			return false;
		}
		else
		{
			return false;
		}
	}

	public void resetIteration()
	{
		// the value iterator is re-targeted by init(), so only the context is reset here
		m_currentCursor.resetIteration();
		if (!m_currentCursor.isEmpty())
		{
			init();
		}
	}

	public boolean setCurrentPos(int pos)
	{
		if (m_currentCursor == null)
		{
			return (pos == 0);
		}

		// Only moves forward; a pos at or before the current position leaves the cursor where it
		// is, and the result says whether it is non-empty, not whether pos was reached.
		if (_position < pos)
		{
			while (true)
			{
				if (!nextNode() || _position >= pos)
				{
					break;
				}
			}
		}
		return !isEmpty();
	}

	public int getCurrentPos()
	{
		return _position;
	}

	public boolean isDocOrdered()
	{ 
		return m_currentCursor.isDocOrdered(); 
	}
	
	public boolean isUniqueNodes()
	{ 
		return m_currentCursor.isUniqueNodes(); 
	}
	
	public boolean setDocOrdered()
	{ 
		return m_currentCursor.setDocOrdered(); 
	}

	public boolean setDocOrderedUnique()
	{ 
		return m_currentCursor.setDocOrderedUnique(); 
	}

}
