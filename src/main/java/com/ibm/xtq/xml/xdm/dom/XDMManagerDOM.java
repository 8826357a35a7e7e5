package com.ibm.xtq.xml.xdm.dom;

import com.ibm.xtq.xml.xdm.XDMCursor;
import com.ibm.xtq.xml.xdm.XDMManager;
import com.ibm.xtq.xml.xdm.XDMManagerFactory;
import com.ibm.xtq.xml.xdm.XDMWSFilter;

import javax.xml.transform.dom.DOMSource;

/**
 * The DOM model: a W3C DOM tree seen as XDM nodes through XDMNodeAdapter.
 */
public class XDMManagerDOM implements XDMManager {
  private final XDMManagerFactory m_factory;

  public XDMManagerDOM(XDMManagerFactory factory) {
    m_factory = factory;
  }

  public XDMManagerFactory getManagerFactory() {
    return m_factory;
  }

  /** A cursor on the node of source, with the system id as its base URI. */
  public XDMCursor getXDM(DOMSource source, XDMWSFilter whiteSpaceFilter) {
    XDMNodeAdapterSingle node = new XDMNodeAdapterSingle(m_factory, source.getNode(), whiteSpaceFilter, 0);
    if (source.getSystemId() != null) node.setDocumentBaseURI(source.getSystemId());
    return node;
  }
}
