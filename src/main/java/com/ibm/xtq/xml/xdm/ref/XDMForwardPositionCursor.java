package com.ibm.xtq.xml.xdm.ref;

/** Keeps track of the position of a cursor in a sequence. This cursor passes
 * through the element navigation unmodified, but counts the position by
 * the number of times nextNode succeeds.
 */
public class XDMForwardPositionCursor extends XDMCursorProxyCursor {
	int m_position = 0;
	int m_length = - 1;
	public XDMForwardPositionCursor(com.ibm.xtq.xml.xdm.XDMCursor cursor){
		super(cursor);
	}
	public com.ibm.xtq.xml.xdm.XDMCursor newContext(com.ibm.xtq.xml.xdm.XDMCursor startNode, Object frag, boolean copy){
		// With no wrapped cursor yet, startNode itself is adopted rather than given a new context.
		// The position restarts at 0, so the first node reports position 1.
		if((copy == false)&&(m_currentCursor == null)){
			m_currentCursor = startNode;	// only going to do next next on this one
			m_position = 0;
			return this;
		}else if(copy == false){
			m_position = 0;
			m_currentCursor = m_currentCursor.newContext(startNode, null, false);
			return this;
		}else{
			// The copy path leaves this cursor untouched. Only the clone gets the new context and
			// a restarted position.
			XDMForwardPositionCursor retval = (XDMForwardPositionCursor)cloneXDMCursor();
			retval.m_currentCursor = retval.m_currentCursor.newContext(startNode);
			retval.m_position = 0;
			return retval;
		}
	}
	public boolean nextNode(){
		if(m_currentCursor.nextNode() == true){
			// Counts only successful advances, so position tracks how many nodes have been passed.
			m_position ++;
			return true;
		}else{
			return false;
		}
	}
	public int getCurrentPos(){
		return m_position+1;// positions are one based
	}
	public boolean setCurrentPos(int pos){
		if(super.setCurrentPos(pos) == true){
			// Stored zero based and updated only when the wrapped cursor accepted the move.
			// setCurrentPos(3) stores 2, and getCurrentPos returns 3 again.
			m_position = pos-1;
			return true;
		}else{
			return false;
		}
	}
	public Object clone(){
		return super.clone();
	}
	public com.ibm.xtq.xml.xdm.XDMCursor cloneXDMCursor(){
		XDMForwardPositionCursor retval = new XDMForwardPositionCursor((m_currentCursor.cloneXDMCursor()));
		// Copying position keeps the clone reporting the same current position as this cursor.
		retval.m_length = m_length;
		retval.m_position = m_position;
		return retval;
	}
	public com.ibm.xtq.xml.xdm.XDMCursor cloneWithReset(){
		com.ibm.xtq.xml.xdm.XDMCursor retval = cloneXDMCursor();
		retval.resetIteration();
		return retval;
	}
	public int getLength(){
		return m_currentCursor.getLength();
	}
	public boolean isEmpty(){
		return m_currentCursor.isEmpty();
	}
	public void resetIteration(){
		m_currentCursor.resetIteration();
		m_position = 0;
	}
	public boolean isDocOrdered(){
		return m_currentCursor.isDocOrdered();
	}
	public boolean isUniqueNodes(){
		return m_currentCursor.isUniqueNodes();
	}
	public boolean setDocOrdered(){
		return m_currentCursor.setDocOrdered();
	}
	public boolean setDocOrderedUnique(){
		return m_currentCursor.setDocOrderedUnique();
	}
	
	/** This cursor does not cache the matched nodes.
	 */
	public void setShouldCacheNodes () {
	}
}
