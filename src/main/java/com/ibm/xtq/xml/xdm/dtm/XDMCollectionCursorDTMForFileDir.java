/*
 * Iterates over the .xml files of one directory as a collection of documents, keeping the
 * currently loaded document as the proxied inner cursor. The constructor takes the directory from
 * the source's system id, lists the matching files and loads the first one. next, nextNode and the
 * position setters each load a file by index through the manager factory, so every move replaces
 * the inner cursor with a newly built document.
 */
package com.ibm.xtq.xml.xdm.dtm;

import com.ibm.xtq.xml.datamodel.XItem;
import com.ibm.xtq.xml.types.TypeError;
import com.ibm.xtq.xml.xdm.XDMCursor;
import com.ibm.xtq.xml.xdm.XDMWSFilter;
import com.ibm.xtq.xml.xdm.ref.XDMCursorProxyCursor;

import java.io.File;
import java.io.FilenameFilter;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Node;

public  class XDMCollectionCursorDTMForFileDir
extends XDMCursorProxyCursor
implements Cloneable
{
    
    /**
     * Settings passed unchanged to getXDM for every file that is loaded.
     */
    XDMManagerDTM   _xdmManager;
    Source          _source;
    String          _dirName;
    boolean         _unique;
    XDMWSFilter     _whiteSpaceFilter;
    boolean         _incremental;
    boolean         _doIndexing;
    boolean         _buildIDIndex;
    
    public static final String COLLECTION_PROTOCOL = "xdir"; 
  
    /**
     * Files found at construction; never null once the constructor has run.
     */
    File[] _files = null;
    /**
     * Index of the next file to load. After a load it equals the 1-based position of the current
     * file: loading _files[0] leaves it at 1.
     */
    int _pos = 0;
  
    public XDMCollectionCursorDTMForFileDir(
        XDMManagerDTM   xdmManager, 
        Source          source,
    boolean         unique,
    XDMWSFilter     whiteSpaceFilter,
    boolean         incremental,
    boolean         doIndexing,
    boolean         buildIDIndex)
    {
    super(null); 

      _xdmManager = xdmManager;
    _unique = unique;
      _whiteSpaceFilter = whiteSpaceFilter;
      _incremental = incremental;
      _doIndexing = doIndexing;
      _buildIDIndex = buildIDIndex;
      _source = source;

      final String sysId = source.getSystemId();
      _dirName = sysId.substring(sysId.indexOf("://") + 3);
      class XMLFilter implements FilenameFilter {
          public boolean accept(java.io.File dir, String name) {
              return name.endsWith(".xml");
          }
      }
      // listFiles returns null when the path is not a readable directory, and its order is not
      // defined, so document order follows the file system.
      _files = (new File(_dirName)).listFiles(new XMLFilter());
      if (_files == null) _files = new File[0];
      // _pos is still 0 here, so this only checks that the list is not empty.
      if (_pos < _files.length) {
          try {

              // The first file is loaded eagerly. A file that fails is skipped and the following
              // files are tried.
              m_currentCursor =
                  xdmManager
                      .getManagerFactory()
                      .getXDM(
                          new StreamSource(_files[_pos++]),
                          _unique,
                          _whiteSpaceFilter,
                          _incremental,
                          _doIndexing,
                          _buildIDIndex,
                          false);
          }
          catch (Exception e) {
              // Tries the following files; the result is ignored, so if all of them fail no
              // document is loaded.
              next();
          }
      }
    }
    
    public int getLength(){
        // Counts the listed files, including any that fail to load.
        return _files.length;
    }
    
    public boolean next(){
        // _pos advances before the load, so a file that fails is skipped, not retried. A failed
        // load clears the inner cursor and moves on to the following file.
        if (_pos >= _files.length) return false;
        try { 

            m_currentCursor = 
              _xdmManager.getManagerFactory().getXDM(new StreamSource(_files[_pos++]), _unique, _whiteSpaceFilter,
                                        _incremental, _doIndexing, _buildIDIndex, false);
        }
        catch (Exception e){
            m_currentCursor = null;
            return next();
        }
        // A null from getXDM ends with false rather than moving on to the following file.
        if (m_currentCursor != null) return true;
      return false;
    }
    
    public boolean nextNode() {
        return next();
    }
    
    public int getCurrentPos() {
        // Same value as getCurrentPosition.
        return _pos;
    }
    
    public int getCurrentPosition() {
        return _pos;
    }

    public void reset() {
        // Only rewinds the index; the loaded document stays until next() loads _files[0].
        _pos = 0;
    }
    
    public boolean setCurrentPos(int pos) {
        // Positions are 1-based: setCurrentPos(3) sets _pos to 2 and loads _files[2], leaving _pos
        // at 3. A failed load moves on to later files.
        _pos = pos-1;
        return nextNode();
    }

    public boolean setCurrentPosition(int pos) {
        _pos = pos-1;
        return nextNode();
    }

    public String getDocumentBaseURI() {
        return _source.getSystemId();
    }

    /**
     * Forwards to the proxy base class, as the other one-line overrides below do.
     */
    public Object clone() {
        return super.clone();
    }
    
    public XDMCursor cloneWithReset() throws CloneNotSupportedException {
        return super.cloneWithReset();
    }

    public XDMCursor cloneXDMCursor() {
        return super.cloneXDMCursor();
    }

    public int getAxis() {
        return super.getAxis();
    }

    public XDMCursor getAxisCursor(int xaxis) {
        return super.getAxisCursor(xaxis);
    }

    public int getDocNumber() {
        return super.getDocNumber();
    }

    public XDMCursor getDocumentRoot() {
        return super.getDocumentRoot();
    }

    public XDMCursor getIterationRoot() {
        return super.getIterationRoot();
    }

    public XItem getSingleton(boolean atomize) throws TypeError {
        return super.getSingleton(atomize);
    }

    public XDMCursor getTypedAxisCursor(int xaxis, int typeID) {
        return super.getTypedAxisCursor(xaxis, typeID);
    }

    public XDMCursor getXDMCursorFromNode(Node handle) {
        return super.getXDMCursorFromNode(handle);
    }

    public XDMCursor newContext(XDMCursor currentCursor, Object contextNode, boolean retainCursor)
    {
      // The given cursor is adopted only when not retaining and no document has loaded yet.
      // Otherwise the call goes to the loaded document's cursor, if there is one.
      if(!retainCursor && m_currentCursor == null) {
        if(currentCursor instanceof XDMCursor){
          m_currentCursor = currentCursor;
          return this;
        }
      }
      if (m_currentCursor == null) return this;
      // The result is the inner document's cursor, not this collection.
      return m_currentCursor.newContext(currentCursor, contextNode, retainCursor);
    }

    public XDMCursor singleNode() {
        return super.singleNode();
    }
    
    public void resetIteration()
  {
     // Reloads _files[0] only when a later file was reached; at position 0 or 1 nothing is
     // reloaded.
     if( _pos > 1)
        setCurrentPosition(1);
  }
}
