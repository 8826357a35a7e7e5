package com.ibm.xtq.xml.xdm.ref;

import com.ibm.xtq.xml.xdm.XDMCursor;
import com.ibm.xtq.xml.xdm.XDMException;
import com.ibm.xtq.xml.xdm.res.XMLMessages;

/**
 * Merges two cursors. When order is kept, the earlier of the two current nodes is always in
 * m_currentCursor, and when uniqueness is kept, a node present on both sides is returned once.
 */
public class XDMUnionCursor extends XDMCursorProxyCursor {
	// two underlying objects
	XDMCursor m_secondCursor;

	XDMCursor m_origFirst;

	int m_position = 0;

	// if we discover the length, set to other than -1
	int m_length = -1;

	// tracks whether we've gone to first or second. Start on first.
	boolean m_isTail = false; // set true when we get to the end or we've got no second.

	// If the two underlying cursors are
	// both ordered then set true. Otherwise
	// they get wrapped in a cached cursor.
	boolean m_isDocOrdered = false;

	// behavior controls
	boolean m_keepDocOrdered = false;

	boolean m_keepUnique = false;

	public XDMUnionCursor(XDMCursor first, XDMCursor second) {
		this(first, second, true, true);
	}

	public XDMUnionCursor(XDMCursor first, XDMCursor second,
			boolean keepDocOrdered, boolean keepUnique) {
	
		super(null);
		
		// ensure we have the right behavior.
		m_keepUnique = keepUnique;
		// Uniqueness forces document order, because duplicates are found only by comparing the two
		// current nodes, which works only when both sides advance in the same order.
		m_keepDocOrdered = keepDocOrdered | keepUnique;
		m_isDocOrdered = m_keepDocOrdered; // true if keeping ordered.


		// ensure we have a cache cursor if we have to.
		// the first time through it will set up an ordering.

		if (m_keepDocOrdered && !first.setDocOrdered()
				|| (m_keepUnique & !first.isUniqueNodes())) {
			first = new XDMCacheCursor(first, m_keepDocOrdered, m_keepUnique);
		}

		if (m_keepDocOrdered && !second.setDocOrdered()
				|| (m_keepUnique & !second.isUniqueNodes())) {
			second = new XDMCacheCursor(second, m_keepDocOrdered, m_keepUnique);
		}

		// we want the first to be presented first. check if first precedes
		// second without enforcing anything; an empty first is swapped too
		if (first.isEmpty()
				|| (m_keepDocOrdered && !second.isEmpty() && first.relativeDocOrder(second) > 0)) 
		{
			XDMCursor swap = first;
			first = second;
			second = swap;
		}

		// m_origFirst remembers which side starts, so resetIteration() can restore it.
		m_origFirst = first;
		m_currentCursor = first;
		m_secondCursor = second;

		// set up the initial position/state
		m_isTail = m_secondCursor.isEmpty();
		if (m_isTail && first.isEmpty()) {
			m_position = 0;
			m_length = 0;
		} else {
			m_length = -1;
			m_position = 1;
		}
	}

	public boolean setDocOrdered() {
		// if already doc ordered, just set to return it... no other changes
		if (!m_isDocOrdered) {
			// Each side is wrapped if needed, then the current nodes are compared.
			m_keepDocOrdered = true;
			{
				// our constructor did not make these document ordered. So
				// delegate to a helper
				// that does the same, but takes into consideration state
				XDMCursor first = m_currentCursor;
				XDMCursor second = m_secondCursor;

				// if necessary, double cache
				// ensure we have a cache cursor if we have to.
				if ((m_keepDocOrdered && !first.setDocOrdered())
						|| (m_keepUnique & !first.isUniqueNodes())) {
					first = new XDMCacheCursor(first, m_keepDocOrdered,
							m_keepUnique);
				}

				if ((m_keepDocOrdered && !second.setDocOrdered())
						|| (m_keepUnique & !second.isUniqueNodes())) {
					second = new XDMCacheCursor(second, m_keepDocOrdered,
							m_keepUnique);
				}

				if (first.relativeDocOrder(second) > 0) {

					XDMCursor swap = first;
					first = second;
					second = swap;
				}

				m_isDocOrdered = true;
				m_origFirst = m_currentCursor = first;
				m_secondCursor = second;

			}
		}

		// and we do keep ordered
		m_keepDocOrdered = true;
		return true;
	}

	public boolean setDocOrderedUnique() {
		// Set before setDocOrdered() so that its wrapping checks already see the uniqueness
		// request.
		m_keepUnique = true;
		setDocOrdered();
		return true;
	}

	public boolean isDocOrdered() {
		return m_isDocOrdered;
	}

	public boolean isUniqueNodes() {
		return m_keepUnique;
	}

	// Optimization: don't fire next if we're already empty.
	public boolean nextNode() {
		// Once the length is known and reached, neither side is touched again.
		if (m_position == m_length) {
			return false;
		}

		// If both sides stand on the same node, the second one skips it. Running out there makes
		// the second side the exhausted tail.
		if (m_keepUnique) {
			// before doing the actual next operation, do the comparison
			// and either cursor might run out first.
			if (!m_isTail && m_currentCursor.isSameNode(m_secondCursor)) {
				m_isTail = !m_secondCursor.nextNode();
			}
		}

		if (m_currentCursor.nextNode()) {
			m_position++;
			// After current moves past the node of the other side, the two swap so the earlier
			// node is returned next.
			if (m_keepDocOrdered && !m_isTail) {
				if (m_secondCursor.isEmpty()) {
					// no op
				} else if (m_currentCursor.relativeDocOrder(m_secondCursor) > 0) {
					XDMCursor swap = m_currentCursor;
					m_currentCursor = m_secondCursor;
					m_secondCursor = swap;
				}
			}
			return true;
		} else if (!m_isTail) {
			// Current is used up and the other side is still standing on a node not yet returned,
			// so it is counted without calling nextNode() on it.
			XDMCursor swap = m_currentCursor;
			m_currentCursor = m_secondCursor;
			m_secondCursor = swap;
			m_isTail = true;
			m_position++;
			return true;
		} else {
			m_length = m_position;
			return false;
		}
	}

	public void setItem(XDMCursor item, int index) {
		// setting an item into a union cursor is not supported
		throw new XDMException(XMLMessages.createXMLMessage("ERR_SYSTEM",
				"Method setItem() is not supported for XDMUnionCursor."));
	}

	/**
	 * Walks to the end, where nextNode() records m_length, then puts back both positions and
	 * m_position.
	 */
	public int getLength() {
		if (m_length < 0) {
			if (!isEmpty()) {
				int pos = m_position;
				int ipos = m_currentCursor.getCurrentPos();
				int ipos2 = m_secondCursor.getCurrentPos();
				XDMCursor cur = m_currentCursor;
				XDMCursor sec = m_secondCursor;
				boolean tail = m_isTail;
				while (nextNode())
					;
				m_currentCursor = cur;
				m_secondCursor = sec;
				m_isTail = tail;
				m_currentCursor.setCurrentPos(ipos);
				m_secondCursor.setCurrentPos(ipos2);
				m_position = pos;
			}
		}
		return m_length;
	}

	public boolean setCurrentPos(int pos) {

		// make sure we don't get into an infinite loop
		// if pos is beyond end of cursor.
		if (pos < m_position) {
			resetIteration();
		}

		while (pos > m_position) {
			if (!nextNode()) {
				break;
			}
		}

		return (pos == m_position);
	}

	public void resetIteration() {
		// advance/reverse to the state where current is on the first.
		m_currentCursor.resetIteration();
		m_secondCursor.resetIteration();

		// neat trick, if current is empty, then swap.
		if ((m_currentCursor != m_origFirst) || m_currentCursor.isEmpty()) {
			XDMCursor swap = m_currentCursor;
			m_currentCursor = m_secondCursor;
			m_secondCursor = swap;
		}

		// set up the initial position/state
		m_isTail = m_secondCursor.isEmpty();
		if (m_isTail && m_currentCursor.isEmpty()) {
			m_position = 0;
			m_length = 0;
		} else {
			m_length = -1;
			m_position = 1;
		}
	}

	public XDMCursor cloneXDMCursor() {
		return (XDMCursor) clone();
	}

	public Object clone() {
		XDMUnionCursor copy = (XDMUnionCursor) super.clone();
		if (m_secondCursor != null)
		{
			copy.m_secondCursor = m_secondCursor.cloneXDMCursor();
		}

		// determine the guy to be marked orig first.
		copy.m_origFirst = (m_origFirst == m_currentCursor) ? copy.m_currentCursor
				: copy.m_secondCursor;
		return copy;
	}

	public XDMCursor cloneWithReset() throws CloneNotSupportedException {
		XDMCursor it = cloneXDMCursor();
		it.resetIteration();
		return it;
	}

	public void setShouldCacheNodes() {
		m_currentCursor.setShouldCacheNodes();
		m_secondCursor.setShouldCacheNodes();
	}

	public boolean isMutable() {
		return false;
	}

	// return the position as an int
	public int getCurrentPos() {
		return m_position;
	}

	public boolean isReverseEnumerated() {
		return false;
	}

	// with native_it a new union cursor is built over both new contexts,
	// otherwise both sides are re-targeted in place
	public XDMCursor newContext(XDMCursor context, Object newContextInfo,
			boolean native_it) {

		if (native_it) {
			return new XDMUnionCursor(m_currentCursor.newContext(context, newContextInfo, true),
					m_secondCursor.newContext(context, newContextInfo, true), m_keepDocOrdered, m_keepUnique);
		} else {
			m_currentCursor = m_currentCursor.newContext(context, newContextInfo, false);
			m_secondCursor = m_secondCursor.newContext(context, newContextInfo, false);

			// The second side goes in front if current is empty or comes later in the document.
			if (!m_secondCursor.isEmpty() 
					&& (m_currentCursor.isEmpty() || (m_currentCursor.relativeDocOrder(m_secondCursor) > 0))) 
			{
				XDMCursor swap = m_currentCursor;
				m_currentCursor = m_secondCursor;
				m_secondCursor = swap;
			}
			m_origFirst = m_currentCursor;

			// set up the initial position/state
			m_isTail = m_secondCursor.isEmpty();
			if (m_isTail && m_currentCursor.isEmpty()) {
				m_position = 0;
				m_length = 0;
			} else {
				m_length = -1;
				m_position = 1;
			}
		}
		return this;
	}

	public boolean isEmpty() {
		boolean isEmpty = (m_length == 0)
				|| (m_currentCursor.isEmpty() && m_secondCursor.isEmpty());
		// Caches emptiness so later calls return at once.
		if (isEmpty)
			m_length = 0;
		return isEmpty;
	}
}
