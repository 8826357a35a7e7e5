/*
 * Wraps a namespace-aware DOM parse of a small fixed document in XDMNodeAdapterSingle and checks
 * that it answers the XDM cursor questions: names, namespace, string values, axis contents,
 * positioning, document order and event replay. The XML constant and the parse, names and replay
 * helpers are public static. The DTM cursor test and the cursor algebra test reuse them, so all
 * three compare results over the same document and string encodings.
 */
package com.ibm.xtq.xml.xdm.dom;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.xtq.xml.xdm.XDMCursor;
import com.ibm.xtq.xml.xdm.XDMManagerFactory;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.junit.jupiter.api.Test;
import org.xml.sax.InputSource;

public class XDMNodeAdapterTest {
  /**
   * The fixed document is p:a with a namespace declaration and attribute k, and children b, a
   * comment, c (text y and an empty d) and a second b; its text in document order is xyz.
   */
  public static final String XML = "<p:a xmlns:p=\"urn:p\" k=\"v\"><b>x</b><!--c--><c n=\"1\">y<d/></c><b>z</b></p:a>";

  public static XDMNodeAdapterSingle parse() throws Exception {
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    // Namespace awareness is what lets p:a report urn:p as its namespace URI, which domTreeAsXdm
    // asserts.
    dbf.setNamespaceAware(true);
    return new XDMNodeAdapterSingle(new XDMManagerFactory(),
        dbf.newDocumentBuilder().parse(new InputSource(new StringReader(XML))).getDocumentElement(), null, 0);
  }

  /** Element names, other nodes as their quoted string value. */
  public static String names(XDMCursor c) {
    StringBuilder b = new StringBuilder();
    // An empty cursor gives an empty string; otherwise the do-while reads the current node before
    // advancing, so the first node is included and a false nextNode ends it, e.g. p:a's children
    // give b 'c' c b.
    if (!c.isEmpty())
      do b.append(b.length() == 0 ? "" : " ").append(c.getNodeType() == 1 ? c.getNodeName() : "'" + c.getStringValueX() + "'");
      while (c.nextNode());
    return b.toString();
  }

  public static String replay(XDMCursor node) throws Exception {
    // The handler serializes whatever SAX events dispatchToEvents emits; startDocument and
    // endDocument bracket them so the handler sees a whole document, and omitting the declaration
    // lets the output equal XML exactly.
    TransformerHandler th = ((SAXTransformerFactory) TransformerFactory.newDefaultInstance()).newTransformerHandler();
    th.getTransformer().setOutputProperty("omit-xml-declaration", "yes");
    StringWriter w = new StringWriter();
    th.setResult(new StreamResult(w));
    th.startDocument();
    node.dispatchToEvents(th);
    th.endDocument();
    return w.toString();
  }

  @Test
  void domTreeAsXdm() throws Exception {
    XDMNodeAdapterSingle a = parse();
    assertEquals("p:a", a.getNodeName());
    assertEquals("urn:p", a.getNamespaceURI());
    assertEquals("xyz", a.getStringValueX());
    assertEquals("v", a.getAttributeNode(null, "k").getStringValueX());
    assertEquals("b 'c' c b", names(a.getAxisCursor(3)));
    assertEquals("b 'x' 'c' c 'y' d b 'z'", names(a.getAxisCursor(4)));
    XDMCursor c = a.getAxisCursor(3);
    // Position 3 exists among the four children, so setCurrentPos reports success.
    assertTrue(c.setCurrentPos(3));
    assertEquals("p:a", names(c.getAxisCursor(10)));
    assertEquals("b", names(c.getAxisCursor(7)));
    assertEquals(XML, replay(a));
    // The tree walker is also an XDMCursor, positioned on p:a.
    assertEquals("p:a", ((XDMCursor) a.getTreeWalker()).getNodeName());
  }

  @Test
  void documentOrderAndReverseAxes() throws Exception {
    XDMNodeAdapterSingle a = parse();
    XDMCursor c = a.getAxisCursor(3);
    c.setCurrentPos(3);
    // The c element follows p:a in document order, so the comparison is negative from a's side and
    // positive from c's side.
    assertTrue(a.relativeDocOrder(c) < 0);
    assertTrue(c.relativeDocOrder(a) > 0);
    // An attribute of p:a also sorts before the c element.
    assertTrue(a.getAttributeNode(null, "k").relativeDocOrder(c) < 0);
    // The expected order shows this axis yields the nearest node first: the comment, then the text
    // x inside the first b, then that b.
    assertEquals("'c' 'x' b", names(c.getAxisCursor(11)));
    // The document node's string value 'xyz' is stripped from the result so that only the element
    // p:a is compared.
    assertEquals("p:a", names(c.getAxisCursor(0)).replace("'xyz' ", ""));
    assertEquals("'urn:p'", names(a.getAxisCursor(9)));
  }
}
