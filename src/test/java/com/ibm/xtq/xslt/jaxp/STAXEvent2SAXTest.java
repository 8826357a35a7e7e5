/*
 * Feeds a StAX event reader through STAXEvent2SAX, used as the XMLReader of a SAXSource, and
 * serializes the SAX events with the JDK identity transformer. The comparison checks that a
 * processing instruction, prefixed and default namespaces, attributes, a comment, escaped text, a
 * CDATA section, an undeclared default namespace and a rebound prefix all come through.
 */
package com.ibm.xtq.xslt.jaxp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.stream.XMLInputFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.jupiter.api.Test;
import org.xml.sax.InputSource;

class STAXEvent2SAXTest
{
    @Test
    void identityTransformGivesBackTheDocument() throws Exception
    {
        String doc = "<?pi data?><p:a xmlns:p=\"urn:p\" xmlns=\"urn:d\" p:x=\"1\" y=\"2\">"
            + "<!--c--><b>t &amp; u</b><![CDATA[<raw>]]><c xmlns=\"\"/><p:d xmlns:p=\"urn:q\"/></p:a>";
        XMLInputFactory stax = XMLInputFactory.newInstance();
        // This asks the JDK StAX reader to report CDATA as its own event, and the expected output
        // keeps it as a CDATA section.
        stax.setProperty("http://java.sun.com/xml/stream/properties/report-cdata-event", Boolean.TRUE);
        STAXEvent2SAX reader = new STAXEvent2SAX(stax.createXMLEventReader(new StringReader(doc)));

        Transformer identity = TransformerFactory.newDefaultInstance().newTransformer();
        identity.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter out = new StringWriter();
        // The empty InputSource only satisfies SAXSource, because the reader already holds its
        // event reader.
        identity.transform(new SAXSource(reader, new InputSource()), new StreamResult(out));

        // Only the serializer's placement differs from the input: the default namespace
        // declaration comes out after the attributes.
        assertEquals("<?pi data?><p:a xmlns:p=\"urn:p\" p:x=\"1\" y=\"2\" xmlns=\"urn:d\">"
            + "<!--c--><b>t &amp; u</b><![CDATA[<raw>]]><c xmlns=\"\"/><p:d xmlns:p=\"urn:q\"/></p:a>",
            out.toString());
    }
}
