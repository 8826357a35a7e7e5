/*
 * Prints five sections on the XDM data model: arithmetic, comparison and casts on atomic values; a
 * namespace-aware DOM tree wrapped as an XDM node and walked along axes; cursor combinators built
 * over those axes; the same XML loaded through the XDM factory; and an xdir: collection over a
 * temporary directory. names advances a cursor to its end, printing element names and the quoted
 * string values of other nodes. replay streams a node's events through a JDK identity
 * TransformerHandler to show it as XML. Because names uses a cursor up, each section asks for
 * fresh axis cursors rather than reusing printed ones.
 */
import com.ibm.xtq.xml.datamodel.*;
import com.ibm.xtq.xml.dtm.ref.DTMDefaultBaseXDMCursors;
import com.ibm.xtq.xml.types.Type;
import com.ibm.xtq.xml.xdm.XDMCursor;
import com.ibm.xtq.xml.xdm.XDMManagerFactory;
import com.ibm.xtq.xml.xdm.dom.XDMNodeAdapterSingle;
import com.ibm.xtq.xml.xdm.ref.*;

import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/** A tour of the XDM data model: atomic values, a DOM tree as XDM, cursor algebra, the DTM, xdir: collections. */
public class XdmTour {
  static final String XML = "<p:a xmlns:p=\"urn:p\" k=\"v\"><b>x</b><!--c--><c n=\"1\">y<d/></c><b>z</b></p:a>";

  public static void main(String[] args) throws Exception {
    System.out.println("== 1. atomic values");
    XInteger two = new XInteger(BigInteger.valueOf(2)), three = new XInteger(BigInteger.valueOf(3));
    System.out.println("2 div 3        = " + two.divide(three));
    System.out.println("7 idiv 2       = " + new XInteger(BigInteger.valueOf(7)).idiv(two));
    System.out.println("1.0 mod 3      = " + XDecimal.valueOf("1.0").mod(three));
    System.out.println("2 + 1.5e0      = " + two.add(new XDouble(1.5)));
    // Under XPath time arithmetic the result wraps at midnight, so 23:59:30 plus 45 seconds gives
    // 00:00:15.
    System.out.println("23:59:30 + PT45S = " + XTime.parse("23:59:30").add(XDayTimeDuration.parseTMP("PT45S")));
    System.out.println("'Z' lt 'a'     = " + XString.valueOf("Z").lessThan(XString.valueOf("a")));
    System.out.println("2 eq 2.0e0     = " + two.equals(new XDouble(2.0)));
    // The XItem cast selects that overload of equals; the two QNames differ only in prefix.
    System.out.println("p:a eq q:a     = " + new XQName("urn:p", "a", "p").equals((XItem) new XQName("urn:p", "a", "q")));
    String[][] casts = { { "42", "INTEGER" }, { " 3.50 ", "DECIMAL" }, { "1e3", "DOUBLE" }, { "0.1", "FLOAT" },
        { "true", "BOOLEAN" }, { "P1Y14M", "DURATION" }, { "-PT90M", "DURATION" }, { "2024", "GYEAR" }, { "--05", "GMONTH" },
        { "--05-17", "GMONTHDAY" }, { "2024-05", "GYEARMONTH" }, { "0FB7", "HEXBINARY" }, { "12:00:00Z", "TIME" } };
    for (String[] c : casts) {
      // Each row's type is fetched by reflection from a public static field of Type, so a second
      // column that names no such field ends the run with NoSuchFieldException.
      XItem v = new XUntypedAtomic(c[0]).toType((com.ibm.xtq.xml.types.ItemType) Type.class.getField(c[1]).get(null));
      System.out.println("cast '" + c[0] + "' as " + v.getType() + " = " + v);
    }
    System.out.println("xs:hexBinary('0FB7') as base64 = " + XHexBinary.parse("0FB7").toBase64Binary());
    try {
      // '4x' is no valid integer lexical form, so the cast throws CastError, which is caught to
      // print its message.
      new XString("4x").toType(Type.INTEGER);
    } catch (CastError e) {
      System.out.println("cast '4x' as xs:integer: CastError " + e.getMessage());
    }

    System.out.println("== 2. DOM tree as XDM");
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    dbf.setNamespaceAware(true);
    Document doc = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(XML)));
    XDMManagerFactory factory = new XDMManagerFactory();
    XDMNodeAdapterSingle a = new XDMNodeAdapterSingle(factory, doc.getDocumentElement(), null, 0);
    System.out.println("name " + a.getNodeName() + ", namespace " + a.getNamespaceURI() + ", string value " + a.getStringValueX()
        + ", @k " + a.getAttributeNode(null, "k").getStringValueX());
    System.out.println("child       " + names(a.getAxisCursor(3)));
    System.out.println("descendant  " + names(a.getAxisCursor(4)));
    XDMCursor c = a.getAxisCursor(3);
    // The children of p:a are b, a comment, c and b, so position 3 lands on c when positions count
    // from 1 and include the comment, as the label printed next assumes.
    c.setCurrentPos(3);
    System.out.println("c: parent " + names(c.getAxisCursor(10)) + ", following-sibling " + names(c.getAxisCursor(7))
        + ", a before c? " + (a.relativeDocOrder(c) < 0));
    System.out.println("replayed    " + replay(a));

    System.out.println("== 3. cursor algebra");
    // Expanded type ID for an element b in no namespace; the typed descendant cursors below yield
    // only nodes with that ID.
    int b = a.getExpandedTypeID("", "b", 1);
    System.out.println("union(c, //b)         " + names(new XDMUnionCursor(c.singleNode(), a.getTypedAxisCursor(4, b))));
    // Two identical //b cursors are united and then wrapped in the duplicate filter, showing what
    // it leaves of each b's two copies.
    System.out.println("dup filter (//b,//b)  " + names(new XDMDupFilterCursor(
        new XDMUnionCursor(a.getTypedAxisCursor(4, b), a.getTypedAxisCursor(4, b), false, false))));
    System.out.println("nth 2 of union        " + names(new XDMNthItemCursor(new XDMUnionCursor(c.singleNode(), a.getTypedAxisCursor(4, b)), 2)));
    System.out.println("step child/child      " + names(new XDMStepCursor(a.getAxisCursor(3), new XDMDummyCursor.DummyAxisCursor(3))));
    XDMLocPathCursor path = new XDMLocPathCursor(2, new XDMDummyCursor.DummyAxisCursor(3), null);
    path.addCursor(new XDMDummyCursor.DummyAxisCursor(3));
    // The path's context node is supplied only by newContext, here a, and the path then runs its
    // two child steps from it.
    System.out.println("path child/child      " + names(path.newContext(a, null, false)));
    System.out.println("match c in child      position " + new XDMMatchCursor(a.getAxisCursor(3), c).getCurrentPos());
    System.out.println("child[child = 'z']    " + names(new XDMNodeValuePredicateStepCursor(a.getAxisCursor(3), new XDMDummyCursor.DummyAxisCursor(3), "z", true)));

    System.out.println("== 4. DTM");
    XDMCursor root = factory.getXDM(new StreamSource(new StringReader(XML)), true, null, false, false, false, false);
    XDMCursor all = root.getAxisCursor(4);
    System.out.println("descendant  " + names(all));
    // Children of the root's child p:a, so position 3 picks c, as in section 2.
    XDMCursor dc = root.getAxisCursor(3).getAxisCursor(3);
    dc.setCurrentPos(3);
    System.out.println("c: string value " + dc.getStringValueX() + ", typed " + dc.getCurrentItem().getType() + " "
        + dc.getCurrentItem() + ", @n " + dc.getAttributeNode(null, "n").getStringValueX() + ", following-sibling "
        + names(dc.getAxisCursor(7)));
    System.out.println("replayed    " + replay(root.getAxisCursor(3)));

    System.out.println("== 5. xdir: collection");
    // Two XML files and a text file; getLength reports how many documents the xdir: collection
    // built from the directory.
    Path dir = Files.createTempDirectory("xdir");
    Files.writeString(dir.resolve("one.xml"), "<one/>");
    Files.writeString(dir.resolve("two.xml"), "<two>2</two>");
    Files.writeString(dir.resolve("note.txt"), "not xml");
    XDMCursor coll = factory.getXDM(new StreamSource("xdir://" + dir), true, null, false, false, false, false);
    System.out.print(coll.getLength() + " documents:");
    // The do-while prints the current document before calling nextNode, so the first document is
    // shown before any advance.
    do System.out.print(" " + names(coll.getAxisCursor(3))); while (coll.nextNode());
    System.out.println();
  }

  static String names(XDMCursor c) {
    StringBuilder b = new StringBuilder();
    // isEmpty guards the do-while, which reads the current node before advancing; an empty cursor
    // gives an empty string. Node type 1 prints the node name and others print their quoted string
    // value, so the children of p:a print as b 'c' c b.
    if (!c.isEmpty()) do b.append(b.length() == 0 ? "" : " ").append(c.getNodeType() == 1 ? c.getNodeName() : "'" + c.getStringValueX() + "'"); while (c.nextNode());
    return b.toString();
  }

  static String replay(XDMCursor node) throws Exception {
    TransformerHandler th = ((SAXTransformerFactory) TransformerFactory.newDefaultInstance()).newTransformerHandler();
    th.getTransformer().setOutputProperty("omit-xml-declaration", "yes");
    StringWriter w = new StringWriter();
    th.setResult(new StreamResult(w));
    // startDocument and endDocument bracket the node's events so the identity handler receives a
    // complete document, and the XML declaration is suppressed so only the node's markup comes
    // back.
    th.startDocument();
    node.dispatchToEvents(th);
    th.endDocument();
    return w.toString();
  }
}
