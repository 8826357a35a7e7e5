/*
 * Builds SAX2DTM documents for the data model: getXDM parses a Source with a namespace-aware JAXP
 * SAX parser that feeds a new SAX2DTM, and every DTM looks up expanded names through this
 * manager's single shared table. Each DTM is numbered with the next value of the running counter
 * m_dtmCount. getXDM is synchronized, so two concurrent parses never take the same counter value.
 */
package com.ibm.xtq.xml.xdm.dtm;

import com.ibm.xtq.xml.dtm.DTMManager;
import com.ibm.xtq.xml.dtm.DTMWSFilter;
import com.ibm.xtq.xml.dtm.ref.DTMDefaultBase;
import com.ibm.xtq.xml.dtm.ref.SAX2DTM;
import com.ibm.xtq.xml.xdm.XDMCursor;
import com.ibm.xtq.xml.xdm.XDMException;
import com.ibm.xtq.xml.xdm.XDMManager;
import com.ibm.xtq.xml.xdm.XDMManagerFactory;
import com.ibm.xtq.xml.xdm.XDMWSFilter;

import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXSource;

import org.apache.xml.dtm.ref.ExpandedNameTable;
import org.xml.sax.XMLReader;

/**
 * The DTM model: parses documents with a namespace-aware SAX parser into SAX2DTMs, which share
 * this manager's expanded-name table.
 */
public class XDMManagerDTM extends DTMManager implements XDMManager, DTMDefaultBase.NameTableOwner {
  private final XDMManagerFactory m_factory;
  private final ExpandedNameTable m_names = new ExpandedNameTable();
  private int m_dtmCount;

  public XDMManagerDTM(XDMManagerFactory factory) {
    m_factory = factory;
  }

  public XDMManagerFactory getManagerFactory() {
    return m_factory;
  }

  public ExpandedNameTable getExpandedNameTable() {
    return m_names;
  }

  /** Parses source and returns a cursor on its document node. */
  public synchronized XDMCursor getXDM(Source source, final XDMWSFilter whiteSpaceFilter) {
    // Without an XDM filter the DTM gets none; otherwise each whitespace question the DTM asks
    // about a node handle is turned into a node identity, then into a cursor on that node, and is
    // passed to the XDM filter.
    DTMWSFilter filter = whiteSpaceFilter == null ? null
        : (handle, dtm) -> whiteSpaceFilter.getShouldStripSpace(((SAX2DTM) dtm).getCursor(dtm.makeNodeIdentity(handle)));
    SAX2DTM dtm = new SAX2DTM(this, source, m_dtmCount++, filter);
    try {
      SAXParserFactory spf = SAXParserFactory.newInstance();
      spf.setNamespaceAware(true);
      XMLReader reader = spf.newSAXParser().getXMLReader();
      reader.setContentHandler(dtm);
      // The DTM is also registered as the lexical handler, so it receives lexical events such as
      // comments as well as content events.
      reader.setProperty("http://xml.org/sax/properties/lexical-handler", dtm);
      reader.parse(SAXSource.sourceToInputSource(source));
    } catch (Exception e) {
      throw new XDMException(e.toString(), e);
    }
    return dtm.establishXDMRoot(XDMManagerFactory.nextDocumentNumber());
  }
}
