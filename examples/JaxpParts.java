// Runs the three jobs of the xtq jaxp part, playing the XSLT runtime that calls these classes:
// 1. a StAX event reader replayed as SAX (STAXEvent2SAX) through the JDK's identity Transformer;
// 2. compile-time and run-time errors passed to a JAXP ErrorListener;
// 3. result documents and result URIs resolved to files.
// Usage: java -cp target/classes:$(cat target/classpath.txt) examples/JaxpParts.java [outdir]

import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.transform.ErrorListener;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.InputSource;

import com.ibm.xtq.xslt.jaxp.ConfigurationErrorHandler;
import com.ibm.xtq.xslt.jaxp.HandledRuntimeException;
import com.ibm.xtq.xslt.jaxp.ResultDocResolverDefaultImpl;
import com.ibm.xtq.xslt.jaxp.ResultURIResolverDefaultImpl;
import com.ibm.xtq.xslt.jaxp.RuntimeErrorHandler;
import com.ibm.xtq.xslt.jaxp.STAXEvent2SAX;

public class JaxpParts {
    /**
     * The document packs a processing instruction, a prefixed element and attribute, a default
     * namespace, a comment, an entity reference, a CDATA section and an element that undeclares
     * the default namespace, so the StAX-to-SAX conversion meets each of these events.
     */
    static final String DOC = "<?xml version=\"1.0\"?>"
        + "<?style type=\"text/css\"?>"
        + "<b:book xmlns:b=\"urn:books\" xmlns=\"urn:plain\" b:id=\"7\" lang=\"en\">"
        + "<!-- a comment --><title>Tom &amp; Jerry</title><code><![CDATA[a < b]]></code><e xmlns=\"\"/>"
        + "</b:book>";

    public static void main(String[] args) throws Exception {
        // Job 1: StAX events -> SAX -> identity Transformer
        XMLInputFactory stax = XMLInputFactory.newInstance();
        // the JDK's StAX reader merges CDATA sections into text unless told to report them
        stax.setProperty("http://java.sun.com/xml/stream/properties/report-cdata-event", Boolean.TRUE);
        XMLEventReader events = stax.createXMLEventReader(new StringReader(DOC));
        Transformer identity = TransformerFactory.newDefaultInstance().newTransformer();
        StringWriter out = new StringWriter();
        // STAXEvent2SAX acts as the SAXSource's XMLReader; the empty InputSource carries no data,
        // because the events come from the reader given to STAXEvent2SAX.
        identity.transform(new SAXSource(new STAXEvent2SAX(events), new InputSource()), new StreamResult(out));
        System.out.println("1. StAX in : " + DOC);
        System.out.println("   SAX out : " + out);

        // Job 2: errors to an ErrorListener
        ErrorListener listener = new ErrorListener() {
            public void warning(TransformerException e) { print("W", e); }
            public void error(TransformerException e) { print("E", e); }
            public void fatalError(TransformerException e) { print("F", e); }
            void print(String level, TransformerException e) {
                // getMessageAndLocation appends the location when the exception carries one, and
                // the simple class name shows which TransformerException subtype each handler
                // built.
                System.out.println("   " + level + ": " + e.getMessageAndLocation()
                                   + " (" + e.getClass().getSimpleName() + ")");
            }
        };
        System.out.println("2. compile-time errors:");
        ConfigurationErrorHandler compile = new ConfigurationErrorHandler(listener);
        // The compile-time handler gets locations of the com.ibm.xtq.utils type, while the
        // run-time handler below gets the com.ibm.xtq.xslt.jaxp type.
        compile.report(0, "unused variable", new com.ibm.xtq.utils.SourceLocationImpl(null, "s.xsl", 3, 4), null, false);
        compile.report(1, "unknown function", new com.ibm.xtq.utils.SourceLocationImpl(null, "s.xsl", 9, 0), null, false);
        System.out.println("   run-time errors:");
        RuntimeErrorHandler run = new RuntimeErrorHandler(listener);
        run.report(1, "bad cast", new com.ibm.xtq.xslt.jaxp.SourceLocationImpl(null, "s.xsl", 12, 5), null, false);
        // The call with true as its last argument is wrapped to catch HandledRuntimeException, so
        // job 3 still runs when it throws.
        try {
            run.report(2, "xsl:message terminate", null, null, true);
        } catch (HandledRuntimeException e) {
            System.out.println("   terminated: " + e);
        }

        // Job 3: result documents and result URIs
        Path dir = Files.createDirectories(Path.of(args.length > 0 ? args[0] : "target/jaxp-out")).toAbsolutePath();
        ResultDocResolverDefaultImpl docs = new ResultDocResolverDefaultImpl();
        // The relative href resolves against main.xml's base URI, so the document lands in
        // dir/chapters/one.xml, the path read back below.
        StreamResult doc = (StreamResult) docs.getResultDocument("file://" + dir + "/main.xml", "chapters/one.xml");
        doc.getOutputStream().write("<chapter n=\"1\"/>".getBytes("UTF-8"));
        // Closing through the resolver before reading back makes sure the written bytes have
        // reached the file.
        docs.closeResultDocument(doc);
        System.out.println("3. result document " + doc.getSystemId() + ": "
                           + Files.readString(Path.of(dir + "/chapters/one.xml")));
        // The trailing slash makes the base a directory, so index.xml resolves inside it: base
        // /out/ with index.xml gives /out/index.xml, while /out would give /index.xml.
        StreamResult res = (StreamResult) new ResultURIResolverDefaultImpl().resolve("index.xml", dir + "/");
        // Here the caller closes the stream itself with try-with-resources before the file is
        // read.
        try (OutputStream os = res.getOutputStream()) {
            os.write("<index/>".getBytes("UTF-8"));
        }
        System.out.println("   result URI " + res.getSystemId() + ": " + Files.readString(Path.of(dir + "/index.xml")));
    }
}
