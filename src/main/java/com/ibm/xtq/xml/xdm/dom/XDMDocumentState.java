package com.ibm.xtq.xml.xdm.dom;

import com.ibm.xtq.xml.xdm.XDMManagerFactory;
import com.ibm.xtq.xml.xdm.XDMWSFilter;

import org.apache.xml.dtm.ref.ExpandedNameTable;

/**
 * What the cursors over one DOM document share: the manager factory, the whitespace filter, the
 * expanded-type table, the base URI and the document number.
 */
public class XDMDocumentState {
  private final XDMManagerFactory m_factory;
  private final XDMWSFilter m_filter;
  private final ExpandedNameTable m_names = new ExpandedNameTable();
  private final int m_documentNumber = XDMManagerFactory.nextDocumentNumber();
  private String m_baseURI;

  /**
   * maxLocalNameNumber is a sizing hint of the name table; this table grows as needed.
   */
  public XDMDocumentState(XDMManagerFactory factory, XDMWSFilter filter, int maxLocalNameNumber) {
    m_factory = factory;
    m_filter = filter;
  }

  public XDMManagerFactory getManagerFactory() {
    return m_factory;
  }

  public XDMWSFilter getWhiteSpaceFilter() {
    return m_filter;
  }

  public int getExpandedTypeID(String namespace, String localName, int type, boolean searchOnly) {
    return m_names.getExpandedTypeID(namespace, localName, type, searchOnly);
  }

  public short getType(int expandedTypeID) {
    return m_names.getType(expandedTypeID);
  }

  public String getLocalName(int expandedTypeID) {
    return m_names.getLocalName(expandedTypeID);
  }

  public String getNamespace(int expandedTypeID) {
    return m_names.getNamespace(expandedTypeID);
  }

  public String getDocumentBaseURI() {
    return m_baseURI;
  }

  public void setDocumentBaseURI(String baseURI) {
    m_baseURI = baseURI;
  }

  /** The encoding of the source; a DOM tree in memory has none. */
  public String getOriginEncoding() {
    return null;
  }

  public int getDocumentNumber() {
    return m_documentNumber;
  }
}
