/*
 * Combines cursors over the shared DOM document using union, nth-item, step, location-path, match,
 * current-nodelist, value-predicate, duplicate-filter and cache cursors, and checks each one
 * through the names string. In the first test c is moved to the c element. The local b is the
 * expanded type ID of the unprefixed element b, so the typed descendant cursors yield just the two
 * b elements. Further tests cover rewinding a path and asking for a length partway through a walk.
 */
package com.ibm.xtq.xml.xdm.ref;

import static com.ibm.xtq.xml.xdm.dom.XDMNodeAdapterTest.names;
import static org.junit.jupiter.api.Assertions.*;

import com.ibm.xtq.xml.xdm.XDMCursor;
import com.ibm.xtq.xml.xdm.dom.XDMNodeAdapterSingle;
import com.ibm.xtq.xml.xdm.dom.XDMNodeAdapterTest;

import org.junit.jupiter.api.Test;

class CursorAlgebraTest {
  @Test
  void algebraOverDomNodes() throws Exception {
    XDMNodeAdapterSingle a = XDMNodeAdapterTest.parse();
    XDMCursor c = a.getAxisCursor(3);
    c.setCurrentPos(3);
    // This is the expanded type ID for elements named b in no namespace; the typed descendant
    // cursor then yields only the two b elements.
    int b = a.getExpandedTypeID("", "b", 1);
    // The union of the single c node and the two b elements comes out in document order: b, c, b.
    assertEquals("b c b", names(new XDMUnionCursor(c.singleNode(), a.getTypedAxisCursor(4, b))));
    // Item 2 of that same union is c.
    assertEquals("c", names(new XDMNthItemCursor(new XDMUnionCursor(c.singleNode(), a.getTypedAxisCursor(4, b)), 2)));
    // The step cursor applies the inner child step to each child of p:a in turn: b gives x, the
    // comment gives nothing, c gives y and d, and the last b gives z.
    assertEquals("'x' 'y' d 'z'", names(new XDMStepCursor(a.getAxisCursor(3), new XDMDummyCursor.DummyAxisCursor(3))));
    // The path starts with one child step and gets a second step added, so evaluated from p:a it
    // must give the same nodes as the step cursor above.
    XDMLocPathCursor path = new XDMLocPathCursor(2, new XDMDummyCursor.DummyAxisCursor(3), null);
    path.addCursor(new XDMDummyCursor.DummyAxisCursor(3));
    assertEquals("'x' 'y' d 'z'", names(path.newContext(a, null, false)));
    // The match cursor finds c at position 3 of p:a's children.
    assertEquals(3, new XDMMatchCursor(a.getAxisCursor(3), c).getCurrentPos());
    XDMCursor lastChild = new XDMDummyCursor.DummyCurrentNodelistCursor(new XDMDummyCursor.DummyAxisCursor(3),
        (node, position, last, current, all) -> position == last && current.isSameNode(a), null).newContext(a);
    assertEquals("b", names(lastChild));
    // Only the second b, whose text is z, passes the value predicate.
    assertEquals("b", names(new XDMNodeValuePredicateStepCursor(a.getAxisCursor(3), new XDMDummyCursor.DummyAxisCursor(3), "z", true)));
  }

  @Test
  void duplicatesAreRemovedInDocumentOrder() throws Exception {
    XDMNodeAdapterSingle a = XDMNodeAdapterTest.parse();
    int b = a.getExpandedTypeID("", "b", 1);
    // With the two false flags the union keeps both copies, so its length counts the two b
    // elements twice.
    XDMCursor twice = new XDMUnionCursor(a.getTypedAxisCursor(4, b), a.getTypedAxisCursor(4, b), false, false);
    assertEquals(4, twice.getLength());
    XDMCursor once = new XDMDupFilterCursor(twice);
    // The duplicate filter starts at position 1, and after names walks it the position is 2,
    // counting only the two distinct b nodes.
    assertEquals(1, once.getCurrentPos());
    assertEquals("b b", names(once));
    assertEquals(2, once.getCurrentPos());
    // The union keeps each node once: both sides hold the two b elements.
    assertEquals("b 'c' c b", names(new XDMUnionCursor(a.getTypedAxisCursor(4, b), a.getAxisCursor(3))));
    XDMCursor ancestors = a.getAxisCursor(3).getAxisCursor(1);
    // From the first child b, the cached cursor yields the document node, p:a and b in document
    // order; the document's 'xyz' is stripped to compare only elements.
    assertEquals("p:a b", names(new XDMCacheCursor(ancestors, true, true)).replace("'xyz' ", ""));
  }

  @Test
  void pathGivesItsNodesAgainAfterReset() throws Exception {
    XDMNodeAdapterSingle a = XDMNodeAdapterTest.parse();
    XDMLocPathCursor path = new XDMLocPathCursor(2, new XDMDummyCursor.DummyAxisCursor(3), null);
    path.addCursor(new XDMDummyCursor.DummyAxisCursor(3));
    XDMCursor live = path.newContext(a, null, false);
    assertEquals("'x' 'y' d 'z'", names(live));
    // resetIteration must rewind every step of the path, so a second walk gives the same four
    // nodes.
    live.resetIteration();
    assertEquals("'x' 'y' d 'z'", names(live));
  }

  @Test
  void lengthTakenMidwayKeepsTheRestOfStepAndUnion() throws Exception {
    XDMNodeAdapterSingle a = XDMNodeAdapterTest.parse();
    XDMCursor step = new XDMStepCursor(a.getAxisCursor(3), new XDMDummyCursor.DummyAxisCursor(3));
    // Advancing first moves the cursor from x to y; getLength must still count all four items
    // without moving the cursor, so names continues from y.
    step.nextNode();
    assertEquals(4, step.getLength());
    assertEquals("'y' d 'z'", names(step));
    XDMCursor c = a.getAxisCursor(3);
    c.setCurrentPos(3);
    XDMCursor union = new XDMUnionCursor(c.singleNode(), a.getTypedAxisCursor(4, a.getExpandedTypeID("", "b", 1)));
    // After one step the union sits on c, its length is still 3, and the walk gives only c and the
    // last b.
    union.nextNode();
    assertEquals(3, union.getLength());
    assertEquals("c b", names(union));
  }
}
