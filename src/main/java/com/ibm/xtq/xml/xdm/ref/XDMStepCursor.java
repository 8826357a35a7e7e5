/*
 * Flattens a step over a source cursor: for each source node the step cursor is re-targeted at it
 * and its nodes are returned in turn. Source nodes whose step result is empty are skipped, and
 * m_position counts returned nodes across all source nodes. m_length stays -1 until getLength()
 * counts to the end or isEmpty() finds no source nodes.
 */
package com.ibm.xtq.xml.xdm.ref;

import com.ibm.xtq.xml.xdm.XDMCursor;

public class XDMStepCursor extends XDMCursorProxyCursor {
	protected int m_position = 0;

	// if we discover the length, set to other than -1
	protected int m_length = -1;

	protected XDMCursor m_source;

	/**
	 * Stays false with the two-argument constructor; it is reported by both isDocOrdered() and
	 * isUniqueNodes().
	 */
	private boolean isDocOrder;

	// this is the default constructor for all contexts
	public XDMStepCursor(XDMCursor context, XDMCursor cursor) {
		super(cursor);
		this.m_source = context;
		init();
	}
	
	public XDMStepCursor(XDMCursor context, XDMCursor cursor, boolean isDocOrdered) {
		super(cursor);
		this.m_source = context;
		this.isDocOrder = isDocOrdered;
		init();
	}

	public XDMCursor newContext(XDMCursor context, Object aux,
			boolean native_it) {

		// On the first call with no source yet, the context is adopted and the step re-targeted
		// without running init() or clearing the counters.
		if (!native_it && this.m_source == null) {
			this.m_source = context;
			m_currentCursor = m_currentCursor.newContext(this.m_source);
			return this;
		}

		XDMStepCursor result = native_it ? (XDMStepCursor) cloneXDMCursor()
				: this;
		result.m_source = result.m_source.newContext(context);
		result.m_length = -1;
		result.m_position = 0;

		result.init();

		return result;
	}

	private void init() {
		boolean isFirst = !m_source.isEmpty();
		while (isFirst) {
			// The step is re-targeted in place at the current source node, so it yields that
			// node's results.
			m_currentCursor = m_currentCursor.newContext(m_source, null, false);
			if (!m_currentCursor.isEmpty()) {
				m_position = 1;
				return;
			}
			isFirst = m_source.nextNode();
		}
		m_length = 0;
		return;
	}

	public boolean nextNode() {
		for (;;) {

			// Nodes left in the current step result are used before the source advances; an
			// exhausted source returns false without setting m_length.
			if ((!m_currentCursor.isEmpty()) && m_currentCursor.nextNode()) {
				m_position++;
				return true;
			}
			if ((m_source.isEmpty()) || !m_source.nextNode()) {
				return false;
			}
			// newContext() since the source cursor can really be an
			// iterator...
			m_currentCursor = m_currentCursor.newContext(m_source);

			if (!m_currentCursor.isEmpty()) {
				m_position++;
				return true;
			}
		}
	}

	protected XDMStepCursor(XDMCursor cursor) {
		super(cursor);
	}

	@Override
	public XDMCursor cloneXDMCursor() {
		XDMStepCursor copy = new XDMStepCursor(m_currentCursor
				.cloneXDMCursor());
		copy.m_length = m_length;
		copy.m_position = m_position;
		copy.isDocOrder = isDocOrder;
		copy.m_source = m_source.cloneXDMCursor();

		return copy;
	}

	public Object clone() {
		return cloneXDMCursor();
	}

	public XDMCursor cloneWithReset() {
		XDMCursor it = cloneXDMCursor();
		it.resetIteration();
		return it;
	}

	public void setShouldCacheNodes() {

	}

	/**
	 * Counts by running to the end, then puts back the source cursor, the step cursor and m_position.
	 */
	public int getLength() {
		if (m_length < 0) {
			if (!isEmpty()) {
				int pos = m_position;
				// Clones of both cursors are taken before the run so the exact iteration state can
				// be put back afterwards.
				XDMCursor src = m_source.cloneXDMCursor();
				XDMCursor cur = m_currentCursor.cloneXDMCursor();
				while (nextNode())
					;
				m_source = src;
				m_currentCursor = cur;
				m_length = m_position;
				m_position = pos;
			}
		}
		return m_length;
	}

	public boolean isEmpty() {
		if (m_length == 0) {
			return true;
		}
		if ((m_length <= 0) && (m_position <= 0)) {
			if (m_source.isEmpty()) {
				m_length = 0;
				return true;
			}
			return false;
		} else {
			return false;
		}
	}

	public void resetIteration() {
		m_source.resetIteration();
		if (!m_source.isEmpty()) {
			init();
		}
	}

	public boolean setCurrentPos(int pos) {
		if (m_currentCursor == null) {
			return (pos == 0);
		}

		if (m_position < pos) {
			while (true) {
				// Stops as soon as pos is reached or the cursor runs out; a pos at or before
				// m_position does nothing.
				if (!nextNode() || (m_position >= pos)) {
					break;
				}
			}
		}
		return !isEmpty();
	}

	public int getCurrentPos() {
		return m_position;
	}

	public boolean isDocOrdered() {
		return isDocOrder;
	}

	public boolean isReverseEnumerated() {
		return false;
	}

	public boolean isUniqueNodes() {
		return isDocOrder;
	}

	/**
	 * Asks both underlying cursors to order themselves but still reports false and leaves
	 * isDocOrder unchanged.
	 */
	public boolean setDocOrdered() {
		m_source.setDocOrdered();
		m_currentCursor.setDocOrdered();
		return false;
	}

	public boolean setDocOrderedUnique() {
		return false;
	}
}
