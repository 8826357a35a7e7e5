/*
 * Replays the events of a StAX XMLEventReader as SAX2 callbacks to the content, lexical and DTD
 * handlers set on the superclass. The private recursive parse consumes one event per call, except
 * that a start event drives the parse of the whole document or element subtree, so nesting follows
 * the call stack. The object itself is the Attributes passed to startElement. The attribute list
 * is filled just before that call and cleared right after it, and the Attributes methods below all
 * read that shared list.
 */
package com.ibm.xtq.xslt.jaxp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.Comment;
import javax.xml.stream.events.EntityDeclaration;
import javax.xml.stream.events.Namespace;
import javax.xml.stream.events.ProcessingInstruction;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * STAXEvent2SAX.java - A StAX XMLEventReader to SAX2 event mapping.
 */
public class STAXEvent2SAX extends StAX2SAX
{
    /**
     * Source of all events; when it is null, parse produces no callbacks at all.
     */
    private XMLEventReader m_eventReader = null;
    /**
     * Attribute events of the element currently being started. It is non-empty only during a
     * startElement call, so a handler must copy any values it needs before returning.
     */
    private ArrayList m_attributes = new ArrayList();
    
    public STAXEvent2SAX(XMLEventReader eventReader)
    {
        super();
        m_eventReader = eventReader;
    }
    
    /**
     * The InputSource argument is ignored; events always come from the reader given to the
     * constructor.
     */
    public void parse(InputSource inputSource)
        throws IOException, org.xml.sax.SAXException
    {
        if (m_eventReader != null)
        {
            parse(m_eventReader);
        }
    }
    /**
     * Reads one event and maps it to callbacks. For START_DOCUMENT and START_ELEMENT it keeps
     * calling itself until the document or element is finished, so one top-level call on a fresh
     * reader emits the whole document. An empty reader returns without any callback.
     */
    private void parse(XMLEventReader eventReader)
        throws IOException, org.xml.sax.SAXException 
    {
        try
        {
            if (eventReader.hasNext())
            {
                XMLEvent event = eventReader.nextEvent();
                int eventType = event.getEventType();
                // The JDK's reader reports a CDATA section as CHARACTERS marked isCData().
                if (eventType == XMLEvent.CHARACTERS && event.asCharacters().isCData()) eventType = XMLEvent.CDATA;
                // Event types without a case here, such as ENTITY_REFERENCE, are consumed and
                // produce no callback.
                switch (eventType)
                {
                    case XMLEvent.START_ELEMENT:
                        StartElement se = (StartElement) event;
                        // Records the prefixes for which startPrefixMapping returned true, so that
                        // only those are ended after endElement.
                        ArrayList prefixes = new ArrayList();
                        Attributes atts = new AttributesImpl();
                        Iterator it = se.getNamespaces();
                        while(it.hasNext())
                        {
                            String uri, prefix;
                            Namespace ns = (Namespace) it.next();
                            uri = ns.getNamespaceURI();
                            prefix = ns.getPrefix();
                            if (startPrefixMapping(prefix, uri))
                            {
                                prefixes.add(prefix);
                            }
                        }
                        it = se.getAttributes();
                        while(it.hasNext())
                        {
                            Attribute attr = (Attribute) it.next();
                            m_attributes.add(attr);   
                        }
                        QName name = se.getName();
                        String namespaceURI = name.getNamespaceURI();
                        String localPart = name.getLocalPart();
                        String prefix = name.getPrefix();
                        
                        // Besides the declared namespaces, the element's own prefix and URI are
                        // passed to startPrefixMapping. An empty or null namespace URI skips this
                        // step.
                        if (namespaceURI != null && !namespaceURI.equals(""))
                        {
                            if (startPrefixMapping(prefix, namespaceURI))
                            {
                                prefixes.add(prefix);
                            }
                        }
                        // From here on, prefix holds the qualified name, and the same string is
                        // reused for endElement. For example, prefix "x" and local part "a" give
                        // "x:a", and an empty prefix gives just "a".
                        prefix = prefix.equals("") ? localPart : prefix + ":"+ localPart;
                        getContentHandler().startElement(namespaceURI, 
                                                         localPart, 
                                                         prefix, 
                                                         this);
                        // Cleared as soon as startElement returns, so that each child element
                        // starts from an empty list.
                        m_attributes.clear();
                        // Children are parsed one event or subtree at a time until the next event
                        // is this element's END_ELEMENT. That event is left in the reader for the
                        // nextEvent call below.
                        while (eventReader.hasNext())
                        {
                            XMLEvent peek = eventReader.peek();
                            if (peek.getEventType() != XMLEvent.END_ELEMENT)
                                parse(eventReader);
                            else
                                break;
                        }
                        // consume the end element event
                        XMLEvent end = eventReader.nextEvent();
                        getContentHandler().endElement(namespaceURI, 
                                                       localPart,
                                                       prefix);
                        
                        // Mappings are ended in the same order they were started, and only for the
                        // prefixes recorded above.
                        int count = prefixes.size();
                        for (int i = 0; i < count; i++)
                        {
                            prefix = (String) prefixes.get(i);
                            endPrefixMapping(prefix);
                        }
                        break;

                    case XMLEvent.PROCESSING_INSTRUCTION:
                        ProcessingInstruction pi = (ProcessingInstruction)event;
                        getContentHandler().processingInstruction(pi.getTarget(), pi.getData());
                        break;
                        
                    // The event's location is stored before setDocumentLocator. Every remaining
                    // event, END_DOCUMENT included, is parsed before endDocument is sent.
                    case XMLEvent.START_DOCUMENT:
                        setLocation(event.getLocation());
                        getContentHandler().setDocumentLocator(this);
                        getContentHandler().startDocument();
                        while (eventReader.hasNext())
                        {
                            parse(eventReader);
                        }
                        getContentHandler().endDocument();
                        break;
                        
                    // Ignored here, because endDocument is sent by the START_DOCUMENT branch once
                    // the reader is exhausted.
                    case XMLEvent.END_DOCUMENT:
                        break;
                    
                    case XMLEvent.CHARACTERS:
                    case XMLEvent.SPACE:
                        String s = event.asCharacters().getData();
                        getContentHandler().characters(s.toCharArray(), 0, s.length());
                        break;
                        
                    case XMLEvent.COMMENT:
                        // Comments are dropped when no lexical handler is set.
                        if (getLexicalHandler() != null)
                        {
                            String comment = ((Comment)event).getText();
                            getLexicalHandler().comment(comment.toCharArray(),
                                                        0, 
                                                        comment.length()); 
                        }
                        break;
                        
                    case XMLEvent.CDATA:
                        char[] chars = event.asCharacters().getData().toCharArray();
                        // With a lexical handler, the text is bracketed by startCDATA and
                        // endCDATA. Without one, it reaches the content handler as plain
                        // characters.
                        if (getLexicalHandler() != null)
                        {
                            getLexicalHandler().startCDATA();
                            getContentHandler().characters(chars, 0, chars.length);
                            getLexicalHandler().endCDATA();
                        }
                        else
                        {
                            getContentHandler().characters(chars, 0, chars.length);
                        }
                        break;
                    case XMLEvent.DTD:
                        // Nothing is reported without a DTD handler. Otherwise the entity list is
                        // read from the reader's javax.xml.stream.entities property, and only
                        // entity declarations that carry a notation name are passed to
                        // unparsedEntityDecl.
                        if (getDTDHandler() != null)
                        {
                          List list = (List) eventReader.getProperty("javax.xml.stream.entities");
                          Iterator iterator = list.iterator();
                          
                          while (iterator.hasNext())
                          {
                              event = (XMLEvent) iterator.next();
                              if (event.getEventType() == XMLEvent.ENTITY_DECLARATION
                                  && ((EntityDeclaration) event).getNotationName() != null)
                              {
                                  EntityDeclaration decl = (EntityDeclaration)event;                              
                                  getDTDHandler().unparsedEntityDecl(decl.getName(),
                                                                     decl.getPublicId(),
                                                                     decl.getSystemId(),
                                                                     decl.getNotationName());
                              }
                          }
                        }
                        break;
                }
            }
        }
        catch (XMLStreamException e)
        {
            // Reader failures are wrapped, so callers of parse only see SAXException or
            // IOException.
            throw new SAXException(e);
        }
    }

    /**
     * implements the Attributes interface specification
     */
    public int getIndex(String qname)
    {
      // A null name matches nothing. Otherwise each attribute's qualified name is rebuilt as
      // prefix:local, or as the local part alone when the prefix is empty, and the position of the
      // first equal one is returned. For example, "xml:lang" matches an attribute with prefix xml
      // and local part lang.
      if(null == qname) return -1;

      Attribute a = null;
      Iterator it = m_attributes.iterator();
      int index = 0;
      while(it.hasNext())
      {
        a = (Attribute) it.next();
        QName attrName = a.getName();
        String localPart = attrName.getLocalPart();
        String attrQName = attrName.getPrefix();
        if (attrQName != null && !attrQName.equals(""))
          attrQName += ":"+localPart;
        else
          attrQName = localPart;
        if (attrQName != null && attrQName.equals(qname))
        {
            return index;
        }
        index++;
      }
      return -1;
    }

    /**
     * implements the Attributes interface specification
     */
    public int getIndex(String uri, String localPart)
    {
      Attribute a = null;
      Iterator it = m_attributes.iterator();
      int index = 0;
      while (it.hasNext())
      {
          a = (Attribute) it.next();
          QName attrName = a.getName();
          String lpart = attrName.getLocalPart();
          String namespaceURI = attrName.getNamespaceURI();
          // A null uri matches only attributes whose QName has a null namespace URI and the same
          // local part. Otherwise the namespace URI and the local part must both be equal. The
          // first match's position is returned, or -1 when there is none.
          if (uri == null && namespaceURI == null && 
              localPart != null && localPart.equals(lpart))
          {
              return index;
          }
          else if (namespaceURI != null && namespaceURI.equals(uri) && 
                   lpart != null && lpart.equals(localPart))
          {
              return index;
          }
          index++;
      }

      return -1;
    }

    /**
     * implements the Attributes interface specification
     */
    public int getLength()
    {
        return m_attributes.size();
    }

    /**
     * implements the Attributes interface specification
     */
    public String getLocalName(int index)
    {
        // Every index-based getter returns null for an index outside 0 to getLength()-1 rather
        // than throwing.
        if (index < 0 || index >= getLength())
        {
            return null;
        }
        Attribute attr = (Attribute) m_attributes.get(index);
        QName qName = attr.getName();
        return qName.getLocalPart();
    }

    /**
     * implements the Attributes interface specification
     */
    public String getQName(int index)
    {
        if (index < 0 || index >= getLength())
        {
            return null;
        }
        Attribute attr = (Attribute) m_attributes.get(index);
        QName name = attr.getName();
        String prefix = name.getPrefix();
        String local = name.getLocalPart();
        // Builds the qualified name the same way getIndex(String) does, so getIndex(getQName(i))
        // finds the first attribute with that name.
        if (prefix != null && !prefix.equals(""))
            return prefix + ":" + local;
        else
            return local;
    }

    /**
     * implements the Attributes interface specification
     */
    public String getType(int index)
    {
        if (index < 0 || index >= getLength())
        {
          return null;
        }

        Attribute attr = (Attribute) m_attributes.get(index);
        // Returns the type string that the StAX attribute event itself reports.
        return attr.getDTDType();
    }

    /**
     * implements the Attributes interface specification
     */
    public String getType(String qname)
    {
        // Lookup by name goes through getIndex, so a name that is missing gives -1 and then null.
        int index = getIndex(qname);

        return index >= 0 ? getType(index) : null;
    }

    /**
     * implements the Attributes interface specification
     */
    public String getType(String uri, String localPart)
    {
        int index = getIndex(uri, localPart);

        return index >= 0 ? getType(index) : null;
    }

    /**
     * implements the Attributes interface specification
     */
    public String getURI(int index)
    {

        if (index < 0 || index >= getLength())
        {
          return null;
        }
        Attribute attr = (Attribute) m_attributes.get(index);
        QName name = attr.getName();
        return name.getNamespaceURI();
    }
    /**
     * implements the Attributes interface specification
     */
    public String getValue(int index)
    {
      if (index < 0 || index >= getLength())
      {
        return null;
      }

      Attribute attr = (Attribute) m_attributes.get(index);
      return attr.getValue();
    }
    /**
     * implements the Attributes interface specification
     */
    public String getValue(String qname)
    {
      int index = getIndex(qname);

      return index >= 0 ? getValue(index) : null;
    }
    /**
     * implements the Attributes interface specification
     */
    public String getValue(String uri, String localPart)
    {
      // Same pattern as getType(uri, localPart): no match gives -1, so the result is null.
      int index = getIndex(uri, localPart);

      return index >= 0 ? getValue(index) : null;
    }
    
}
