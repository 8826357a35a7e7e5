package com.ibm.xtq.xml.xdm;

import com.ibm.xtq.xml.xdm.dom.XDMManagerDOM;
import com.ibm.xtq.xml.xdm.dtm.XDMCollectionCursorDTMForFileDir;
import com.ibm.xtq.xml.xdm.dtm.XDMManagerDTM;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;

/**
 * Hands out one manager per tree model and loads documents: a DOMSource is seen through the DOM
 * model, an "xdir://" system id becomes the collection of that directory's .xml files, and any
 * other source is parsed into a DTM.
 */
public class XDMManagerFactory {
  private static final AtomicInteger s_documentNumbers = new AtomicInteger();
  private final HashMap<Class<?>, XDMManager> m_managers = new HashMap<Class<?>, XDMManager>();

  /**
   * The manager of this kind; it is made on first use through its constructor that takes the
   * factory.
   */
  public synchronized <T extends XDMManager> T get(Class<T> kind) {
    XDMManager manager = m_managers.get(kind);
    if (manager == null) {
      try {
        manager = kind.getConstructor(XDMManagerFactory.class).newInstance(this);
      } catch (ReflectiveOperationException e) {
        throw new XDMException(e.toString(), e);
      }
      m_managers.put(kind, manager);
    }
    return kind.cast(manager);
  }

  /** A new document number; numbers grow in the order documents are made. */
  public static int nextDocumentNumber() {
    return s_documentNumbers.incrementAndGet();
  }

  /**
   * The document of source, as a cursor on its document node. An xdir: collection keeps the flags
   * and hands them back here for each of its files; the DOM and DTM models build a whole tree at
   * once and need none of them.
   */
  public XDMCursor getXDM(Source source, boolean unique, XDMWSFilter whiteSpaceFilter, boolean incremental,
      boolean doIndexing, boolean buildIDIndex, boolean flag) {
    if (source instanceof DOMSource)
      return get(XDMManagerDOM.class).getXDM((DOMSource) source, whiteSpaceFilter);
    String systemId = source.getSystemId();
    if (systemId != null && systemId.startsWith(XDMCollectionCursorDTMForFileDir.COLLECTION_PROTOCOL + "://"))
      return new XDMCollectionCursorDTMForFileDir(get(XDMManagerDTM.class), source, unique, whiteSpaceFilter,
          incremental, doIndexing, buildIDIndex);
    return get(XDMManagerDTM.class).getXDM(source, whiteSpaceFilter);
  }
}
