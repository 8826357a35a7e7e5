package com.ibm.xtq.xml.xdm;

import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.ext.DeclHandler;
import org.xml.sax.ext.LexicalHandler;

/**
 * A cursor over a tree that is built from SAX events through these handlers.
 */
public interface XDMCursor_SAXBuildable extends XDMCursor {
	ContentHandler getContentHandler();
	DTDHandler getDTDHandler();
	DeclHandler getDeclHandler();
	LexicalHandler getLexicalHandler();
}
