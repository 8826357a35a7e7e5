/*
 * Parses small XML strings with XDMManagerFactory.getXDM and walks the cursors it returns. Each
 * check (names, namespace, attribute value, axis contents, positioning, document order, typed
 * value and a replay to SAX events) uses the same document, helpers and expected strings as
 * XDMNodeAdapterTest. The names and replay helpers turn a cursor into a comparable string, so this
 * node model and the DOM adapter must produce identical strings for the same input. Two further
 * cases cover a whitespace-stripping filter and a comment inside the DTD.
 */
package com.ibm.xtq.xml.dtm.ref;

import static com.ibm.xtq.xml.xdm.dom.XDMNodeAdapterTest.XML;
import static com.ibm.xtq.xml.xdm.dom.XDMNodeAdapterTest.names;
import static org.junit.jupiter.api.Assertions.*;

import com.ibm.xtq.xml.xdm.XDMCursor;
import com.ibm.xtq.xml.xdm.XDMManagerFactory;
import com.ibm.xtq.xml.xdm.dom.XDMNodeAdapterTest;

import java.io.StringReader;

import javax.xml.transform.stream.StreamSource;

import org.junit.jupiter.api.Test;

class DTMCursorsTest {
  @Test
  void parsedDocumentWalkedThroughDtmCursors() throws Exception {
    // getXDM gives a cursor on the document node, and the child cursor on the next line lands on
    // p:a, the document element.
    XDMCursor root = new XDMManagerFactory().getXDM(new StreamSource(new StringReader(XML)), true, null, false, false, false, false);
    XDMCursor a = root.getAxisCursor(3);
    assertEquals("p:a", a.getNodeName());
    assertEquals("urn:p", a.getNamespaceURI());
    assertEquals("v", a.getAttributeNode(null, "k").getStringValueX());
    // These expected strings match domTreeAsXdm, so these cursors and the DOM adapter must agree
    // node for node.
    assertEquals("b 'c' c b", names(a.getAxisCursor(3)));
    assertEquals("b 'x' 'c' c 'y' d b 'z'", names(a.getAxisCursor(4)));
    XDMCursor c = a.getAxisCursor(3);
    // Among p:a's children (b, comment, c, b) position 3 is the c element, and its string value is
    // its only text, y.
    c.setCurrentPos(3);
    assertEquals("y", c.getStringValueX());
    assertEquals("p:a", names(c.getAxisCursor(10)));
    assertEquals("b", names(c.getAxisCursor(7)));
    assertEquals("b 'x' 'c'", names(c.getAxisCursor(11)));
    assertEquals("'urn:p'", names(c.getAxisCursor(9)));
    assertEquals("b b", names(a.getTypedAxisCursor(4, a.getExpandedTypeID("", "b", 1))));
    assertTrue(a.relativeDocOrder(c) < 0);
    assertEquals("xs:untypedAtomic y", c.getCurrentItem().getType() + " " + c.getCurrentItem());
    assertEquals("y", c.getTypedValue().getCurrentItem().toString());
    // Serializing p:a back to text must reproduce XML exactly, so the namespace declaration, the
    // attribute and the comment all have to survive the cursor walk.
    assertEquals(XML, XDMNodeAdapterTest.replay(a));
  }

  @Test
  void whitespaceFilterStripsOnlyWhereAsked() {
    String xml = "<r><keep> </keep><drop> <x/> </drop></r>";
    // The lambda classifies elements by local name; the expected string keeps the single space
    // inside keep but loses both whitespace-only texts inside drop, leaving only x.
    XDMCursor r = new XDMManagerFactory().getXDM(new StreamSource(new StringReader(xml)), true,
        e -> e.getLocalName().equals("drop") ? (short) 2 : e.getLocalName().equals("keep") ? (short) 1 : (short) 3,
        false, false, false, false).getAxisCursor(3);
    assertEquals("keep ' ' drop x", names(r.getAxisCursor(4)));
  }

  @Test
  void commentInTheDtdIsNoNode() {
    XDMCursor doc = new XDMManagerFactory().getXDM(new StreamSource(new StringReader("<!DOCTYPE r [<!--dtd-->]><!--top--><r/>")), true,
        null, false, false, false, false);
    // The comment inside the DTD must not become a node: the document has only the top-level
    // comment and r as children.
    assertEquals("'top' r", names(doc.getAxisCursor(3)));
  }
}
