/*
 * Holds the handler state and namespace bookkeeping for readers that turn StAX events into SAX
 * calls: subclasses feed it through setLocation and the protected startPrefixMapping and
 * endPrefixMapping, and it forwards the mappings to the registered ContentHandler. Because the
 * mappings in scope are kept as a stack of prefix and URI pairs, a redeclaration that changes
 * nothing can be skipped. The only names recognized are the namespaces and namespace-prefixes
 * features and the lexical-handler property; the two features have fixed values and the property
 * is stored here.
 */
package com.ibm.xtq.xslt.jaxp;

import java.io.IOException;
import java.util.ArrayList;

import javax.xml.stream.Location;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.LexicalHandler;

/**
 * Base of the SAX readers that replay a StAX source. The reader is its own Locator (over the
 * StAX Location) and, in subclasses, the Attributes of the element being reported. It reports
 * namespaces as prefix mappings, never as xmlns attributes.
 */
public abstract class StAX2SAX implements XMLReader, Attributes, Locator
{
    private static final String NAMESPACES = "http://xml.org/sax/features/namespaces";
    private static final String NAMESPACE_PREFIXES = "http://xml.org/sax/features/namespace-prefixes";
    private static final String LEXICAL_HANDLER = "http://xml.org/sax/properties/lexical-handler";

    private ContentHandler m_contentHandler = null;
    private DTDHandler m_dtdHandler = null;
    private LexicalHandler m_lexicalHandler = null;
    private EntityResolver m_entityResolver = null;
    private ErrorHandler m_errorHandler = null;
    private Location m_location = null;
    // {prefix, uri} of the mappings in scope; innermost last
    private ArrayList m_mappings = new ArrayList();

    public StAX2SAX()
    {
    }

    /**
     * Reports a prefix mapping unless the prefix is already bound to this uri. A null prefix or
     * uri (StAX's undeclaration xmlns="") is reported as "", as SAX has it.
     * @return true if it was reported; endPrefixMapping must then follow
     */
    protected boolean startPrefixMapping(String prefix, String uri) throws SAXException
    {
        if (prefix == null) prefix = "";
        if (uri == null) uri = "";
        // The search runs from the innermost entry and stops at the first pair with this prefix,
        // because only that binding is in effect; e.g. with (p, u1) then (p, u2) on the stack,
        // startPrefixMapping(p, u2) returns false, while startPrefixMapping(p, u1) pushes and
        // reports a new pair.
        for (int i = m_mappings.size() - 1; i >= 0; i--)
        {
            String[] mapping = (String[]) m_mappings.get(i);
            if (mapping[0].equals(prefix))
            {
                if (mapping[1].equals(uri)) return false;
                break;
            }
        }
        // Each pair pushed here must later be popped by endPrefixMapping, which is why callers
        // need the true result to know whether to call it.
        m_mappings.add(new String[] {prefix, uri});
        getContentHandler().startPrefixMapping(prefix, uri);
        return true;
    }

    protected void endPrefixMapping(String prefix) throws SAXException
    {
        if (prefix == null) prefix = "";
        // Removes only the innermost pair for the prefix, which restores any outer binding; the
        // end event is forwarded to the handler even if no pair matched.
        for (int i = m_mappings.size() - 1; i >= 0; i--)
        {
            if (((String[]) m_mappings.get(i))[0].equals(prefix))
            {
                m_mappings.remove(i);
                break;
            }
        }
        getContentHandler().endPrefixMapping(prefix);
    }

    /**
     * The Locator methods below read from the Location given here; until one is set they answer
     * null for the identifiers and -1 for the line and column, SAX's values for unknown.
     */
    protected void setLocation(Location location)
    {
        m_location = location;
    }

    public LexicalHandler getLexicalHandler()
    {
        return m_lexicalHandler;
    }

    /**
     * Wraps the system ID in an InputSource and hands it to the parse(InputSource) that subclasses
     * provide.
     */
    public void parse(String systemId) throws IOException, SAXException
    {
        parse(new InputSource(systemId));
    }

    public boolean getFeature(String name) throws SAXNotRecognizedException
    {
        // Namespace processing is always on and namespace-prefixes is always off, which matches
        // mappings being delivered as events rather than as xmlns attributes.
        if (NAMESPACES.equals(name)) return true;
        if (NAMESPACE_PREFIXES.equals(name)) return false;
        throw new SAXNotRecognizedException(name);
    }

    public void setFeature(String name, boolean value) throws SAXNotRecognizedException, SAXNotSupportedException
    {
        // Setting a feature to its fixed value is accepted and changes nothing; any other value
        // throws SAXNotSupportedException, and an unknown name throws SAXNotRecognizedException
        // through getFeature.
        if (getFeature(name) != value) throw new SAXNotSupportedException(name);
    }

    public Object getProperty(String name) throws SAXNotRecognizedException
    {
        if (LEXICAL_HANDLER.equals(name)) return m_lexicalHandler;
        throw new SAXNotRecognizedException(name);
    }

    public void setProperty(String name, Object value) throws SAXNotRecognizedException
    {
        if (!LEXICAL_HANDLER.equals(name)) throw new SAXNotRecognizedException(name);
        // The value must be a LexicalHandler or null; an object of any other type throws
        // ClassCastException here.
        m_lexicalHandler = (LexicalHandler) value;
    }

    public void setEntityResolver(EntityResolver resolver)
    {
        m_entityResolver = resolver;
    }

    public EntityResolver getEntityResolver()
    {
        return m_entityResolver;
    }

    public void setDTDHandler(DTDHandler handler)
    {
        m_dtdHandler = handler;
    }

    public DTDHandler getDTDHandler()
    {
        return m_dtdHandler;
    }

    public void setContentHandler(ContentHandler handler)
    {
        m_contentHandler = handler;
    }

    public ContentHandler getContentHandler()
    {
        return m_contentHandler;
    }

    public void setErrorHandler(ErrorHandler handler)
    {
        m_errorHandler = handler;
    }

    public ErrorHandler getErrorHandler()
    {
        return m_errorHandler;
    }

    /**
     * implements the Locator interface specification
     */
    public String getPublicId()
    {
        return m_location != null ? m_location.getPublicId() : null;
    }

    public String getSystemId()
    {
        return m_location != null ? m_location.getSystemId() : null;
    }

    public int getLineNumber()
    {
        return m_location != null ? m_location.getLineNumber() : -1;
    }

    public int getColumnNumber()
    {
        return m_location != null ? m_location.getColumnNumber() : -1;
    }
}
