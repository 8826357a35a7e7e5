package com.ibm.xtq.xml.xdm.dtm;

import static com.ibm.xtq.xml.xdm.dom.XDMNodeAdapterTest.names;
import static org.junit.jupiter.api.Assertions.*;

import com.ibm.xtq.xml.xdm.XDMCursor;
import com.ibm.xtq.xml.xdm.XDMManagerFactory;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.TreeSet;

import javax.xml.transform.stream.StreamSource;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CollectionTest {
  @Test
  void xdirGivesOneDocumentPerXmlFile(@TempDir Path dir) throws Exception {
    Files.writeString(dir.resolve("one.xml"), "<one/>");
    Files.writeString(dir.resolve("two.xml"), "<two>2</two>");
    Files.writeString(dir.resolve("note.txt"), "not xml");
    // note.txt is not counted: only the two .xml files become documents, so the length is 2.
    XDMCursor coll = new XDMManagerFactory().getXDM(new StreamSource("xdir://" + dir), true, null, false, false, false, false);
    assertEquals(2, coll.getLength());
    TreeSet<String> seen = new TreeSet<String>();
    // Each entry joins the document's children with its string value; the TreeSet sorts them, so
    // directory order does not matter, and one has no text, hence one=.
    do seen.add(names(coll.getAxisCursor(3)) + "=" + coll.getStringValueX()); while (coll.nextNode());
    assertEquals("[one=, two=2]", seen.toString());
    Path empty = Files.createDirectory(dir.resolve("empty"));
    XDMCursor none = new XDMManagerFactory().getXDM(new StreamSource("xdir://" + empty), true, null, false, false, false, false);
    // For the empty directory, a fresh context from newContext has no first node.
    assertFalse(none.newContext(null, null, true).nextNode());
  }
}
