package com.ibm.xtq.xml.xdm.ref;

public class XDMLocPathCursor extends XDMCursorProxyCursor {

	com.ibm.xtq.xml.xdm.XDMCursor path[];
	int m_lastCursor;
	int m_position = 0; // zero means no node was found for the current context

	boolean m_isDocOrdered;
	boolean m_isDocOrderedUnique = true;
	boolean m_multiUp = false;
	boolean m_multiDown = false;
	/** creates the cursor. The capacity is how many cursors need to be supported
	 */
	public XDMLocPathCursor(int capacity,
			com.ibm.xtq.xml.xdm.XDMCursor currentCursor,
			Object startNode) {
		// this is a sort of wrapper for the last cursor in the chain
		super(currentCursor);
		// A capacity of zero or less falls back to 10 slots.
		path = new com.ibm.xtq.xml.xdm.XDMCursor[(capacity > 0)?capacity:10];
		// index 0 is actually at the lowest level. 
		// index m_lastCursor is the highest level and is what all navigation goes through
		path[0] = currentCursor;
		m_lastCursor = 0;
		updateStaticDocOrder(0);// init the state
	}
	
	public void addCursor(com.ibm.xtq.xml.xdm.XDMCursor nextCursor){
		// Grows to ten more slots than needed. With 10 slots, adding the 11th cursor (m_lastCursor
		// 10) makes an array of 20.
		if(++m_lastCursor >= path.length){
			// it isn't big enough. Make a new array and copy the old ones in
			com.ibm.xtq.xml.xdm.XDMCursor newPath[] = new com.ibm.xtq.xml.xdm.XDMCursor[m_lastCursor+10];			
			System.arraycopy(path, 0, newPath, 0, path.length);
			path = newPath;
		}
		path[m_lastCursor] = nextCursor;
		m_currentCursor = nextCursor;	
		// Only the new level is folded into the flags kept from the earlier levels.
		updateStaticDocOrder(m_lastCursor);
	}

	public int getAxis(){return 20;}

	public boolean isDocOrdered() {
		return m_isDocOrdered;
	}
	public void setShouldCacheNodes () {
	}
	
	public boolean isMutable() {
		return true;
	}
	public int getCurrentPos() {
		return m_position;
	}
	public boolean setDocOrdered(){
		if(m_isDocOrdered == false){
			boolean ordered = true;
			for(int index = m_lastCursor; index >= 0; index --){
				ordered &= path[index].setDocOrdered();
			}
			updateStaticDocOrder(0);
		}
		return m_isDocOrdered;
	}
	public boolean setDocOrderedUnique(){
		boolean unique = true;
			for(int index = m_lastCursor; index >= 0; index --){
				unique &= path[index].setDocOrderedUnique();
			}
			updateStaticDocOrder(0);
			return m_isDocOrderedUnique;
	}
	public boolean isUniqueNodes(){
		return m_isDocOrderedUnique;
	}
	/**
	 * The flags are sticky. Once any step went up, a later downward step clears uniqueness, and
	 * the reverse also holds. The scan stops as soon as uniqueness is lost.
	 */
	void updateStaticDocOrder(int start){
		// works out from the axes of the path whether the result is in document order and unique
		if(start <= 0){
			// means we have to clear the static values and come up with new ones.
			m_multiUp = m_multiDown = false;
			// The starting order comes from the top level cursor, which all navigation goes
			// through.
			m_isDocOrdered = path[m_lastCursor].isDocOrdered();
			m_isDocOrderedUnique = true;
			start = 0;
		}
		for(; (m_isDocOrderedUnique) && (start <= m_lastCursor); start ++){
			com.ibm.xtq.xml.xdm.XDMCursor cursor = path[start];
			switch(cursor.getAxis()){
				case 0:	
				case 1:
					m_multiUp = true;	// goes up the tree
					m_isDocOrderedUnique &= !m_multiDown;
				break;
				case 2:
				case 3:
				case 8:
				case 9:
					m_multiDown = true;	// goes down the tree
					m_isDocOrderedUnique &= !m_multiUp;
				break;
				case 4:
				case 5:
				case 14:
				case 16:
				case 17:
				case 18:
					m_multiDown = true;	// goes down the tree
					m_isDocOrderedUnique &= !m_multiUp;
				break;
				case 6:
				case 11:
				case 15:
					// could be a few nodes in here
					m_isDocOrderedUnique &= !(m_multiUp|m_multiDown);
					m_multiDown = m_multiUp = true;
				break;
				case 7:
				case 12:
					m_isDocOrderedUnique &= !(m_multiUp|m_multiDown);
					m_multiDown = true;
				break;
				case 10:
					m_isDocOrderedUnique &= !m_multiDown;
				break;
				case 13:
				case 19:
					// do nothing
				break;
				// Unlisted axes count as moving both ways and add their own order and uniqueness.
				// This includes nested path and match cursors, whose axis is 20.
				default:
					m_multiDown = m_multiUp = true;
					
					// see if they are ordered by themselves.
					m_isDocOrdered &= cursor.isDocOrdered(); 
					m_isDocOrderedUnique &= cursor.isUniqueNodes();
					
				break;
			}
		}
		
		// Document order is never claimed for a result that may hold duplicates.
		m_isDocOrdered &= m_isDocOrderedUnique;
	}

	public boolean isEmpty(){
		// newContext sets m_position to 1 only when every level found a node, so 0 means no
		// result.
		return m_position == 0;
	}
	/** goes to the next node by advancing the last cursor, falling back to a lower level cursor
	 * when a level runs out and then giving the higher levels a new context from it.
	 */
	public boolean nextNode(){
		// the cursor is supposed to be sitting on a valid location
		if(m_position == 0){
			return false;	// no cursors in this node set
		}
		int index = m_lastCursor;
		{
			boolean retval = path[index].nextNode();
					// Backtracking walk. A failed level drops to the one below it. A success below
					// climbs back up by giving the next level a new context. Only exhausting level
					// 0 ends the iteration.
					while(index >= 0){
						if(retval == false){
							// goto the next one down the list.
							index --;
							if(index>=0){
								retval = path[index].nextNode();
							}
						}else{
							if(index == m_lastCursor){
								m_currentCursor = path[index];
								m_position ++;
								return true;
							}
							// have to point the next guy's get data here
							// we know the last one was a success, so this is a new context on it.
							path[++index] = path[index].newContext(path[index-1], null, false);
							// An empty upper level counts as a failure, so the level below is
							// advanced again.
							retval = !path[index].isEmpty();
						}
					}
					return false;
				}
	}

	public com.ibm.xtq.xml.xdm.XDMCursor newContext(com.ibm.xtq.xml.xdm.XDMCursor startNode, Object frag, boolean copy){
		if(copy == true){
			com.ibm.xtq.xml.xdm.XDMCursor newpath = path[0].newContext(startNode, frag, true);
			// Builds an independent chain in which each level takes its context from the copy
			// below it. This cursor is left unchanged.
			XDMLocPathCursor retval = new XDMLocPathCursor(path.length,newpath, null);
			boolean found = !newpath.isEmpty();
			for(int index = 1; index <= m_lastCursor; index ++){
				newpath = path[index].newContext(newpath,null, copy);
				retval.addCursor(newpath);
				found &= !newpath.isEmpty();
			}
			retval.m_position = found ? 1 : 0;
			return retval;
		}else{
			for(int index = 0; index <= m_lastCursor; index ++){
				// Level 0 gets startNode, and each higher level gets the level below it as
				// context.
				path[index] = path[index]. newContext(startNode, frag, copy);
				if(path[index].isEmpty()){
					// If we don't find a node at this level, don't go searching the
					//  other levels
					m_position = 0;
					return this;
				}
				startNode = path[index];
			}
			m_currentCursor = path[m_lastCursor];// set the current cursor to the last one
			m_position = 1;
		}
		return this;
	}

	public com.ibm.xtq.xml.xdm.XDMCursor cloneXDMCursor(){
		XDMLocPathCursor retval = new XDMLocPathCursor(path.length, path[0].cloneXDMCursor(), null);
		for(int index = 1; index <= m_lastCursor; index ++){
			retval.addCursor(path[index].cloneXDMCursor());
		}
		retval.m_position = m_position;
		return retval;
	}
	public Object clone(){
		return cloneXDMCursor();
	}
	public com.ibm.xtq.xml.xdm.XDMCursor cloneWithReset() throws CloneNotSupportedException{
		// only the first cursor is cloned, the later ones get new contexts on it
		com.ibm.xtq.xml.xdm.XDMCursor curs = path[0].cloneWithReset();
		XDMLocPathCursor retval = new XDMLocPathCursor(path.length, curs, null);
		boolean found = !curs.isEmpty();
		for(int index = 1; index <= m_lastCursor; index ++){
			com.ibm.xtq.xml.xdm.XDMCursor nextStep = path[index].newContext(curs, null, true);
			retval.addCursor(nextStep);
			curs = nextStep;
			found &= !curs.isEmpty();
		}
		retval.m_position = found ? 1 : 0;
		return retval;
	}
	
	public void resetIteration(){
		path[0].resetIteration();
		// Re-deriving every upper level from level 0 also restores m_position to 1, or to 0 if
		// nothing is found.
		m_position = 0;
		for(int index = 1; index <= m_lastCursor; index ++){
			if(path[index-1].isEmpty()){
				return;
			}
			path[index] = path[index].newContext(path[index-1], null, false);
		}
		if(path[m_lastCursor].isEmpty()){
			return;
		}
		m_currentCursor = path[m_lastCursor];
		m_position = 1;
	}
	public boolean isReverseEnumerated() {
		return false;
	}
}
