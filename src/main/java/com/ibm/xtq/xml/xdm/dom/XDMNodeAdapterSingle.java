package com.ibm.xtq.xml.xdm.dom;

import com.ibm.xtq.xml.datamodel.XItem;
import com.ibm.xtq.xml.datamodel.XNode;
import com.ibm.xtq.xml.datamodel.XSequence;
import com.ibm.xtq.xml.types.ItemType;
import com.ibm.xtq.xml.types.TypeError;
import com.ibm.xtq.xml.xdm.XDMCursor;
import com.ibm.xtq.xml.xdm.XDMException;
import com.ibm.xtq.xml.xdm.XDMManagerFactory;
import com.ibm.xtq.xml.xdm.XDMWSFilter;
import com.ibm.xtq.xml.xdm.res.XMLMessages;

import org.w3c.dom.Node;

/******
 * The purpose of this item is to provide an absolutely minimal class for
 * which something meaningfully can be done when running expression passthrough.
 * Since we aren't actually using the class for anything other than its
 * Node, skip as much of the overhead of the XNodeImplIterable as possible. 
 */
public class XDMNodeAdapterSingle extends XDMNodeAdapter {

  public XDMNodeAdapterSingle(XDMManagerFactory managerFactory, XDMWSFilter wsfilter, int maxLocalNameNumber) {
    super(managerFactory, wsfilter, maxLocalNameNumber);
  }

  public XDMNodeAdapterSingle(XDMManagerFactory managerFactory, Node curNode, XDMWSFilter wsfilter, int maxLocalNameNumber) {
    super(managerFactory, wsfilter, maxLocalNameNumber);
    m_currentNode = curNode;
  }

  XDMNodeAdapterSingle(XDMDocumentState dstate, Node curNode) {
    super(dstate);
    m_currentNode = curNode;
  }

  public XDMCursor cloneXDMCursor() {
    try{
    return (XDMCursor)clone();
    }catch (CloneNotSupportedException e){
    throw new RuntimeException(e.getMessage());
    }
  }
  
  public XDMCursor getIterationRoot() {
    try{
   return cloneWithReset();
    }
    catch (CloneNotSupportedException e)
    {
      throw new RuntimeException(e.getMessage());
    }
  }
  

  /**
   * This adapter holds at most one node, so there is nothing to rewind. nextNode is always false
   * and the position is always 1.
   */
  public void resetIteration()
  {
    // NOP    
  }

  public int getAxis()
  {
    return 13;
  }

  public int getCurrentPos(){return 1;}
  
  /**
   * The length is 1 while a node is held and 0 otherwise.
   */
  public int getLength(){return m_currentNode == null? 0: 1;}

  public boolean isEmpty()
  {
    return m_currentNode == null;
  }

  public XDMCursor item(int arg)
  {    
    // Only index 0 is valid, and it yields this adapter itself.
    return arg == 0? this: null;
  }
  
  public boolean nextNode(){return false;}

  public boolean setCurrentPos(int arg){return false;}

  public XDMCursor newContext(XDMCursor proxy, Object contextNode, boolean copy)
  {
    Node node = proxy.getNode();
    // With copy, a fresh single-node adapter is made on proxy's node. Otherwise this adapter is
    // repointed to that node and returned.
    if(copy)
    {
      return new XDMNodeAdapterSingle(m_dstate, node);
    }
    m_currentNode = node;
    return this;
  }

  /**
   * This overrides and doesn't simply wrap in an XNodeFull, in order
   * to allow the XNodefull to get metadata from this, for a
   * sutible interpretation of the get* functions.
   */
  public XItem getCurrentItem()
  {
    // A new XNode wraps this adapter on every call, and none is cached.
    return new XNode(this);
  }  

  
  /**
   * This overrides and doesn't simply wrap in an XNodeFull, in order
   * to allow the XNodefull to get metadata from this, for a
   * sutible interpretation of the get* functions. 
   * 
   * @see com.ibm.xtq.xml.datamodel.XSequence#getSingleton()
   */
  public XItem getSingleton(boolean flag) throws TypeError
  {
     // Like getCurrentItem, the flag is not used, and a new XNode wraps this adapter.
     return new XNode(this);
  }

  
  
  public boolean isSingleton()
  {
  if(!isEmpty())
    return true;
    
  return false;
  }

  public boolean next()
  {
    return nextNode();
  }

  public int typeMatches(ItemType expectedType, int contextCode)
  {
    // Type matching is not offered here. Any call throws.
    throw new  XDMException(XMLMessages.createXMLMessage("ERR_SYSTEM",
        "typeMatches() not supported!"));
  }

  public XSequence setAtomized()
  {
    // No separate atomized sequence is built; this adapter itself is returned.
    return this;
  }
  
  public boolean isReverseEnumerated(){return false;}


}
