package com.ibm.xtq.xml.xdm.ref;

import com.ibm.xtq.xml.xdm.XDMNode;

// returns true if the context node is in the iterator value
public class XDMMatchCursor extends XDMCursorProxyCursor{
	XDMNode m_match;
	int m_position;
	boolean m_matched;// faster than checking the position all the time
	//assumes the input to the proxy is the source starting set
	//takes the content of matchCursor and finds it in the cursor.
	public XDMMatchCursor(com.ibm.xtq.xml.xdm.XDMCursor proxyCursor,
			com.ibm.xtq.xml.xdm.XDMCursor matchCursor) {
		super(proxyCursor);
		m_currentCursor = proxyCursor;
		// The match node is taken once here, and every later context searches for this same node.
		m_match = matchCursor.singleNode();
		init();
	}
	public com.ibm.xtq.xml.xdm.XDMCursor newContext(
			com.ibm.xtq.xml.xdm.XDMCursor startNode, Object frag, boolean copy) {
		if(copy == false && m_currentCursor == null){
			m_currentCursor = startNode;
			init();
			return this;
		}else{
			m_currentCursor = m_currentCursor.newContext(startNode, frag, false);
			init();
			return this;
		}
	}
	/**
	 * Scans the wrapped cursor from its start and records the one based position of the match
	 * node. If it is the third node, the position is 3. It is 0 when the node is absent.
	 */
	private void init(){
		m_position = 0;
		boolean found = true;
		if(m_currentCursor.isEmpty() == false){
			do{
				m_position ++;
			}
			while((!m_currentCursor.isSameNode(m_match)) && (found = m_currentCursor.nextNode()));
			m_matched = found;
			if(m_matched == false){
				m_position = 0;
			}
		}else{
			m_matched = false;
		}
	}
	public boolean nextNode() {
		// This cursor holds at most the matched node, so it never advances.
		return false;
	}
	public int getCurrentPos() {
		return m_position;
	}
	/**
	 * @param pos one based position
	 * @return true if the match node was found
	 */
	public boolean setCurrentPos(int pos){
		// pos is not used. The call succeeds only when the match was found.
		return ((m_position > 0)&&(m_matched == true));
	}
	public boolean isEmpty() {
		return ! m_matched;
	}
	public int getAxis() {
		return 20;
	}
	public Object clone(){
		XDMMatchCursor retval = (XDMMatchCursor)super.clone();
		retval.m_currentCursor = m_currentCursor.cloneXDMCursor();
		return retval;
	}
	public com.ibm.xtq.xml.xdm.XDMCursor cloneXDMCursor(){
		// The wrapped cursor is replaced by its own clone, so the copy's scan state is separate
		// from this one.
		XDMMatchCursor retval = (XDMMatchCursor)super.clone();
		retval.m_currentCursor = m_currentCursor.cloneXDMCursor();
		return retval;

	}
	public com.ibm.xtq.xml.xdm.XDMCursor cloneWithReset(){
		return cloneXDMCursor();
	}
	public void resetIteration(){
	}

	public com.ibm.xtq.xml.xdm.XDMCursor item(int index){
		
		// Only index 1 exists, and only when the node matched.
		return ((index == 1)&&(m_matched))?this:null;
	}
	public int getLength() {
		return m_currentCursor.getLength();
	}
	public boolean isDocOrdered() {
		return true;
	}
	public boolean isUniqueNodes() {
		return true;
	}
	public boolean setDocOrdered(){
		return true;
	}
	public boolean setDocOrderedUnique(){
		return true;
	}
	
	public void setShouldCacheNodes() {
	}
	
	public void allowDetachToRelease(boolean mopping) { 
	}
	public boolean isReverseEnumerated() {
		return false;
	}
}
