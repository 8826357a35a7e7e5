package com.ibm.xtq.xml.xdm.dom;

import com.ibm.xtq.xml.datamodel.XItem;
import com.ibm.xtq.xml.datamodel.XNode;
import com.ibm.xtq.xml.datamodel.XSequence;
import com.ibm.xtq.xml.types.ItemType;
import com.ibm.xtq.xml.types.TypeError;
import com.ibm.xtq.xml.xdm.XDMCursor;
import com.ibm.xtq.xml.xdm.XDMException;
import com.ibm.xtq.xml.xdm.XDMManagerFactory;
import com.ibm.xtq.xml.xdm.XDMNodeVisitor;
import com.ibm.xtq.xml.xdm.XDMTreeWalker;
import com.ibm.xtq.xml.xdm.XDMWSFilter;
import com.ibm.xtq.xml.xdm.res.XMLMessages;

import org.w3c.dom.Node;

/**
 * The XDM TreeWalker is meant to be used by Tree populators so that they can fit the XDMManager
 * paradigm.
 * Comments are:
 * * It should not have the retention methods, this is the responsibility of the NodeProvider
 * * It should support the all the navigation methods.   
 */
public class XDMNodeAdapterTreeWalker extends XDMNodeAdapter implements XDMTreeWalker
{
  public XDMNodeAdapterTreeWalker(
    XDMManagerFactory managerFactory,
    Node node,
    XDMWSFilter filter,
    int maxLocalNameNumber)
  {
    super(managerFactory, filter, maxLocalNameNumber);
    m_currentNode = node;
  }

  XDMNodeAdapterTreeWalker(XDMDocumentState dstate, Node node)
  {
    super(dstate);
    m_currentNode = node;
  }

  /* (non-Javadoc)
   * @see com.ibm.xtq.xml.xdm.XDMCursor#newContext(com.ibm.xtq.xml.xdm.XDMCursor, java.lang.Object, boolean)
   */
  
  public XDMCursor newContext(XDMCursor proxy, Object contextNode, boolean retainCursor)
  {
    // This walker carries no iteration. newContext, getIterationRoot and cloneXDMCursor all return
    // null, and callers must not use the result as a cursor.
    return null;
  }
  
  /* (non-Javadoc)
   * @see com.ibm.xtq.xml.xdm.XDMCursor#getIterationRoot()
   */
  public XDMCursor getIterationRoot()
  {
    // There is no iteration root, so null is returned.
    return null;
  }
  
  /* (non-Javadoc)
   * @see com.ibm.xtq.xml.xdm.XDMCursor#resetIteration()
   */
  public void resetIteration(){}
  
  /* (non-Javadoc)
   * @see com.ibm.xtq.xml.xdm.XDMCursor#nextNode()
   */
  public boolean nextNode(){return false;}
  
  /* (non-Javadoc)
   * @see com.ibm.xtq.xml.xdm.XDMCursor#getCurrentPos()
   */
  public int getCurrentPos(){return 0;}

  /* (non-Javadoc)
   * @see com.ibm.xtq.xml.xdm.XDMCursor#setCurrentPos(int)
   */
  public boolean setCurrentPos(int pos){return false;}

  /* (non-Javadoc)
   * @see com.ibm.xtq.xml.xdm.XDMCursor#item(int)
   */
  public XDMCursor item(int pos){return null;}

  /* (non-Javadoc)
   * @see com.ibm.xtq.xml.xdm.XDMCursor#getLength()
   */
  public int getLength(){return 0;}

  /* (non-Javadoc)
   * @see com.ibm.xtq.xml.xdm.XDMCursor#getAxis()
   */
  public int getAxis(){return 0;}

  /* (non-Javadoc)
   * @see com.ibm.xtq.xml.xdm.XDMCursor#cloneXDMCursor()
   */
  public XDMCursor cloneXDMCursor()
  {
    // No copy is made, and null is returned.
    return null;
  }

  /* (non-Javadoc)
   * @see com.ibm.xtq.xml.xdm.XDMCursor#isEmpty()
   */
  public boolean isEmpty(){return false;}
  
  
  
  /**
   * Not supported by this adapter; always returns null.
   * @param startNode
   */
  public XDMTreeWalker setRootNode(XDMCursor startNode){return null;}


  /**
   * Not supported by this adapter; does nothing.
   */
  public void walk(XDMNodeVisitor cb){}

  /**
   * This overrides and doesn't simply wrap in an XNodeFull, in order
   * to allow the XNodefull to get metadata from xdmt, for a
   * sutible interpretation of the get* functions.
   */
  public XItem getCurrentItem()
  {
    // A new XNode wraps this walker on every call, and none is cached.
    return new XNode(this);
  }  

  
  /**
   * This overrides and doesn't simply wrap in an XNodeFull, in order
   * to allow the XNodefull to get metadata from xdmt, for a
   * sutible interpretation of the get* functions. 
   * 
   * @see com.ibm.xtq.xml.datamodel.XSequence#getSingleton()
   */
  public XItem getSingleton(boolean atomize) throws TypeError
  {
     // The atomize flag is not used. A new XNode wraps this walker.
     return new XNode(this);
  }
  
  public boolean isSingleton()
  {
    if(!isEmpty() && getCurrentPos() < 1)
    {
      XDMCursor clone = cloneXDMCursor();
      return clone != null && clone.nextNode();
    }
      
    return false;
  }

  public boolean next()
  {
    // This delegates to nextNode, which here is always false, so next never advances.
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
    // No separate atomized sequence is built; this walker itself is returned.
    return this;
  }
  
  public boolean isReverseEnumerated(){return false;}


}
