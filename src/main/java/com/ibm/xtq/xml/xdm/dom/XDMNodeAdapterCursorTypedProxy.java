package com.ibm.xtq.xml.xdm.dom;

import com.ibm.xtq.xml.xdm.XDMCursor;
import com.ibm.xtq.xml.xdm.ref.XDMCursorProxyCursor;

/**
 * Wraps a cursor and lets through only nodes whose type matches m_type. Positions count matching
 * nodes only, from 0.
 */
public class XDMNodeAdapterCursorTypedProxy extends XDMCursorProxyCursor
{

  /** The expanded type which the iteration matches against */
  protected final int m_type;

  /** The Document State, includes the proper instance of the factory */
  protected final XDMDocumentState m_dstate;

  /**  Current position of this cursor on TypedIterator */
  protected short m_position = -1;

  /** Length of this iterator on the XPath axis. */
  protected short m_length = -1;

  /** Node type, local name and namespace of m_type, cached for the type test */
  protected final short m_testNodeType;  
  protected final String m_testLocalName;  
  protected final String m_testURI;  
  
  public XDMNodeAdapterCursorTypedProxy(
    XDMDocumentState dstate,
    XDMCursor cursor,
    int type)
  {
    super(cursor);

    m_type = type;
    m_dstate = dstate;

    // The node type, and for named types the local name and namespace, are looked up once here, so
    // that each type test avoids repeating the lookup.
    m_testNodeType = m_dstate.getType(m_type);
    // Types from 14 on are named and are tested by local name and namespace
    if ( m_type>=14 )
    {
      m_testLocalName = m_dstate.getLocalName(m_type);
      m_testURI = m_dstate.getNamespace(m_type);
    }
    else
    {
      m_testLocalName = null;
      m_testURI = null;
    }
  }

  /**
   * Set the iterator to the next node on the axis to be iterated.
   *
   * @return true if a next typed node was found.
   */
  public boolean nextNode(){
  // Non-matching nodes are skipped. m_position advances only on a match, so it stays the 0-based
  // index among matching nodes.
  while (m_currentCursor.nextNode())
    {
      if (isTypeEq(m_currentCursor, m_type, m_testNodeType, m_testLocalName, m_testURI))
      {
        // Increment the current position in the node set.
        m_position++;
        // Return it for the iteration.
        return true;
      }
    }
    return false;
  }
  
  boolean isTypeEq(XDMCursor toTest, int type, short testNodeType, String testLocalName, String testURI)
  {
    // Below 14 the node type is compared directly. From 14 on, the cached name and namespace go to
    // the expanded-type match.
    if ( type>=14 )
      return toTest.matchesExpandedType(type, testNodeType, testLocalName, testURI);
    else
      return toTest.getNodeType() == type;
  }

  /**
   * Delegates to the wrapped cursor.
   */
  public boolean expandedTypeIs(int desiredExpType)
  {
    return m_currentCursor.expandedTypeIs(desiredExpType);
  }

  /**
   * Override of Cursor's resetIteration, since in the normal iteration
   * model that would return the current node to the root (or context) node,
   * but in the model of this iterator (which is typed) we must go to the
   * first node that can validly be returned, and make that be the current
   * node.
   */
  public void resetIteration()
  {
    super.resetIteration();
    // After the reset the inner cursor may already sit on a match, so the test comes before
    // advancing. nextNode, by contrast, advances first.
    if ( !m_currentCursor.isEmpty() )
    {
      do
      {
        if (isTypeEq(m_currentCursor, m_type, m_testNodeType, m_testLocalName, m_testURI))
        {
          m_position = 0;
          return;
        }
      }
      while (m_currentCursor.nextNode());
    }
    // if no node is found, current node set to empty list
    ((XDMNodeAdapter)m_currentCursor).setCurrentNode(null);

  }

  public int getAxis()
  {
    if (m_currentCursor == null)
      return -1;
    return m_currentCursor.getAxis();
  }
  
  
  public XDMCursor newContext(XDMCursor proxy, Object contextNode, boolean copy){
  // When copying, or when an inner cursor already exists, a new typed proxy is built around the
  // inner cursor's new context. It is reset so it starts on the first match. Otherwise this proxy
  // adopts proxy as its inner cursor.
  if(copy || m_currentCursor != null) {
      
    XDMCursor llc = m_currentCursor != null ? m_currentCursor.newContext(proxy, contextNode, copy) : proxy;
    XDMCursor result = new XDMNodeAdapterCursorTypedProxy(m_dstate,llc, m_type);
    result.resetIteration();
    return result;
  }
    this.m_currentCursor = proxy;
    resetIteration();
    // The cached length belongs to the old inner cursor, so it is cleared.
    m_length = -1;
    return this;
  }
  
  public boolean setDocOrdered()
  {
    if (m_currentCursor == null)
      return true;
    boolean result = m_currentCursor.setDocOrdered();
   // The proxy moves to the first match only if the inner cursor accepted document order and is
   // not empty. If nothing matches, false is returned.
   if( result && !m_currentCursor.isEmpty() )
    {
      do
      {
        if (isTypeEq(m_currentCursor, m_type, m_testNodeType, m_testLocalName, m_testURI))
        {
          m_position = 0;
          return result;
        }
      }
      while (m_currentCursor.nextNode());
    }
    // if no node is found, current node set to empty list
    ((XDMNodeAdapter)m_currentCursor).setCurrentNode(null);
    return false;
  }

  
  /*
   * This method resets itteration for the Cursor to the first call to nextNode beginning at 1.
   * Subsequent calls to nextNode, single or iterating, are based on this reset position.
   */
  public boolean setCurrentPos(int pos)
  {
    // With no inner cursor, only position -1 counts as reachable.
    if(m_currentCursor == null) 
      return pos == -1? true: false;
    resetIteration();
    if(isEmpty()) return false;
      // Positions are 1-based, and the reset leaves position 1 on the first match. For example,
      // pos 3 needs two successful nextNode calls. Fewer matches give false.
      int i = 1;
      for(; i < pos && nextNode(); i++){}
      return i == pos;
  }
  
  

  public int getCurrentPos()
  {
    return m_position + 1;
  }

  public int getLength() {
    if(m_length != -1)return m_length;
    if(m_currentCursor == null) return 0;
    // The count runs on a clone, and afterwards the saved cursor and position are restored, so the
    // caller's iteration is undisturbed. Starting at position 0 with two more matches, m_position
    // ends at 2 and the length is 3. The result stays cached until newContext clears it.
    XDMCursor preLength = m_currentCursor;
    short savePos = m_position;
    try{
    m_currentCursor = (XDMCursor)m_currentCursor.clone();
    }catch (CloneNotSupportedException e){}
    while(nextNode()){};
    m_length = m_position;
    ++m_length;
    m_position = savePos;
    m_currentCursor = preLength;
    return m_length;
  }

}
