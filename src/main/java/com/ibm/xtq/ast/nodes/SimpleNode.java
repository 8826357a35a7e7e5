package com.ibm.xtq.ast.nodes;

import com.ibm.xtq.ast.parsers.xpath.ParseException;
import com.ibm.xtq.ast.parsers.xpath.Token;
import com.ibm.xtq.ast.parsers.xpath.XPath;
import com.ibm.xtq.ast.parsers.xpath.XPathTreeConstants;
import com.ibm.xtq.ast.parsers.xpath.XPathVisitor;
import com.ibm.xtq.ast.parsers.xpath.factories.ExpressionFactoryImpl;
import com.ibm.xtq.ast.parsers.xslt.ASTBuildingContext;
import com.ibm.xtq.ast.visit.Visitor;
import com.ibm.xtq.common.utils.Assert;
import com.ibm.xtq.utils.LineInfo;
import com.ibm.xtq.utils.XPathError;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Base node of the expression tree. It holds an ordered child list, which may contain nulls while
 * being built, a parent pointer, an id used to index XPathTreeConstants.jjtNodeName, and optional
 * line info.
 */
public class SimpleNode implements Node, Cloneable {
    public static final boolean PRODUCE_RAW_TREE = false;
    public static final boolean DIAGNOSE_CREATE = false;
    private static final int INITIAL_NUM_CHILDREN = 3;
    private boolean _canBeReduced = false;

    private LineInfo _lineInfo;

    private List /* Node */ m_children;

    private SimpleNode m_parent;

    protected int id;

    /**
     * The class that is built depends on the parser's expression factory. The one-argument form
     * always builds a plain SimpleNode.
     */
    public static Node jjtCreate(XPath xpath, int id) throws ParseException {
        return xpath.getExpressionFactory().createNode(xpath, id);
    }

    public static Node jjtCreate(int id) {
        return new SimpleNode(id);
    }

    /**
     * Must ONLY be used by derived classes.
     */
    protected SimpleNode() {
        initChildren();
    }

    public SimpleNode(int i) {
        this();
        id = i;
    }

    /**
     * Keep a reference to the given node. That is that this node object will
     * point to exactly the same logical content.
     */
    public SimpleNode(final int newId, final SimpleNode other) {
        id = newId;
        // The child list is shared, not copied, so adds or removals through either node show up in
        // both. Every child is re-pointed to this node as its parent.
        m_children = other.m_children;
        for (int i = 0; i < jjtGetNumChildren(); i++) {
            ((SimpleNode) jjtGetChild(i)).jjtSetParent(this);
        }

        m_parent = other.m_parent;
        _lineInfo = other._lineInfo;
        _canBeReduced = other._canBeReduced;
    }

    protected void initChildren() {
        // A non-positive initialChildNumber leaves m_children null. jjtGetNumChildren then reports
        // 0 and jjtAddChild throws.
        if (initialChildNumber() > 0) {
            m_children = new ArrayList(initialChildNumber());
        }
    }

    /**
     * This is only the initial list capacity and does not limit how many children may be added.
     */
    protected int initialChildNumber() {
        return INITIAL_NUM_CHILDREN;
    }

    protected static boolean isInPattern(ExpressionFactoryImpl e) {
        return e.isInPattern();
    }

    public void setInPattern(ExpressionFactoryImpl e, boolean value) {
        e.setInPattern(value);
    }

    public boolean isInSingleType(ExpressionFactoryImpl e) {
        return e.isInSingleType();
    }

    public void setInSingleType(ExpressionFactoryImpl e, boolean value) {
        e.setInSingleType(value);
    }

    /**
     * Empty by default; subclasses may override.
     */
    public void jjtOpen(ASTBuildingContext context) {
    }

    /**
     * Empty by default; subclasses may override.
     */
    public void jjtClose(ASTBuildingContext context) {
    }

    /** Sets the node's parent; a node is never made its own parent. */
    public void jjtSetParent(Node n) {
        if (n == this) {
            return;
        }
        // Only SimpleNode parents are accepted; any other Node type fails this cast.
        m_parent = (SimpleNode) n;
    }

    /** This method tells the node to return its parent. */
    public Node jjtGetParent() {
        return m_parent;
    }

    // Add the children of the given node to ourself.
    protected void addChildrenOfUselessNode(final ASTBuildingContext context, final Node uselessNode,
            final int childIndex) {

        for (int i = ((SimpleNode) uselessNode).jjtGetNumChildren() - 1; i >= 0; i--) {
            final SimpleNode child = (SimpleNode) ((SimpleNode) uselessNode).jjtGetChild(i);
            jjtAddChild(context, child, childIndex);
        }
    }

    /** Sets the child at the given position, growing the list with nulls if needed. */
    public void jjtAddChild(final ASTBuildingContext context, final Node n, final int i) {
        // Nodes created with no child list cannot take children by index.
        if (m_children == null) {
            throw new IndexOutOfBoundsException();
        }

        // Pads with nulls so that index i exists. With 1 child and i = 3, the loop adds 3 nulls,
        // making the size 4, and set then fills index 3. A child already at i is overwritten, not
        // shifted, and any gap stays null until removeNullChildren drops it.
        if (m_children.size() <= i) {
            for (int j = i - m_children.size(); j >= 0; j--) {
                m_children.add(null);
            }
        }

        m_children.set(i, n);

        n.jjtSetParent(this);
    }

    protected void removeNullChildren() {
        final int numAdded = m_children.size();

        if (numAdded > 0) {
            // Count how many entries are not null
            int realSize = 0;
            // Nulls are counted first so the list is rebuilt only when at least one is present.
            // The order of the remaining children is kept.
            for (int i = numAdded - 1; i >= 0; i--) {
                if (m_children.get(i) != null) {
                    realSize++;
                }
            }

            //need to remove all null children
            if (realSize != numAdded) {
                final List newList = new ArrayList(realSize);

                for (int i = 0; i < numAdded; i++) {
                    final Object child = m_children.get(i);
                    if (child != null) {
                        newList.add(child);
                    }
                }
                m_children = newList;
            }
        }
    }

    public SimpleNode firstChild() {
        // Returns null when there are no children.
        if (m_children.size() > 0) {
            return (SimpleNode) m_children.get(0);
        }
        return null;
    }

    public SimpleNode nextSibling() {
        final SimpleNode parent = m_parent;
        if (null == m_parent) {
            return null;
        }
        final List siblings = parent.m_children;
        final int numSibs = 0;
        final int last = siblings.size() - 1;

        // The scan stops before the last slot, so the last child has no next sibling. Matching is
        // by identity, so a node absent from its parent's list also gets null.
        for (int i = numSibs; i < last; i++) {
            if (this == siblings.get(i)) {
                return (SimpleNode) siblings.get(i + 1);
            }
        }

        return null;
    }

    public SimpleNode previousSibling() {
        final SimpleNode parent = m_parent;
        if (null == m_parent) {
            return null;
        }

        final List siblings = parent.m_children;
        final int numSibs = siblings.size();

        // The first child has no previous sibling, and a node absent from its parent's list also
        // yields null.
        for (int i = 0; i < numSibs; i++) {
            if (this == siblings.get(i)) {
                return (i < 1) ? null : (SimpleNode) siblings.get(i - 1);
            }
        }

        return null;
    }

    /**
     * This method returns a child node. The children are numbered from zero,
     * left to right.
     */
    public Node jjtGetChild(int i) {
        return (Node) m_children.get(i);
    }

    public Node jjtGetLastChild() {
        final int last = m_children.size() - 1;
        return last >= 0 ? (Node) m_children.get(last) : null;
    }

    /**
     * Return the number of children the node has.
     */
    public int jjtGetNumChildren() {
        // A null child list, as left by initChildren, counts as no children.
        try {
            return m_children.size();
        } catch (NullPointerException e) {
            return 0;
        }
    }

    /** Accept the visitor. */
    public Object jjtAccept(XPathVisitor visitor, Object data) {
        return visitor.visit(this, data);
    }

    /**
     * A visitor, very similar to jjtAccept(...), but have at most one parameter
     * (of type Object)
     */
    public void visit(Visitor visitor) {
        System.out.println("Visitor method not implemented: " + getClass().getName());
    }

    public void visitAttributes(Visitor visitor) {
        new XPathError("ERR_SYSTEM", "Not Implemented! SimpleNode#visitAttributes");
    }

    public int getId() {
        return id;
    }

    public void setId(int i) {
        id = i;
    }

    /**
     * Inserts the child at the given index and makes this node its parent.
     */
    public final void jjtInsertChild(Node child, int index) throws IndexOutOfBoundsException {
        // Later children shift right, and index may range from 0 to the current child count.
        m_children.add(index, child);
        child.jjtSetParent(this);
    }

    /**
     * Replace the child node given by an integer offset (in the children list)
     * with the given replacement node.
     */
    public final Node jjtReplaceChild(Node replacement, int pos) throws IndexOutOfBoundsException {
        Node excessChild = jjtGetChild(pos);
        m_children.set(pos, replacement);
        // The returned old child still points to this node as its parent.
        replacement.jjtSetParent(this);
        return excessChild;
    }

    /**
     * Replaces this node with the given one in its parent's children.
     * 
     * @return true if this node was found in its parent and replaced, false
     *         otherwise.
     */
    public boolean replaceWith(Node replace) {
        Node out = this;
        // A node without a parent throws here. The child is found by identity and only its first
        // occurrence is replaced. This node's own parent pointer is left unchanged.
        Node parent = out.jjtGetParent();
        int n = parent.jjtGetNumChildren();
        boolean replaced = false;
        for (int i = 0; i < n; i++) {
            if (parent.jjtGetChild(i) == out) {
                // Updating parent
                ((SimpleNode) parent).jjtReplaceChild(replace, i);
                replaced = true;
                break;
            }
        }
        return replaced;
    }

    /**
     * Put each child node of the given node at increasing positions,
     * beginning with that of insertPos.
     */
    public void jjtInsertNodeChildren(ASTBuildingContext parsingContext, Node newNode, int insertPos)
            throws IndexOutOfBoundsException {
        final int numOfChildren = newNode.jjtGetNumChildren();

        if (numOfChildren <= 0) {
            return;
        }

        // The children also stay in newNode's list. With insertPos 2 and three children, they land
        // at positions 2, 3 and 4 in their original order.
        for (int i = 0; i < numOfChildren; ++i) {
            Node child = newNode.jjtGetChild(i);
            child.jjtSetParent(this);
            jjtInsertChild(child, insertPos + i);
        }
    }

    public final Node jjtRemoveChild(Node node) {
        if (m_children == null || m_children.isEmpty()) {
            return null;
        }

        // removes the first instance in the list, if any
        boolean removed = m_children.remove(node);

        // The parent pointer is cleared only when a child was actually removed; an absent node
        // keeps its parent.
        if (!removed) {
            return null;
        }

        node.jjtSetParent(null);

        return node;
    }

    /**
     * Append the given node to the children.
     */
    public void jjtAppendChild(ASTBuildingContext parsingContext, Node n) {
        // The node is not taken out of any previous parent's list; only its parent pointer moves
        // here.
        m_children.add(n);
        n.jjtSetParent(this);
    }

    /**
     * Test if this node has at least one child that is not an ignored
     * {@link Text} node.
     */
    public final boolean hasContents() {
        if (jjtGetNumChildren() <= 0) {
            return false;
        }

        // Returns true at the first child that is not an ignored Text node.
        for (final Object child : getChildren()) {
            if (child instanceof Text && ((Text) child).isIgnore()) {
                continue;
            }
            return true;
        }
        return false;
    }

    /**
     * Get list of all children nodes.
     */
    public final List getChildren() {
        return m_children;
    }

    /**
     * Deep clone of this node and its children. The clone has no parent.
     */
    @Override
    public Object clone() {
        SimpleNode theClone;
        // The shallow copy keeps every field shared with the original, including the line info.
        // Only the children are replaced by deepClone.
        try {
            // Makes a shallow copy of this
            theClone = (SimpleNode) super.clone();
            // Clones this's part that we do care about cloning
            deepClone(theClone); // sets children
            // sets this's non-cloned members, its self is alone
            theClone.jjtSetParent(null);
        } catch (CloneNotSupportedException e) {
            // This is not expected, since the class implements Cloneable.
            throw new RuntimeException();
        }
        return theClone;
    }

    /**
     * Clones the children of this, if any, into the given item. This does not
     * clone the parent of the children. Rather, each child will have theClone
     * as parent instead of this's parent.
     */
    private void deepClone(SimpleNode theClone) {
        if (m_children == null || m_children.isEmpty()) {
            return;
        }

        // Each child is cloned recursively, so the whole subtree is copied and re-parented to the
        // clone.
        final int nChildren = m_children.size();
        final List newChildren = new ArrayList(nChildren);
        for (int i = 0; i < nChildren; i++) {
            // Do an SimpleNode copy of each child:
            SimpleNode childClone = (SimpleNode) ((SimpleNode) m_children.get(i)).clone();
            // add to clone's children list
            newChildren.add(childClone);
            // Each child's clone will have theClone as parent:
            childClone.jjtSetParent(theClone);
        }
        // replaces the children of clone with the new ones.
        theClone.m_children = newChildren;
    }

    /**
     * Each node should provide, overwrite, its operator's precedence.
     */
    protected short getOperatorPrecedence() {
        // This is the lowest possible value, so a parent that overrides it with anything higher
        // makes lowerPrecedence true. Two nodes left at the default compare equal and give false.
        return Short.MIN_VALUE;
    }

    /**
     * Informs if {@link #m_parent} has a higher precedence than this node.
     */
    protected boolean lowerPrecedence() {
        return m_parent != null && m_parent.getOperatorPrecedence() > getOperatorPrecedence();
    }

    /**
     * Converts a list of <i>flat</i> operands, starting at index i, to a
     * <i>deep</i> tree of nodes.
     */
    protected SimpleNode flatToDeep(final List operands, final int i) {
        // Fewer than two operands from i is the base case, and operand i is returned as is. So [a,
        // b, c] with no tail of id 84 becomes PathExpr(a, PathExpr(b, c)).
        if (operands == null || operands.size() < 2 + i) {
            return (SimpleNode) operands.get(i);
        }

        SimpleNode head = (SimpleNode) operands.get(i);
        SimpleNode tail = (SimpleNode) operands.get(i + 1);
        final List tailStartingList = new ArrayList(2);

        // Reuse the tail node when it is a relative path operator
        if (tail.getId() == 84) {
            // The tail's own children are discarded and it takes head and the rest. So [a, b, c]
            // where b has id 84 becomes b(a, c), with two operands used at this level.
            tail.m_children = tailStartingList;
            tailStartingList.add(head);
            tailStartingList.add(flatToDeep(operands, i + 2));
            head.jjtSetParent(tail);
            // Also tail's last child should point to it.
            SimpleNode firstTwo = ((SimpleNode) tail.getChildren().get(1));
            firstTwo.jjtSetParent(tail);
            return tail;
        }
        // Otherwise wrap head and the rest in a new path expression
        SimpleNode tempNode = new PathExpr(187);
        tempNode.m_children = tailStartingList;
        tailStartingList.add(head);
        tailStartingList.add(flatToDeep(operands, i + 1));
        head.jjtSetParent(tempNode);
        final SimpleNode deep = (SimpleNode) tailStartingList.get(1);
        deep.jjtSetParent(tempNode);
        return tempNode;
    }

    public void processToken(final ASTBuildingContext parsingContext, final Token t) {
    }

    public void processValue(final ASTBuildingContext parsingContext, final String val) {
    }

    public boolean canBeReduced() {
        return _canBeReduced;
    }

    /**
     * If the given node can be reduced, then its first child is returned.
     * Otherwise the unharmed node is returned.
     */
    protected SimpleNode reducedNode(final ASTBuildingContext context, final SimpleNode node) {
        // Only the first child survives and any other children are dropped. The child is
        // re-parented to node's parent, but node still lists it and the parent's list is not
        // changed, so the caller has to put the returned node in place.
        if (node.canBeReduced() && node.jjtGetNumChildren() > 0) {
            final SimpleNode child = (SimpleNode) node.jjtGetChild(0);
            child.jjtSetParent(node.jjtGetParent());
            return child;
        }

        return node;
    }

    /** Default toString prints the id */
    public String toString() {
        // id must be a valid index into jjtNodeName, otherwise this throws.
        return XPathTreeConstants.jjtNodeName[id] + " classname=" + this.getClass();
    }

    /**
     * The given prefix is prepended to the node's string form.
     */
    public String toString(String prefix) {
        return prefix + toString();
    }

    public void dump(String prefix) {
        dump(prefix, System.out);
    }

    /** Dump this node and its children, indenting each level. */
    public void dump(String prefix, PrintStream out) {
        out.println(toString(prefix) + " (" + XPathTreeConstants.jjtNodeName[getId()] + ")");
        // Null children are skipped, and each level adds one space to the prefix.
        for (int i = 0; i < jjtGetNumChildren(); i++) {
            final SimpleNode n = (SimpleNode) jjtGetChild(i);
            if (n != null) {
                n.dump(prefix + " ", out);
            }
        }
    }

    /**
     * Produce an xquery expression compatible expression. Given a buffer, this
     * method will append the object's xquery expression string representation.
     */
    public void getXQueryString(StringBuffer result, boolean leaf) {
        getXQueryString(result, leaf, "");
    }

    /**
     * Produce an xquery expression compatible expression. Given a buffer, this
     * method will append the object's xquery expression string representation.
     * 
     * @param prefix
     *            the prefix passed on to the children.
     */
    public void getXQueryString(StringBuffer result, boolean leaf, String prefix) {
        result.append(toString());
        getXQueryStringForChildren(result, leaf, prefix);
    }

    /**
     * Write out the xquery representation of each of the node's children.
     * 
     * @see #getXQueryString(StringBuffer, boolean)
     */
    protected void getXQueryStringForChildren(StringBuffer result, boolean leaf, String prefix) {
        for (int i = 0; i < jjtGetNumChildren(); i++) {
            final SimpleNode n = (SimpleNode) jjtGetChild(i);
            if (null == n) {
                System.out.println("child #" + i + " is null!");
            } else {
                // With leaf set, children contribute only their toString and are not recursed
                // into.
                if (leaf) {
                    result.append(n.toString());
                } else {
                    n.getXQueryString(result, leaf, prefix);
                }
            }
        }
    }

    public static String getLanguage(ExpressionFactoryImpl e) {
        return e.getLanguage();
    }

    public static void setLanguage(ExpressionFactoryImpl e, String lang) {
        e.setLanguage(lang);
    }

    public final int getLineNumber() {
        return getStartLineNumber();
    }

    public final int getColumnNumber() {
        return getStartColumnNumber();
    }

    /**
     * Get the line number where this element begins.
     * 
     * @return The line number, or <code>-1</code> if none is available.
     */
    public final int getStartLineNumber() {
        // A value of -1 means no line info was set.
        return _lineInfo == null ? -1 : _lineInfo.getStartLine();
    }

    /**
     * Get the column number where this element begins.
     * 
     * @return The column number, or <code>-1</code> if none is available.
     */
    public final int getStartColumnNumber() {
        return _lineInfo == null ? -1 : _lineInfo.getStartColumn();
    }

    /**
     * Get the line number where this element ends.
     * 
     * @return The line number, or <code>-1</code> if none is available.
     */
    public final int getEndLineNumber() {
        return _lineInfo == null ? -1 : _lineInfo.getEndLine();
    }

    /**
     * Get the column number where this element ends.
     * 
     * @return The column number, or <code>-1</code> if none is available.
     */
    public final int getEndColumnNumber() {
        return _lineInfo == null ? -1 : _lineInfo.getEndColumn();
    }

    /**
     * Returns the system identifier of the file associated with this node
     * 
     * @return The system identifier, or <code>null</code> if none is available.
     */
    public final String getSystemId() {
        return _lineInfo == null ? null : _lineInfo.getSystemID();
    }

    /**
     * Returns the public identifier of the file associated with this node
     * 
     * @return The public identifier, or <code>null</code> if none is available.
     */
    public final String getPublicId() {
        return _lineInfo == null ? null : _lineInfo.getPublicID();
    }

    /**
     * Set the line info of this element
     * 
     * @param lineInfo
     */
    public final void setLineInfo(LineInfo lineInfo) {
        _lineInfo = lineInfo;
    }

    protected void assertError(String string) {
        Assert._assert(true, string);
    }

    protected void assertChildAddNotHandled(Node n) {
        assertError("Child add not handled: " + XPathTreeConstants.jjtNodeName[n.getId()]);
    }

    protected void assertChildAddNotHandled(int id2Add) {
        assertError("Child add not handled: " + XPathTreeConstants.jjtNodeName[id2Add]);
    }

    protected void assertIsID(int decl, int id2Add) {
        // Only a mismatch is reported.
        if (decl != id2Add) {
            assertError("Was expecting " + XPathTreeConstants.jjtNodeName[decl] + " but found "
                    + XPathTreeConstants.jjtNodeName[id2Add]);
        }
    }

    public String getValue() {
        // Does nothing here, but returns actual value for string-rep like nodes
        return null;
    }

    public void setCanBeReduced(boolean reduced) {
        this._canBeReduced = reduced;
    }

    public LineInfo getLineInfo() {
        return _lineInfo;
    }
}
