/*
 * Adapts a W3C DOM tree to the XDM cursor model. Each cursor holds one current DOM node plus a
 * document state object that every cursor it creates shares, and answers XDM questions about that
 * node: kind, name, string value, expanded type ID, schema type, typed value and document order.
 * Protected navigation helpers hide DOM quirks from subclasses. They treat document and fragment
 * nodes as roots, pass over doctype and entity-reference nodes, treat a run of adjacent text nodes
 * as one logical text node, and drop whitespace text chosen by the shared filter. The helpers also
 * report xmlns attributes as namespace nodes of kind 13. Axis requests build concrete cursor
 * subclasses over the same state and current node, then reset them before returning them, while
 * subclasses supply the iteration itself. The typed getters read Xerces PSVI values when the DOM
 * node carries them and throw TypeError otherwise.
 */
package com.ibm.xtq.xml.xdm.dom;

import com.ibm.xtq.common.utils.Assert;
import org.apache.xml.utils.TreeWalker;
import org.apache.xml.utils.URI;
import org.apache.xml.utils.XMLString;
import org.apache.xml.utils.XMLStringDefault;
import com.ibm.xtq.xml.datamodel.XItem;
import com.ibm.xtq.xml.datamodel.XSequenceBase;
import com.ibm.xtq.xml.types.ItemType;
import com.ibm.xtq.xml.types.TypeError;
import com.ibm.xtq.xml.xdm.Axis;
import com.ibm.xtq.xml.xdm.XDMCursor;
import com.ibm.xtq.xml.xdm.XDMCursor_isReverseEnumerated;
import com.ibm.xtq.xml.xdm.XDMException;
import com.ibm.xtq.xml.xdm.XDMManager;
import com.ibm.xtq.xml.xdm.XDMManagerFactory;
import com.ibm.xtq.xml.xdm.XDMNode;
import com.ibm.xtq.xml.xdm.XDMSequence;
import com.ibm.xtq.xml.xdm.XDMTreeWalker;
import com.ibm.xtq.xml.xdm.XDMWSFilter;
import com.ibm.xtq.xml.xdm.ref.XDMCursorProxyCursor;
import com.ibm.xtq.xml.xdm.res.XMLMessages;

import java.math.BigDecimal;
import java.math.BigInteger;

import javax.xml.datatype.Duration;
import javax.xml.namespace.QName;
import javax.xml.transform.SourceLocator;

import org.apache.xerces.impl.dv.XSSimpleType;
import org.apache.xerces.xs.ElementPSVI;
import org.apache.xerces.xs.ItemPSVI;
import org.apache.xerces.xs.XSTypeDefinition;
import org.apache.xerces.xs.datatypes.ByteList;
import org.apache.xerces.xs.datatypes.XSDateTime;
import org.apache.xerces.xs.datatypes.XSDecimal;
import org.apache.xerces.xs.datatypes.XSDouble;
import org.apache.xerces.xs.datatypes.XSFloat;
import org.apache.xerces.xs.datatypes.XSQName;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.Entity;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * This is a wrapper for DOM Nodes with DOM L3 extentions.
 * Current class is able to find nodes that work as document root in the
 * document. In case parser implementation works with disconnected
 * sub-tree this might be a partial document not marked as such. The class
 * doesn't expect the DOM tree is under modification.
 * All *X() calls are expected to be more precise and application wanting
 * to get more information of e.g. DOMString (object/String) will have
 * a look at the X as well.
 */
public abstract class XDMNodeAdapter extends XSequenceBase
        implements XDMCursor, XDMCursor_isReverseEnumerated
{
    /**
     * While true, a namespace node whose local name is "xmlns" (a default namespace declaration
     * such as xmlns="...") is reported with an empty name by getExpandedTypeID(Node), getNodeNameX
     * and getLocalName(), so it shares an expanded type with other unprefixed namespace nodes.
     */
    final static boolean SPEC_EXTYPE_PATCH = true;

    /**
     * The current node. Note kind of assymmetric pseudo-tree is hidden in
     * the current node object for the iteration.
     */
    protected Node m_currentNode;

    /**
     * Internal state of the XDM Tree
     */
    protected final XDMDocumentState m_dstate;

    /**
     * Undefined value.
     * @see #getExpandedTypeID(String, String, int)
     */
    public final static int UNDEFINED = -1;

    /**
     * Builds a fresh document state from the factory, whitespace filter and options. Every cursor
     * later made from this adapter receives this same state object, so expanded type IDs, base
     * URI, filter and document number stay consistent across them.
     */
    public XDMNodeAdapter(XDMManagerFactory factory, XDMWSFilter filter, int options) {
        m_dstate = new XDMDocumentState(factory, filter, options);
    }

    /**
     * Package level constructor as a backdoor for the implementation.
     *
     * @param doc
     */
    XDMNodeAdapter(final XDMDocumentState doc) {
        // Reuses an existing document state instead of creating one, which is how derived cursors
        // share expanded type IDs and the whitespace filter with the adapter that made them.
        m_dstate = doc;
    }



    public XDMWSFilter getWhiteSpaceFilter() {
        return m_dstate.getWhiteSpaceFilter();
    }



    public XDMCursor singleNode() {
        // Wraps only the current node in a one-item cursor over the shared state. The reset
        // positions the new cursor on that node before it is handed out.
        final XDMCursor ret = new XDMNodeAdapterSingle(m_dstate, m_currentNode);
        ret.resetIteration();
        return ret;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public XDMCursor cloneWithReset() throws CloneNotSupportedException {
        // Copies the cursor through cloneXDMCursor and then resets the copy, so the copy starts
        // from its first node rather than from wherever this cursor had got to.
        final XDMCursor ret = cloneXDMCursor();
        ret.resetIteration();
        return ret;
    }

    public XDMCursor includeSelf() {
        // Resets this cursor in place and returns the same object rather than a new cursor.
        resetIteration();
        return this;

    }

    public boolean hasChildNodes() {
        // A null current node means the cursor is before its start or past its end. Only elements
        // and document or fragment roots count as having children, so the text children that DOM
        // gives Attr nodes, and the contents of entity references, are never reported here.
        if (null == m_currentNode)
            return false; // Current node is end/begin document
        return
                (m_currentNode.getNodeType() == Node.ELEMENT_NODE ||
                        isRootNode(m_currentNode))
                        ?
                        m_currentNode.hasChildNodes()
                        : false;
    }

    /**
     * The function is basically non-virtual helper used in a few cases
     * in the class hierarchy. Beware of virtual forwards!!!!
     */
    protected static boolean hasChildNodes(Node node) {
        // Same rule as the instance method, but for an arbitrary node. It is static, so a subclass
        // cannot change it, and it assumes a non-null node.
        return (node.getNodeType() == Node.ELEMENT_NODE ||
                isRootNode(node))
                ?
                node.hasChildNodes()
                : false;
    }

    public XDMCursor getAttributeNode(String namespace, String localName) {
        // Only elements can own attributes. A match that is an xmlns declaration is rejected
        // because namespace declarations are exposed through the namespace axes, not as
        // attributes, and in that case null is returned.
        if (m_currentNode instanceof Element) {
            final Attr attr = ((Element)m_currentNode).getAttributeNodeNS(namespace, localName);
            if (!isNamespace(attr)) return new XDMNodeAdapterSingle(m_dstate, attr);
        }
        return null;
    }

    public XDMCursor getDocumentRoot() {
        // Climbs from the current node to its document or fragment node and returns a root cursor
        // over it, already reset.
        if (null == m_currentNode) return null; // wrong doc

        final Node root = getDocumentRoot(this.m_currentNode);

        final XDMCursor ret = new XDMNodeAdapterCursorRoot(m_dstate,root);
        ret.resetIteration();
        return ret;
    }

        /*
         * -------------------------------------------------------------------
         * Navigation support routines used by DOM Adapters
         * They are notoriously used in multiple places in the hierarchy
         * -------------------------------------------------------------------
         */

    /**
     * Identity with a pleasant patch to take NULLs
     */
    protected static boolean isSameNode(Node node1, Node node2) {
        // Identity test that tolerates null: two nulls compare equal through ==, a null first
        // argument with a non-null second gives false, and otherwise the DOM isSameNode decides.
        return (node1 == node2 || (null != node1 && node1.isSameNode(node2)));
    }


    /**
     * The parent in the DOM pseudo-tree. DOM has strong asymmetry with the
     * document node in the root, trying to dissolve it here. For following,
     * preceding and sibling axes it is fine, because if the document root
     * is navigated on, this is either null, or repeated iteration of the
     * current node.
     */
    protected static Node getParent(Node node)
    {
        // Roots have no parent, which stops the upward walks in getNextNode, isAncestor and
        // getDocumentRoot. An attribute's XDM parent is its owner element, because DOM gives
        // attributes no parent node.
        if (isRootNode(node)) return null;
        else
        if (node.getNodeType() == Node.ATTRIBUTE_NODE) {
            return ((Attr)node).getOwnerElement();
        }
        else {
            return node.getParentNode();
        }
    }


    protected Node getNextSibling(Node node) {
        // Walks forward past sibling nodes that XDM does not show: doctype nodes, entity
        // references, whitespace text removed by the filter, and, when the start node is itself
        // text, every following text node. Example: with siblings [text "a", text "b", element e],
        // a call on "a" returns e, because "b" belongs to the same logical text node.
        Node testSibling = node.getNextSibling();
        while (null != testSibling) {
            final short nodeType = testSibling.getNodeType();
            if (nodeType == Node.DOCUMENT_TYPE_NODE) {
                testSibling = testSibling.getNextSibling();
            }
            else
            if (nodeType == Node.ENTITY_REFERENCE_NODE) {
                testSibling = testSibling.getNextSibling();
            }
            else
            if (isTextNodeType(nodeType) && textNodeShouldBeStripped(testSibling)) {
                testSibling = testSibling.getNextSibling();
            }
            else
            if (isTextNode(node) && isTextNodeType(nodeType)) {
                testSibling = testSibling.getNextSibling();
            }
            else {
                break;
            }
        }
        return testSibling;
    }

    protected Node getPreviousSibling(Node node) {
        // Mirrors getNextSibling backwards, but when it lands on a text node it keeps walking back
        // to the first node of that adjacent text run. A logical text node is therefore always
        // represented by its first physical node, which is where wholeText starts concatenating.
        Node testSibling = node.getPreviousSibling();
        if (testSibling == null) return null;

        while (null != testSibling) {
            final short nodeType = testSibling.getNodeType();
            if (nodeType == Node.DOCUMENT_TYPE_NODE) {
                testSibling = testSibling.getPreviousSibling();
            }
            else
            if (nodeType == Node.ENTITY_REFERENCE_NODE) {
                testSibling = testSibling.getPreviousSibling();
            }
            else
            if (textNodeShouldBeStripped(testSibling)) {
                testSibling = testSibling.getPreviousSibling();
            }
            else {
                // Example: with siblings [element e, text "a", text "b", element f], a call on f
                // first reaches "b" and then walks back to "a", so the text run is returned as
                // "a".
                if (isTextNode(testSibling)) {
                    Node nextSibling = testSibling.getPreviousSibling();
                    while (null != nextSibling && isTextNode(nextSibling)) {
                        testSibling = nextSibling;
                        nextSibling = testSibling.getPreviousSibling();
                    }
                }
                break;
            }
        }

        return testSibling;
    }

    /**
     * Moving iterator forward in the document. DOM DTD will fail on
     * calling this with attribute node, just as axes using this.
     * @param node Current node
     * @return The next node in the document or null
     */
    protected Node getNextNode(Node node) {
        // Attributes and namespace nodes sit outside the child and sibling order, so forward
        // document-order traversal refuses to start from them and throws.
        if (node.getNodeType() == Node.ATTRIBUTE_NODE) {
            throw new XDMException(
                    XMLMessages.createXMLMessage("ERR_SYSTEM",
                            "Unimplemented functionality in "+XDMNodeAdapter.class.getName()));
        }
        Node test = node;

        // Pre-order step: the first visible child comes first. Without one, the loop tries the
        // next sibling of the node and then of each ancestor in turn, and stops at a root.
        // Example: in doc > a > (b > x, c), a call on x returns c, and a call on c returns null
        // once the walk reaches the document.
        Node child = getFirstChild(test);
        while (null == child) {
            final Node nextSibling = getNextSibling(test);
            if (null != nextSibling) {
                return nextSibling; // Normal iteration
            }
            // No more sibling, going up to parent
            test = getParent(test);
            // The child variable is never reassigned inside this loop, so it only ends by
            // returning. Reaching a root or a detached top means the node was last in document
            // order.
            if (null == test || isRootNode(test)){
                return null;
            }
        }
        return child;
    }

    protected Node getPrevNode(final Node node) {
        if (node.getNodeType() == Node.ATTRIBUTE_NODE) {
            throw new XDMException(
                    XMLMessages.createXMLMessage("ERR_SYSTEM",
                            "Unimplemented functionality in "+XDMNodeAdapter.class.getName()));
        }
        Node test = node;
        // Reverse pre-order step: the deepest last descendant of the previous visible sibling, or
        // else the parent. Example: in a > (b > (x, y), c), a call on c returns y and a call on x
        // returns b. Unlike getNextNode this can return a root node.
        final Node sibling = getPreviousSibling(test);
        if (null != sibling) {
            test = sibling;
            Node d = getLastChild(sibling);
            while (null != d) {
                test = d;
                d = getLastChild(test);
            }
            return test;
        }
        else {
            // With no visible previous sibling the parent precedes the node. For an element
            // directly under the document this returns the document node, and for a root it
            // returns null.
            return getParent(test);
        }
    }

    protected static boolean isAncestor(Node node, Node ancestor) {
        // Starts at the parent so that a node is never its own ancestor. The walk uses getParent,
        // so for an attribute the owner element and its ancestors count, and it stops at null
        // above a root or at the top of a detached tree.
        Node test = getParent(node);
        while (null != test) {
            if (test.isSameNode(ancestor)) {
                break;
            }
            test = getParent(test);
        }
        return null != test;
    }


    /**
     * Returns the first "real" node going from the iterator. DOM API has
     * it highly asymmetric and the current implementation is kind of
     * compromise.
     *
     * Notice unexpanded entity references. In case there is a child
     * assume the entity must be expanded and cut it (both start and end should
     * have the same parent).
     *
     */
    protected Node getFirstChild(Node node)
    {
        // Returns the first child that XDM shows, or null. Leading doctype or entity-reference
        // nodes and whitespace text removed by the filter are passed over by delegating to
        // getNextSibling. Any other child kind throws through firstChildErr.
        final Node firstChild = node.getFirstChild();
        if (null == firstChild) return null;
        switch (firstChild.getNodeType()) {
            case Node.CDATA_SECTION_NODE: // They are special text nodes
            case Node.TEXT_NODE: // Just a text node
                // A whitespace text removed by the filter is replaced by the next visible sibling.
                // Because getNextSibling skips text that follows text, the rest of the same text
                // run is skipped too.
                return shouldBeIgnored(firstChild) ? getNextSibling(firstChild) : firstChild;
            case Node.ELEMENT_NODE: // Namespace is an attribute
            case Node.PROCESSING_INSTRUCTION_NODE:
            case Node.COMMENT_NODE: return firstChild;

            case Node.DOCUMENT_TYPE_NODE: // Doctype goes as a sibling from the start
            case Node.ENTITY_REFERENCE_NODE: // Internal entity, see above
                // Doctype nodes appear only as document children, and entity reference nodes are
                // skipped here without looking into their contents.
                return getNextSibling(firstChild);
            default: firstChildErr();
                return null;
        }
    }

    private static void firstChildErr()
    {
        throw new XDMException(
                XMLMessages.createXMLMessage("ERR_SYSTEM",
                        "Unexpected type of the first child"));
    }


    /**
     * Returns the last "real" node going from the iterator. DOM API has
     * it highly asymmetric here especially with the expanded entity.
     * We have to take into account the end event for Entity Reference.
     *
     * Notice unexpanded entity references. In case there is a child
     * assume the entity must be expanded and cut it (both start and end should
     * have the same parent).
     *
     * It gets complexer with entities refency containing text or mix of
     * text and entity references (possibly empty ones). It seems like we
     * might have to check all texts and entity references under the one into
     * which the expanded entity refence was placed and then go to the last
     * non-text node if such exist, otherwise the last text node if any
     * (although last one might miss text before all entity refs.) Gosh! O_o
     */
    protected Node getLastChild(Node node)
    {
        // Attributes (and so namespace nodes) have no XDM children. Returning null here also stops
        // getPrevNode's descent.
        if (node.getNodeType() == Node.ATTRIBUTE_NODE) {
            return null; // Namespaces must not be iterated here
        }
        else {
            final Node lastChild = node.getLastChild();
            if (null == lastChild) return null;
            Node ret;
            switch (lastChild.getNodeType()) {
                case Node.ELEMENT_NODE:   // Namespace is an attribute
                case Node.PROCESSING_INSTRUCTION_NODE:
                case Node.COMMENT_NODE:  ret = lastChild;
                    break;

                case Node.TEXT_NODE:
                case Node.CDATA_SECTION_NODE: // They are special text nodes
                    // A trailing text node is reported through getPreviousSibling whenever it is
                    // ignorable or preceded by more text. Either way the result is the first node
                    // of the last text run or the visible node before it. Example: with children
                    // [element e, text "a", text "b"], the result is "a", not "b".
                    ret = shouldBeIgnored(lastChild) ?
                            getPreviousSibling(lastChild) :
                            (lastChild.getPreviousSibling() != null && isTextNode(lastChild.getPreviousSibling())) ?
                                    getPreviousSibling(lastChild) : lastChild;
                    break;

                case Node.DOCUMENT_TYPE_NODE: // Doctype goes as a sibling from the start
                case Node.ENTITY_REFERENCE_NODE: // Internal entity, see above
                    ret = getPreviousSibling(lastChild);
                    break;

                // The explicit attribute case only documents the intent. It shares the default
                // branch, so any kind not listed above throws.
                case Attr.ATTRIBUTE_NODE: // Attribute is not a child
                    default: throw new XDMException(
                            XMLMessages.createXMLMessage("ERR_SYSTEM",
                                    "Unexpected type of the first child"));
            }
            return ret;
        }
    }

    /**
     * Find document root node
     * @param node
     * @return The node with enclosing document
     */
    protected static Node getDocumentRoot(final Node node) {
        Node root = null;
        // A root is its own document root. Otherwise the first step uses getParent so that
        // attributes reach their owner element, and the rest of the climb uses plain parent links.
        // A detached tree whose top is not a document or fragment yields null.
        if (isRootNode(node)) {
            root = node;
        }
        else { // Climb to the top
            root = getParent(node);
            while (null != root && !isRootNode(root)) {
                // This is just a DOM tree integrity best-guess, if not dislocated
                root = root.getParentNode();
            }
        }
        return root;
    }

    abstract public XDMCursor getIterationRoot();

    abstract public XDMCursor newContext(final XDMCursor pointToProcess, Object type, boolean firstOnly);

    public final XDMCursor newContext(final XDMCursor pointToProcess) {
        // Convenience form with no type and firstOnly set to true, forwarded to the abstract
        // three-argument version.
        return newContext(pointToProcess, null, true);
    }



    public void resetIteration() {
        // Resetting is a single call to the abstract nextNode. singleNode, getDocumentRoot,
        // cloneWithReset and the axis factories call it right after creating a cursor, so that
        // first nextNode call is what positions a new cursor.
        nextNode();
    }

    /**
     * @inheritdoc
     */
    abstract public boolean nextNode();

    public void setShouldCacheNodes() {
    }

    @Override
    abstract public int getCurrentPos();

    @Override
    abstract public boolean setCurrentPos(int posGiven);

    @Override
    abstract public int getLength();

    public boolean setDocOrdered() {
        // The adapter cursors report that they are already in document order with no duplicates,
        // so these setters do no work and just confirm it.
        return true;
    }

    public boolean setDocOrderedUnique() {
        return true;
    }

    public boolean isDocOrdered() {
        return true;
    }

    public boolean isUniqueNodes() {
        return true;
    }

    abstract public int getAxis();


    public XDMCursor getElementById(final String id) {
        // DOM gives a Document node a null owner document, so in that case the current node itself
        // is the document to search. The found element, which may be null, is wrapped in a
        // one-item cursor.
        final Document doc
        = m_currentNode.getOwnerDocument() == null ?
                (Document) m_currentNode :
                    m_currentNode.getOwnerDocument();
        final Element found = doc.getElementById(id);
        return new XDMNodeAdapterSingle(m_dstate, found);
    }

    public XDMCursor getXDMCursorFromNode(Node node) {
        return new XDMNodeAdapterSingle(m_dstate, node);
    }

    public XDMTreeWalker getTreeWalker()
    {
        // The walker starts at the current node and uses the same shared state.
        return new XDMNodeAdapterTreeWalker(m_dstate, m_currentNode);
    }

    /*
     * -------------------------------------------------------------------
     * Support routines used by DOM Adapters
     * -------------------------------------------------------------------
     */

    /**
     * Tests whether the specified node is ignorable.
     */
    protected final static boolean isElementContentWhitespace(Node node)
    {
        // Text counts as element-content whitespace only if every character is a space, tab, line
        // feed or carriage return. The check c > ' ' ends early on any printable character, and
        // control characters below the space fall to the default branch. An empty text value
        // passes, and non-text nodes fail at once.
        if (!isTextNode(node)) return false;
        final String value = node.getNodeValue();
        final int length = value.length();
        for (int i = 0; i < length; i++) {
            final char c = value.charAt(i);
            if (c > ' ') {
                return false;
            }
            switch (c) {
                case ' ':
                case '\t':
                case '\n':
                case '\r':
                    continue;
                default: return false;
            }
        }
        return true;
    }

    /** Checks whether the node is text node that should be stripped.
     * In case not on a text node returns false.
     */
    protected boolean textNodeShouldBeStripped(Node textNode) {
        // Non-text nodes are never stripped. For text nodes the decision is the filter's.
        return isTextNode(textNode) ?
                (shouldBeIgnored(textNode)) ? true : false
                        : false;
    }

    /**
     * Checks whether the node should be ignored.
     * The filter provides White Space filtering enabled for the doc.
     * In case no filter is used all texts are enabled. In case whitespace
     * stripping is not on (XSLT default) every white space non-element content
     * is enabled (this is not a JAXP default, strange enough ;(
     *
     * @param textNode
     * @return True if the node is WS we want to ignore
     */
    private boolean shouldBeIgnored(Node textNode) {
        final XDMWSFilter filter = this.m_dstate.getWhiteSpaceFilter();
        // With no whitespace filter in the shared state nothing is ignored, so every text node,
        // including whitespace-only ones, remains visible.
        return filter != null ? filterText(filter, textNode) : false;
    }

    private boolean filterText(XDMWSFilter filter, Node textNode) {
        // Only whitespace-only text is sent to the filter, and only when its parent is an element,
        // because the filter is asked about the parent element wrapped in a one-item cursor.
        // Whitespace directly under a document or fragment is kept.
        if (isElementContentWhitespace(textNode)) { // WS filter doesn't check that
            final Node parent = textNode.getParentNode();
            if (parent instanceof Element) {
                final short result = filter.getShouldStripSpace(new XDMNodeAdapterSingle(m_dstate, parent));
                final boolean ret;
                switch (result)
                {
                    // Result 2 strips the text, results 1 and 3 keep it, and any other value from
                    // the filter throws.
                    case 1:
                        ret = false;
                        break;
                    case 2: // strip
                        ret = true;
                        break;
                    case 3:
                        ret = false;
                        break;
                    default:
                        throw new RuntimeException(XMLMessages.createXMLMessage(
                                "ER_UNKNOWN_RESULT_STRIPSPACE",
                                new Object[] {}));
                }
                return ret;
            }
        }
        return false;
    }


    /**
     * Obtains the text as representation.
     */
    protected final void wholeText(final Text textNode, StringBuffer buf) {
        // Appends this text and each adjacent following text sibling, skipping ignorable pieces,
        // and stops at the first non-text sibling. It never looks backwards, so callers must start
        // at the first node of a run, which the sibling helpers ensure. Example: the run "Hello ",
        // "world" gives "Hello world".
        if (!shouldBeIgnored(textNode)) {
            buf.append(textNode.getNodeValue());
        }
        // Catination of all sibling text nodes to perform JAXP specs
        for (Node sibling = textNode.getNextSibling(); null != sibling; sibling = sibling.getNextSibling()) {
            if (isTextNode(sibling)) {
                if (!shouldBeIgnored(sibling)) {
                    buf.append(sibling.getNodeValue());
                }
            }
            else
                break;
        }
    }


    /**
     * Document fragments count as roots as well as documents, so a fragment behaves like an XDM
     * document node in navigation and kind reporting.
     */
    protected final static boolean isRootNode(Node node) {
        final short type = node.getNodeType();
        if (type == Node.DOCUMENT_FRAGMENT_NODE || type == Node.DOCUMENT_NODE)
            return true; // equivalent to XDM Document here
        else
            return false;
    }

    protected final static boolean isTextNode(Node node) {
        return isTextNodeType(node.getNodeType());
    }

    protected final static boolean isTextNodeType(short type) {
        // CDATA sections count as text everywhere these helpers are used, so they join adjacent
        // text runs.
        return (type == Node.TEXT_NODE || type == Node.CDATA_SECTION_NODE);
    }


    public static String getLocalName(Node node) {
        // When the DOM local name is null (nodes made without namespace support), elements and
        // attributes fall back to the part of the qualified name after the last colon. Example:
        // "xs:element" gives "element", while ":x" is kept whole because a colon at index 0 is not
        // treated as a prefix separator. Other kinds keep the null.
        String localName = node.getLocalName();
        if (null == localName) {
            final short nodeType = node.getNodeType();
            if (nodeType == Attr.ATTRIBUTE_NODE || nodeType == Element.ELEMENT_NODE) {
                String name = node.getNodeName();
                if (null != name) {
                    int lastColon = name.lastIndexOf(':');
                    localName = (lastColon > 0) ? name.substring(lastColon + 1) : name;
                }
            }
        }
        return localName;
    }

    public String getNodeData(Node node) {
        final StringBuffer buf = new StringBuffer();
        this.getNodeData(node, buf);
        // Always returns a String, "" when nothing was appended.
        return (buf.length() > 0) ? buf.toString() : "";
    }

    public void getNodeData(Node node, StringBuffer buf)
    {
        // Computes the string value recursively into buf. A document yields only its first element
        // child's content, so top-level comments and PIs are left out. A fragment appends every
        // child in order. An element concatenates its descendant text. Comments, PIs and
        // attributes give their node value, text gives its whole logical run, and other kinds add
        // nothing.
        switch (node.getNodeType()) {
            case Node.DOCUMENT_NODE: {
                for (Node child = node.getFirstChild(); null != child; child = child.getNextSibling()) {
                    if (child.getNodeType() == Node.ELEMENT_NODE) {
                        getNodeData(child, buf); // OK, just content of the first element
                        break;
                    }
                }
                break;
            }
            case Node.DOCUMENT_FRAGMENT_NODE: {
                final NodeList children = node.getChildNodes();
                final int length = children.getLength();
                for (int i = 0; i < length; i++) {
                    getNodeData(children.item(i), buf);
                }
                break;
            }
            case Node.ELEMENT_NODE: {
                // Comments, processing instructions and entity-reference children add nothing to
                // an element's string value. Example: <a>x<!--c-->y<b>z</b></a> gives "xyz".
                Node child = node.getFirstChild();
                while (null != child) {
                    final short type = child.getNodeType();
                    if (type != Node.COMMENT_NODE &&
                            type != Node.PROCESSING_INSTRUCTION_NODE
                            && type != Node.ENTITY_REFERENCE_NODE
                    ) {
                        getNodeData(child, buf);
                    }
                    // Adjacent text nodes were already gathered together, skip them
                    if (isTextNode(child)) {
                        child = child.getNextSibling();
                        while (null != child && isTextNode(child)) {
                            child = child.getNextSibling();
                        }
                    }
                    else {
                        child = child.getNextSibling();
                    }
                }
                break;
            }
            case Node.COMMENT_NODE:
            case Node.PROCESSING_INSTRUCTION_NODE:
            case Node.ATTRIBUTE_NODE: {
                buf.append(node.getNodeValue());
                break;
            }
            case Node.CDATA_SECTION_NODE:
            case Node.TEXT_NODE: {
                wholeText((Text)node, buf);
                break;
            }
        }
    }

    public XMLString getStringValue() {
        // Returns null rather than an empty string when there is no current node. getStringValueX
        // below gives "" in that case.
        return (null != m_currentNode) ? new XMLStringDefault(getNodeData(m_currentNode)) : null;
    }

    public String getStringValueX() {
        String ret = "";
        if (null != m_currentNode) {
            ret = getNodeData(m_currentNode);
        }
        return (ret == null) ? "" : ret;
    }

    public int copyStringValue(char[] array, int start, int length) {
        // Fills array from start with the current node's string value. If the value does not fit
        // in length characters nothing is copied and its length is returned negated. Example: a
        // 12-character value with length 10 returns -12, and a 7-character value returns 7.
        final StringBuffer buf = new StringBuffer(length);
        getNodeData(m_currentNode, buf);
        final int len = buf.length();
        if (len > length) {
            return -len;
        }
        buf.getChars(0, len, array, start);
        return len;
    }

    public int getExpandedTypeID() {
        // Returns -1 when no node is current, the same value as UNDEFINED.
        if (m_currentNode == null) return -1; // Invalid state

        return getExpandedTypeID(m_currentNode);
    }

    /**
     * Forwards Call
     */
    public int getExpandedTypeID(String namespace, String nodeName, int nodeType) {
        return m_dstate.getExpandedTypeID(namespace, nodeName, nodeType, false);
    }

    protected int getExpandedTypeID(Node node) {

        // Namespace nodes get an ID keyed on an empty namespace, the declared prefix and kind 13.
        // Example: xmlns:p="..." maps to ("", "p", 13), and xmlns="..." maps to ("", "", 13)
        // because of the xmlns patch.
        if (isNamespace(node)) {
            String name = getLocalName(node);
            if (SPEC_EXTYPE_PATCH && "xmlns".equals(name)) {
                name = ""; // Spec patch/.
            }
            return m_dstate.getExpandedTypeID("", name, 13 /* namespace node */, false);
        }
        else {
            // Other nodes are keyed on their DOM namespace URI, their local name from the static
            // helper, and the XDM kind. getNodeType folds CDATA into text and fragments into
            // documents, so those share IDs with text and document nodes.
            return m_dstate.getExpandedTypeID(
                    node.getNamespaceURI(),
                    getLocalName(node),
                    getNodeType(node)
                    , false
            );
        }
    }

    public boolean expandedTypeIs(int expandedTypeID) {
        return expandedTypeIs(m_currentNode, expandedTypeID);
    }

    public boolean matchesExpandedTypeOf(XDMNode cmpNodeTmp) {
        final  boolean same;
        // A node that is not a DOM adapter can only be compared through its expanded type ID.
        // Between two adapters the DOM nodes are compared directly, without looking up IDs.
        if (!(cmpNodeTmp instanceof XDMNodeAdapter)) {
            same = expandedTypeIs(cmpNodeTmp.getExpandedTypeID()) ;
        }
        else {
            // Slow, but generic comparision call.
            // Future: Faster optimized code using internals of both
            // nodes here to avoid call to getExpanded....
            final Node thisNode = this.m_currentNode;
            final Node thatNode = ((XDMNodeAdapter)cmpNodeTmp).m_currentNode;

            // Decision order: no current node gives false, and differing XDM kinds give false.
            // Elements and attributes then need equal local names and equal namespace URIs, with
            // null treated as "". Namespace nodes compare expanded type IDs, and any other pair of
            // equal kinds matches.
            same = (thisNode == null) ?
                    false
                    : (getNodeType(thisNode) == getNodeType(thatNode)) ?
                            // Fool-check
                            (getNodeType(thatNode) == Node.ELEMENT_NODE
                                    ||
                                    getNodeType(thatNode) == Node.ATTRIBUTE_NODE) ?

                                    getLocalName(thisNode).equals(getLocalName(thatNode)) ?
                                            ((thatNode.getNamespaceURI() == thisNode.getNamespaceURI()) ?
                                                    true
                                                    : ((thisNode.getNamespaceURI() != null ? thisNode.getNamespaceURI() : "")
                                                            .equals(thatNode.getNamespaceURI() != null ? thatNode.getNamespaceURI() : "")
                                            ))
                                            : false

                                            : (getNodeType(thatNode) == 13 /* namespace node */) ?
                                                    // This might be checked twice. Anyway it works and is correct ;-)
                                                    getExpandedTypeID("","xmlns".equals(getLocalName(thisNode)) ? "" : getLocalName(thisNode),
                                                            13)
                                                            == cmpNodeTmp.getExpandedTypeID() : true : false ;
        }
        return same;
    }

    public boolean matchesExpandedType(int expandedTypeID, short type, String localName, String namespace) {
        // Slow, but generic comparision call.
        // @todo Faster direct code
        final Node thisNode = this.m_currentNode;


        // Same decision tree as matchesExpandedTypeOf, but against a kind, local name and
        // namespace given by the caller. The expanded type ID is used only when the kind is a
        // namespace node.
        final  boolean same = (thisNode == null) ? false : (getNodeType(thisNode) == type) ?
                // Fool-check
                (type == Node.ELEMENT_NODE || type == Node.ATTRIBUTE_NODE) ?

                        getLocalName(thisNode).equals(localName) ?
                                ((thisNode.getNamespaceURI() == namespace) ? true :
                                    ((thisNode.getNamespaceURI() != null ? thisNode.getNamespaceURI() : "")
                                        .equals(namespace != null ? namespace : ""))
                                    ) : false

                        : (type == 13 /* namespace node */) ?
                                // This might be checked twice. Anyway it works and is correct ;-)
                                getExpandedTypeID("","xmlns".equals(getLocalName(thisNode)) ? "" : getLocalName(thisNode),
                                        13)
                                        == expandedTypeID : true : false ;
                                        return same;
    }

    protected boolean expandedTypeIs(Node thisNode, int expandedTypeID) {
        boolean same = false;
        if (thisNode != null) {
            // Decodes the kind, local name and namespace stored in the shared state under
            // expandedTypeID, then applies the same comparison rules as matchesExpandedTypeOf. A
            // null node never matches.
            final short type = m_dstate.getType(expandedTypeID);
            same = (getNodeType(thisNode) == type) ?
                    // Fool-check
                    (type == Node.ELEMENT_NODE || type == Node.ATTRIBUTE_NODE) ?

                            getLocalName(thisNode).equals(m_dstate.getLocalName(expandedTypeID)) ?
                                    ((thisNode.getNamespaceURI() == m_dstate.getNamespace(expandedTypeID)) ?
                                            true
                                            : ((thisNode.getNamespaceURI() != null ? thisNode.getNamespaceURI() : "")
                                                    .equals(m_dstate.getNamespace(expandedTypeID) != null ? m_dstate.getNamespace(expandedTypeID) : "")
                                    ))
                                    : false

                                    : (type == 13 /* namespace node */) ?
                                            // This might be checked twice. Anyway it works and is correct ;-)
                                            getExpandedTypeID("","xmlns".equals(getLocalName(thisNode)) ? "" : getLocalName(thisNode),
                                                    13)
                                                    == expandedTypeID : true : false ;
        }

        return same;
    }

    public String getLocalNameFromExpandedNameID(int expandedTypeID)
    {
        return m_dstate.getLocalName(expandedTypeID);
    }

    public String getNamespaceFromExpandedNameID(int expandedTypeID)
    {
        return m_dstate.getNamespace(expandedTypeID);
    }

    public String getNodeName() {
        return (null != m_currentNode) ? m_currentNode.getNodeName() : null;
    }

    public String getNodeNameX() {
        // Kinds without a name give "", elements and PIs give their DOM node name, and attributes
        // give their qualified name. Namespace nodes give only the declared prefix, or "" for a
        // default declaration. Any other kind, such as an entity, throws.
        if (null == m_currentNode) return null;
        switch (m_currentNode.getNodeType()) {
            case Node.ENTITY_REFERENCE_NODE:
            case Node.TEXT_NODE:
            case Node.CDATA_SECTION_NODE:
            case Node.COMMENT_NODE:
            case Node.DOCUMENT_NODE:
            case Node.DOCUMENT_TYPE_NODE:
            case Node.DOCUMENT_FRAGMENT_NODE:
                return "";
            case Node.ELEMENT_NODE:
            case Node.PROCESSING_INSTRUCTION_NODE:
                return m_currentNode.getNodeName();
            case Node.ATTRIBUTE_NODE: {
                if (isNamespace(m_currentNode)) {
                    String name = getLocalName();
                    if (SPEC_EXTYPE_PATCH && "xmlns".equals(name)) {
                        name = "";
                    }
                    return name;
                }
                else {
                    return m_currentNode.getNodeName();
                }
            }
            default: throw new XDMException(XMLMessages.createXMLMessage("ERR_SYSTEM",
                    "Unhandled type of a node"));
        } // switch
    }

    public String getLocalName() {
        if (null == m_currentNode) return null;
        // Document, comment and text nodes have an empty local name, and a PI's local name is its
        // target. Every other kind goes to the static helper, whose result "xmlns" is then turned
        // into "" for default namespace declarations.
        String result = "";
        switch (m_currentNode.getNodeType()) {
            case Node.DOCUMENT_NODE:
            case Node.COMMENT_NODE:
            case Node.TEXT_NODE:
                break;
            case Node.PROCESSING_INSTRUCTION_NODE: result = ((ProcessingInstruction)m_currentNode).getTarget();
                break;
            case Node.ELEMENT_NODE:
            case Node.ATTRIBUTE_NODE:
            default: result = getLocalName(m_currentNode);
            if (SPEC_EXTYPE_PATCH && "xmlns".equals(result)) {
                result = ""; // Patch for TaX Spec Problem.
            }
        }

        return result;
    }

    public String getPrefix() {
        if (null == m_currentNode) return null;
        else
        {
            // A namespace node reports an empty prefix even though DOM gives its attribute the
            // prefix xmlns. A missing DOM prefix is also reported as "".
            if (m_currentNode.getNodeType() == Node.ATTRIBUTE_NODE &&
                    isNamespace(m_currentNode)) {
                return "";
            }
            else {
                String prefix = m_currentNode.getPrefix();
                if (null == prefix) {
                    prefix = "";
                }
                return prefix;
            }
        }
    }

    public String getNamespaceURI() {
        // Namespace nodes report "" rather than the xmlns namespace that DOM puts on declaration
        // attributes, and a missing URI is also "". The namespace test goes first and accepts
        // null.
        if (isNamespace(m_currentNode)) return "";
        if (null == m_currentNode) return "";
        else {
            String space = m_currentNode.getNamespaceURI();
            return (null != space) ? space : "";
        }
    }

    public String getNodeValue() {
        if (null == m_currentNode) return null;
        else {
            return m_currentNode.getNodeValue();
        }
    }

    public int copyNodeValue(char[] array, int start, int length) {
        // Same protocol as copyStringValue but on the raw DOM node value. The negated length
        // signals that length was too small, in which case nothing is copied.
        final String value = m_currentNode.getNodeValue();
        final int len = value.length();
        if (len > length) {
            return -len;
        }
        value.getChars(0, len, array, start);
        return len;
    }

    public int getNodeType() {
        return getNodeType(m_currentNode);
    }

    /**
     * The function is basically non-virtual helper used in a few cases
     * in the class hierarchy. Beware of virtual forwards!!!!
     */
    protected int getNodeType(Node node) {

        // Maps DOM kinds to XDM kinds. null gives -1, CDATA gives the text kind, fragments give
        // the document kind, and xmlns attributes give 13 for namespace nodes. Other kinds,
        // including comments and PIs, pass through unchanged.
        if (null == node) {
            return -1;
        }

        final short type = node.getNodeType();

        if  (type == Node.TEXT_NODE) {
            return Node.TEXT_NODE;
        }
        if  (type == Node.ELEMENT_NODE) {
            return Node.ELEMENT_NODE;
        }
        else {
            if (type == Node.ATTRIBUTE_NODE) {
                // Lets make difference between ATTRIBUTE and NAMESPACE nodes
                // DOM API makes it difficult with the ability to test from
                // different angles.
                if (isNamespace(node)) {
                    return 13; // namespace node
                }
                else {
                    return Node.ATTRIBUTE_NODE;
                }
            }
            else { // AS IS for the rest.
                // @todo Check entity references here
                if (type == Node.CDATA_SECTION_NODE) {
                    // CDATA is reported as a text node
                    return Node.TEXT_NODE;
                }
                else
                    if (type == Node.DOCUMENT_FRAGMENT_NODE) {
                        return Node.DOCUMENT_NODE;
                    }
                    else {
                        return type;
                    }
            }
        }
    }

    public boolean isSupported(String feature, String version)
    {
        // Reports no optional feature, whatever name or version is asked for.
        return false;
    }

    public String getDocumentBaseURI() {
        // Base URI, encoding and document number live in the shared document state, so every
        // cursor over the same tree reports the same values.
        return this.m_dstate.getDocumentBaseURI();
    }

    public void setDocumentBaseURI(String baseURI) {
        this.m_dstate.setDocumentBaseURI(baseURI);
    }

    public String getDocumentSystemIdentifier() {
        // The system identifier reported is the stored base URI.
        return getDocumentBaseURI();
    }

    public String getDocumentEncoding() {
        return m_dstate.getOriginEncoding();
    }

    public String getDocumentStandalone() {
        throw new XDMException(XMLMessages.createXMLMessage(
                "ERR_SYSTEM",
                "Not implemented"));
    }

    public String getDocumentVersion() {
        throw new XDMException(XMLMessages.createXMLMessage(
                "ERR_SYSTEM",
                "Not implemented"));

    }

    public String getDocumentTypeDeclarationSystemIdentifier() {
        throw new XDMException(XMLMessages.createXMLMessage(
                "ERR_SYSTEM",
                "Not implemented"));

    }

    public String getDocumentTypeDeclarationPublicIdentifier() {
        throw new XDMException(XMLMessages.createXMLMessage(
                "ERR_SYSTEM",
                "Not implemented"));
    }


    /**
     * @inheritDoc
     */
    public String getUnparsedEntityURI(String entityName) {
        /* Entity nodes (of DOM L3).
         * "As an attempt to address the name collision issue discussed above,
         * DOM Level 3 provides APIs in the Document interface for retrieval
         * of notations and general entities, based on their name only, not on
         * their FPI."
         */
        if (this.m_currentNode == null) {
            return null;
        }

        // Unparsed entities are looked up through the doctype of an actual Document. A fragment
        // root is rejected with an exception.
        final Node docRoot = getDocumentRoot(this.m_currentNode);
        if (docRoot.getNodeType() != Node.DOCUMENT_NODE) {
            throw new XDMException(XMLMessages.createXMLMessage(
                    "ERR_SYSTEM",
                    "Not implemented"));
        }
        final Document doc = (Document)docRoot;
        final DocumentType doctype = doc.getDoctype();
        // A missing doctype, a missing entity map or no entity with that name all give "", while a
        // missing current node gives null.
        if (doctype == null) {
            return "";
        }
        final NamedNodeMap nnm = doctype.getEntities();
        if (nnm == null) {
            return "";
        }
        final int len = nnm.getLength();
        // Linear search through the declared entities by name. The first entity with that name
        // wins, and its system ID is returned.
        for (int i=0;i < len;i++) {
            final Entity ent = (Entity)nnm.item(i);
            if (ent.getNodeName().equals(entityName)) {
                return ent.getSystemId();
            }
        }
        return "";
    }

    /**
     * @inheritDoc
     */
    public String getUnparsedEntityPublicID(String entityName) {
        /* Entity nodes (of DOM L3).
         * "As an attempt to address the name collision issue discussed above,
         * DOM Level 3 provides APIs in the Document interface for retrieval
         * of notations and general entities, based on their name only, not on
         * their FPI."
         */
        if (this.m_currentNode == null) {
            return null;
        }

        // Same lookup as getUnparsedEntityURI, returning the public ID of the first entity with
        // that name.
        final Node docRoot = getDocumentRoot(this.m_currentNode);
        if (docRoot.getNodeType() != Node.DOCUMENT_NODE) {
            throw new XDMException(XMLMessages.createXMLMessage(
                    "ERR_SYSTEM",
                    "Not implemented"));
        }
        final Document doc = (Document)docRoot;
        final DocumentType doctype = doc.getDoctype();
        if (doctype == null) {
            return "";
        }
        final NamedNodeMap nnm = doctype.getEntities();
        if (nnm == null) {
            return "";
        }
        final int len = nnm.getLength();
        for (int i=0;i < len;i++) {
            final Entity ent = (Entity)nnm.item(i);
            if (ent.getNodeName().equals(entityName)) {
                return ent.getPublicId();
            }
        }
        return "";


    }

    public boolean supportsPreStripping() {
        return false;
    }

    public boolean isSameNode(XDMNode other) {
        // Two DOM adapters are the same node when their current DOM nodes are identical by DOM
        // isSameNode. A proxy cursor is asked to compare itself with this adapter, and any other
        // node type is never the same.
        if (other instanceof XDMNodeAdapter) {
            return ((XDMNodeAdapter)other).m_currentNode
                    .isSameNode(this.m_currentNode);
        }
        else if (other instanceof XDMCursorProxyCursor) {
            return ((XDMCursorProxyCursor)other).isSameNode(this);
        }
        else {
            return false;
        }
    }

    public boolean isInSameDocument(XDMNode other) {
        // Two nodes are in the same document exactly when getDocNumber returns the same value for
        // both.
        return other.getDocNumber() == this.getDocNumber() ? true : false;
    }

    public int getDocNumber() {
        // A DOM node that itself implements XDMNode supplies its own document number. Otherwise
        // the number stored in the shared state is used.
        return (m_currentNode instanceof XDMNode) ? ((XDMNode)m_currentNode).getDocNumber() :
            m_dstate.getDocumentNumber();
    }

    @Override
    public boolean isEmpty() {
        return (null == this.m_currentNode);
    }

    /**
     * @inheritDoc
     */
    public int relativeDocOrder(XDMNode other) {
        // This call might be completely differently implemented on
        // subsequent call to reach optimal performance if we take into
        // account the overall emumeration code. Here we implement
        // all combinaitions separately as we cannot freely determine the super-class.
        int diffDoc = this.getDocNumber() - other.getDocNumber();
        // Nodes from different documents are ordered by the difference of their document numbers.
        // Example: documents 3 and 5 give -2, so this node sorts first.
        if (diffDoc != 0) {
            return diffDoc;
        }
        else {

            // For descriptor of another XDMNodeAdapterProxy the query
            // expand the call to another level, see below. For
            // DOM adapter the object may be compared directly.
            final XDMNode otherNnode;
            // A proxy cursor is unwrapped to its innermost node so that the DOM node underneath
            // can be compared directly.
            if (other instanceof XDMCursorProxyCursor) {
                otherNnode = ((XDMCursorProxyCursor)other)._internal_getInnermostXDMNode();
            }
            else {
                otherNnode = other;
            }

            if (otherNnode instanceof XDMNodeAdapter) {

                final Node otherNode = ((XDMNodeAdapter)otherNnode).m_currentNode;

                // Results follow a comparator convention: negative when this node comes first,
                // zero for the same node, positive when it comes later.
                if (this.m_currentNode == otherNode) return 0;

                if (this.m_currentNode instanceof Node) {
                    // XDM puts namespace nodes before attributes. Two namespace nodes on the same
                    // element are ordered by local name, so xmlns:a comes before xmlns:b
                    // ("a".compareTo("b") is -1). On different elements, their owner elements
                    // decide.
                    if (isNamespace(this.m_currentNode)) {
                        if (isNamespace(otherNode)) {
                            final Node thisElement = ((Attr)this.m_currentNode).getOwnerElement();
                            final Element otherElement = ((Attr)otherNode).getOwnerElement();
                            return isSameNode(thisElement, otherElement) ?
                                    // New rule
                                    getLocalName(this.m_currentNode).compareTo(getLocalName(otherNode))
                                    : convertRelativeOrder(thisElement.compareDocumentPosition(otherElement));
                        }
                        else if (isAttribute(otherNode)) {
                            final Node thisElement = ((Attr)this.m_currentNode).getOwnerElement();
                            // This repeats the attribute test of the enclosing branch, so the else
                            // branch below is taken only when the other node is not an attribute.
                            if (isAttribute(otherNode)) {
                                final Element otherElement = ((Attr)otherNode).getOwnerElement();
                                return isSameNode(thisElement, otherElement) ?
                                        -1 // Naive assumption of namespaces are ordered before attributes
                                        : convertRelativeOrder(thisElement.compareDocumentPosition(otherElement));
                            }
                            else {
                                // They are on different elements we have to use the document order
                                return convertRelativeOrder(thisElement.compareDocumentPosition(otherNode));
                            }
                        }
                    }
                    else if (isNamespace(otherNode)) {
                        // Reverse case: an attribute against a namespace node on the same element
                        // comes after it (1). Any other node is ordered against the namespace
                        // node's owner element.
                        final Element otherElement = ((Attr)otherNode).getOwnerElement();
                        if (isAttribute(this.m_currentNode)) {
                            final Node thisElement = ((Attr)this.m_currentNode).getOwnerElement();
                            return isSameNode(thisElement, otherElement) ?
                                    1 // Naive assumption of namespaces are ordered before attributes
                                    : convertRelativeOrder(thisElement.compareDocumentPosition(otherElement));
                        }
                        else {
                            return convertRelativeOrder(this.m_currentNode.compareDocumentPosition(otherElement));
                        }
                    }
                    // All remaining pairs use DOM compareDocumentPosition on the nodes themselves.
                    return convertRelativeOrder(this.m_currentNode.compareDocumentPosition(otherNode));
                }
            }
            // Reached when the other node is not a DOM adapter, or when this cursor has no current
            // node.
            throw new XDMException(
                    XMLMessages.createXMLMessage(
                            "ERR_SYSTEM",
                            "Not implemented"));
        }

    }

    private static int convertRelativeOrder(short DomRelative) {
        // compareDocumentPosition reports where the other node lies relative to this one. If the
        // other precedes, this comes later (1), and if it follows, this comes first (-1). Example:
        // an ancestor is reported as CONTAINS plus PRECEDING, which gives 1. Disconnected nodes,
        // or no position bit at all, give 0.
        if ((DomRelative & Node.DOCUMENT_POSITION_DISCONNECTED) > 0) {
            return 0;
        }
        else if ((DomRelative & Node.DOCUMENT_POSITION_PRECEDING) > 0) {
            return 1;
        }
        else if ((DomRelative & Node.DOCUMENT_POSITION_FOLLOWING) > 0) {
            return -1;
        }
        else {
            return 0;
        }
    }

    public boolean isWhitespaceInElementContent() {
        // This is hard for the DOM API and there is no usable implementation in sight.
        throw new XDMException(XMLMessages.createXMLMessage(
                "ERR_SYSTEM",
                "Not implemented"));
    }

    public boolean isDocumentAllDeclarationsProcessed() {
        throw new XDMException(XMLMessages.createXMLMessage(
                "ERR_SYSTEM",
                "Not implemented"));
    }

    public boolean isAttributeSpecified() {
        throw new XDMException(XMLMessages.createXMLMessage(
                "ERR_SYSTEM",
                "Not implemented"));

    }

    public void dispatchCharactersEvents(ContentHandler handler,
            boolean normalize) throws SAXException {
    }

    public void dispatchToEvents(ContentHandler handler) throws SAXException
    {
        if (null == m_currentNode) return;

        // The tree walker replays the current node's subtree as SAX events to the handler. The
        // handler is detached in finally so that the walker never keeps it, even if traversal
        // throws. With no current node no events are sent.
        final TreeWalker walker = new TreeWalker(null);
        walker.setContentHandler(handler);
        try {
            walker.traverse(m_currentNode);
        }
        finally {
            // Always unlink the handler from the walker
            walker.setContentHandler(null);
        }
    }

    public Node getNode() {
        return m_currentNode;
    }

    public SourceLocator getSourceLocator() {
        return null;
    }

    public QName getSchemaTypeName() {
        // DOM nodes that carry Xerces PSVI data give their schema type. Anonymous types have no
        // name, so they give null, and named types become a QName.
        if (this.m_currentNode instanceof ItemPSVI) {
            XSTypeDefinition type = ((ItemPSVI)this.m_currentNode).getTypeDefinition();
            if (type == null) {
                // In case no object is available reach defaults
                int currentNodeType = this.getNodeType();
                if (currentNodeType == Element.ELEMENT_NODE) {
                    return DEFELEMENTTYPENAME;
                }
                else if (currentNodeType == Node.ATTRIBUTE_NODE) {
                    return DEFATTRIBUTETYPENAME;
                }
                else if (currentNodeType == Node.TEXT_NODE) {
                    return DEFTEXTTYPENAME;
                }
                else {
                    return null; // Nothing sesible to come up with
                }
            }
            return type.getAnonymous() ? null : new QName(type.getNamespace(),type.getName());
        }
        else {
            // In case no object is available reach defaults
            int currentNodeType = this.getNodeType();
            if (currentNodeType == Element.ELEMENT_NODE) {
                return DEFELEMENTTYPENAME;
            }
            else if (currentNodeType == Node.ATTRIBUTE_NODE) {
                return DEFATTRIBUTETYPENAME;
            }
            else if (currentNodeType == Node.TEXT_NODE) {
                return DEFTEXTTYPENAME;
            }
            else {
                return null; // Nothing sesible to come up with
            }
        }
    }

    public String getSchemaTypeNamespace() {
        QName typeName = getSchemaTypeName();
        // A node without a type name has an empty schema type namespace and local name.
        return typeName == null ? "" : typeName.getNamespaceURI();
    }

    public String getSchemaTypeLocalName() {
        QName typeName = getSchemaTypeName();
        return typeName == null ? "" : typeName.getLocalPart();
    }

    public boolean isNodeSchemaType(String namespace, String localName) {
        if (this.m_currentNode instanceof ItemPSVI) {
            XSTypeDefinition type = ((ItemPSVI)this.m_currentNode).getTypeDefinition();
            // Without PSVI data or a type definition the node matches no schema type. With one,
            // the type must equal or derive from the named type. An empty namespace is passed to
            // Xerces as null, which is how Xerces represents an absent namespace.
            if (type == null) {
                return false;
            }
            namespace = "".equals(namespace) ? null : namespace; // Schema type kind of considered to be empty
            // Derivation by extension or restriction
            final boolean ret = type.derivedFrom(namespace, localName, (short) 3);
            return ret;
        }
        else {
            return false;
        }
    }

    public Object getSchemaTypeObject() {
        if (this.m_currentNode instanceof ItemPSVI) {
            return ((ItemPSVI)this.m_currentNode).getTypeDefinition();
        }
        else {
            return null;
        }

    }

    public boolean isNodeSchemaType(char[] namespace, char[] localName) {
        // The char arrays are converted to strings and tested like the String version.
        return this.isNodeSchemaType(new String(namespace), new String(localName));
    }

    public int getBuiltInSimpleType() {
    	if (this.m_currentNode instanceof ItemPSVI)
    	{
    		XSTypeDefinition type = ((ItemPSVI)this.m_currentNode).getTypeDefinition();
    		// Returns 45 when there is no PSVI data, no type definition, or a type that is not
    		// simple, and 46 for a simple type that matches none of the listed types. Derived
    		// types are tested before their bases (integer before decimal, the two duration
    		// subtypes before duration) because a derived type also matches its base.
    		if (type == null || XSTypeDefinition.SIMPLE_TYPE != type.getTypeCategory())
    		{
    			return 45;
    		}
    		else if (isNodeSchemaType("http://www.w3.org/2001/XMLSchema", "boolean"))
    		{
    			return 17;
    		}
    		else if (isNodeSchemaType("http://www.w3.org/2001/XMLSchema", "double"))
    		{
    			return 3;
    		}
    		else if (isNodeSchemaType("http://www.w3.org/2001/XMLSchema", "float"))
    		{
    			return 2;
    		}
    		else if (isNodeSchemaType("http://www.w3.org/2001/XMLSchema", "integer"))
    		{
    			return 5;
    		}
    		else if (isNodeSchemaType("http://www.w3.org/2001/XMLSchema", "decimal"))
    		{
    			return 4;
    		}
    		else if (isNodeSchemaType("http://www.w3.org/2001/XMLSchema", "dayTimeDuration"))
    		{
    			return 8;
    		}
    		else if (isNodeSchemaType("http://www.w3.org/2001/XMLSchema", "yearMonthDuration"))
    		{
    			return 7;
    		}
    		else if (isNodeSchemaType("http://www.w3.org/2001/XMLSchema", "duration"))
    		{
    			return 6;
    		}
    		else if (isNodeSchemaType("http://www.w3.org/2001/XMLSchema", "dateTime"))
    		{
    			return 9;
    		}
    		else if (isNodeSchemaType("http://www.w3.org/2001/XMLSchema", "time"))
    		{
    			return 10;
    		}
    		else if (isNodeSchemaType("http://www.w3.org/2001/XMLSchema", "date"))
    		{
    			return 11;
    		}
    		else if (isNodeSchemaType("http://www.w3.org/2001/XMLSchema", "gYearMonth"))
    		{
    			return 12;
    		}
    		else if (isNodeSchemaType("http://www.w3.org/2001/XMLSchema", "gYear"))
    		{
    			return 13;
    		}
    		else if (isNodeSchemaType("http://www.w3.org/2001/XMLSchema", "gMonthDay"))
    		{
    			return 14;
    		}
    		else if (isNodeSchemaType("http://www.w3.org/2001/XMLSchema", "gDay"))
    		{
    			return 15;
    		}
    		else if (isNodeSchemaType("http://www.w3.org/2001/XMLSchema", "gMonth"))
    		{
    			return 16;
    		}
    		else if (isNodeSchemaType("http://www.w3.org/2001/XMLSchema", "hexBinary"))
    		{
    			return 19;
    		}
    		else if (isNodeSchemaType("http://www.w3.org/2001/XMLSchema", "base64Binary"))
    		{
    			return 18;
    		}
    		else if (isNodeSchemaType("http://www.w3.org/2001/XMLSchema", "anyURI"))
    		{
    			return 20;
    		}
    		else if (isNodeSchemaType("http://www.w3.org/2001/XMLSchema", "QName"))
    		{
    			return 21;
    		}
    		else if (isNodeSchemaType("http://www.w3.org/2001/XMLSchema", "NOTATION"))
    		{
    			return 22;
    		}
    		else if (isNodeSchemaType("http://www.w3.org/2001/XMLSchema", "string"))
    		{
    			return 1;
    		}
    		else if (isNodeSchemaType("http://www.w3.org/2001/XMLSchema", "untypedAtomic"))
    		{
    			return 0;
    		}
    		else
    		{
    			return 46;
    		}
    	}
		return 45;
    }

    public XDMSequence getTypedValue() {
        // No typed value sequence is built here. Callers get null, and typed access goes through
        // the getCurrentItemAs* methods.
        return null;
    }

    public XDMCursor getAxisCursor(final int axis)
    {
        final XDMCursor iter;
        // Each axis number picks a cursor subclass started from the current node over the shared
        // state. The ancestor axes are also marked as document ordered.
        switch (axis) {
            case 10 /* parent */       : iter = new XDMNodeAdapterCursorParent(m_dstate, m_currentNode); break;
            case 2 /* attribute */     : iter = new XDMNodeAdapterCursorAttribute(m_dstate, m_currentNode); break;
            case 9 /* namespace */     : iter = new XDMNodeAdapterCursorNamespace(m_dstate, m_currentNode); break;
            case 22 /* namespace without xml declaration */ :
                iter = new XDMNodeAdapterCursorNamespaceNoXMLDecl(m_dstate, m_currentNode);
                break;
            case 3 /* child */         : iter = new XDMNodeAdapterCursorChild(m_dstate, m_currentNode); break;
            case 0 /* ancestor */      : iter = new XDMNodeAdapterCursorAncestor(m_dstate, m_currentNode); iter.setDocOrdered(); break;
            case 1 /* ancestor-or-self */ : iter = new XDMNodeAdapterCursorAncestorOrSelf(m_dstate, m_currentNode);
                                                                                   iter.setDocOrdered(); break;
            case 4 /* descendant */      : iter = new XDMNodeAdapterCursorDescendant(m_dstate, m_currentNode); break;
            case 5 /* descendant-or-self */ : iter = new XDMNodeAdapterCursorDescendantOrSelf(m_dstate, m_currentNode); break;
            case 19 /* root */           : iter = new XDMNodeAdapterCursorRoot(m_dstate, m_currentNode); break;

            case 11 /* preceding */       : iter = new XDMNodeAdapterCursorPreceding(m_dstate, m_currentNode); break;
            case 12 /* preceding-sibling */ : iter = new XDMNodeAdapterCursorPrecedingSibling(m_dstate, m_currentNode); break;

            case 6 /* following */        : iter = new XDMNodeAdapterCursorFollowing(m_dstate, m_currentNode); break;
            case 7 /* following-sibling */ : iter = new XDMNodeAdapterCursorFollowingSibling(m_dstate, m_currentNode); break;

            case 13 /* self */            : iter = new XDMNodeAdapterSingle(m_dstate, m_currentNode); break;

            case 99 /* namespace within element */ :
                iter = new XDMNodeAdapterCursorNamespaceWithinElement(m_dstate, m_currentNode);
            break;

            // Axis 21 is reported as not implemented through Assert and then reaches the default
            // branch, which throws like any unknown axis and names it in the message.
            case 21 : Assert.assertNotImplemented();
            default:                  throw new XDMException(XMLMessages.createXMLMessage(
                    "ERR_SYSTEM",
                    "The iterator for axis "+Axis.getName(axis)+" is not implemented."));
        } // switch
        // Resetting positions the new cursor on the first node of its axis before the caller sees
        // it.
        iter.resetIteration();
        return iter;
    }
    
    public XDMCursor getTypedAxisCursor(final int axis, int type)
    {
        final XDMCursor iter;
        switch (axis) {
            // Same axis choices as getAxisCursor, but each cursor is wrapped in a typed proxy that
            // uses the given type. Here the preceding and preceding-sibling axes are also marked
            // as document ordered, in addition to the ancestor axes.
            case 10 /* parent */       : iter = new XDMNodeAdapterCursorTypedProxy(m_dstate, new XDMNodeAdapterCursorParent(m_dstate, m_currentNode), type);  break;
            case 2 /* attribute */     : iter = new XDMNodeAdapterCursorTypedProxy(m_dstate, new XDMNodeAdapterCursorAttribute(m_dstate, m_currentNode), type); break;
            case 9 /* namespace */     : iter = new XDMNodeAdapterCursorTypedProxy(m_dstate, new XDMNodeAdapterCursorNamespace(m_dstate, m_currentNode), type); break;
            case 22 /* namespace without xml declaration */ :
                iter = new XDMNodeAdapterCursorTypedProxy(m_dstate, new XDMNodeAdapterCursorNamespaceNoXMLDecl(m_dstate, m_currentNode), type);
                break;
            case 3 /* child */         : iter = new XDMNodeAdapterCursorTypedProxy(m_dstate, new XDMNodeAdapterCursorChild(m_dstate, m_currentNode), type); break;
            case 0 /* ancestor */      : iter = new XDMNodeAdapterCursorTypedProxy(m_dstate, new XDMNodeAdapterCursorAncestor(m_dstate, m_currentNode), type);
                                       iter.setDocOrdered(); break;
            case 1 /* ancestor-or-self */ : iter = new XDMNodeAdapterCursorTypedProxy(m_dstate, new XDMNodeAdapterCursorAncestorOrSelf(m_dstate, m_currentNode), type);
                                       iter.setDocOrdered(); break;
            case 4 /* descendant */      : iter = new XDMNodeAdapterCursorTypedProxy(m_dstate, new XDMNodeAdapterCursorDescendant(m_dstate, m_currentNode), type); break;
            case 5 /* descendant-or-self */ : iter = new XDMNodeAdapterCursorTypedProxy(m_dstate, new XDMNodeAdapterCursorDescendantOrSelf(m_dstate, m_currentNode), type); break;
            case 19 /* root */           : iter = new XDMNodeAdapterCursorTypedProxy(m_dstate, new XDMNodeAdapterCursorRoot(m_dstate, m_currentNode), type); break;

            case 11 /* preceding */       : iter = new XDMNodeAdapterCursorTypedProxy(m_dstate, new XDMNodeAdapterCursorPreceding(m_dstate, m_currentNode), type);
                                            iter.setDocOrdered(); break;
            case 12 /* preceding-sibling */ : iter = new XDMNodeAdapterCursorTypedProxy(m_dstate, new XDMNodeAdapterCursorPrecedingSibling(m_dstate, m_currentNode), type);
                                            iter.setDocOrdered(); break;

            case 6 /* following */        : iter = new XDMNodeAdapterCursorTypedProxy(m_dstate, new XDMNodeAdapterCursorFollowing(m_dstate, m_currentNode), type); break;
            case 7 /* following-sibling */ : iter = new XDMNodeAdapterCursorTypedProxy(m_dstate, new XDMNodeAdapterCursorFollowingSibling(m_dstate, m_currentNode), type); break;

            case 13 /* self */            : iter = new XDMNodeAdapterCursorTypedProxy(m_dstate, new XDMNodeAdapterSingle(m_dstate, m_currentNode), type); break;
                
            case 99 /* namespace within element */ :
                iter = new XDMNodeAdapterCursorTypedProxy(m_dstate, new XDMNodeAdapterCursorNamespaceWithinElement(m_dstate
                        , m_currentNode), type);
                break;

            default:                  throw new XDMException(XMLMessages.createXMLMessage(
                    "ERR_SYSTEM",
                    "The iterator for axis "+Axis.getName(axis)+" is not implemented."));
        } // switch
        // The proxy is reset, not the inner cursor, so the wrapped cursor is positioned through
        // the proxy.
        iter.resetIteration();
        return iter;
    }

    /**
     * @internal
     * @inheritDoc
     */
    public void setCurrentNode(Node currentNode) {
        // Moves the cursor to another DOM node without resetting anything else. Subclasses that
        // track positions must keep them consistent themselves.
        this.m_currentNode = currentNode;

    }

    /**
     * @internal
     * @inheritDoc
     */
    public XDMNode _internal_getInnermostXDMNode() {
        // A DOM adapter is its own innermost node. Proxies unwrap down to it in relativeDocOrder.
        return this;
    }

    public XDMManager getXDMManager() {
        // Asks the shared factory for its DOM manager. Any exception during the lookup is
        // swallowed and gives null.
        try {
            return m_dstate.getManagerFactory().get(XDMManagerDOM.class);
        }
        catch (Exception any) { return null; }
    }
    
    /**
     * For a namespace node, the ID is keyed on the declared namespace URI (the attribute value)
     * with an empty local name and kind 13. Any other node, or no node, gives -1.
     */
    public int getNamespaceURIID()
    {
      // Namespace nodes are a little specific here in their nature where
      // namespace node is a attribute, but the name is xmlns:*, or the prefix of the attribute is "xmlns".
      return m_currentNode != null && isNamespace(m_currentNode) ? 
              m_dstate.getExpandedTypeID(m_currentNode.getNodeValue(), "", 13 /* namespace node */, false)
              : -1;
    }

    private static boolean isNamespace2(final Node node) {
        // A node counts as a namespace declaration when its prefix is xmlns (xmlns:p) or, with no
        // prefix, when its local name is xmlns (xmlns="..."). Example: a prefix-less attribute
        // named "id" is not one. A node made without namespace support has a null local name and
        // so also fails. The check does not look at the node kind.
        String prefix = node.getPrefix();
        if (prefix == null) {
            // Attribution of namespace node in DOM L2
            return "xmlns".equals(node.getLocalName());
        }
        return "xmlns".equals(prefix);
    }


    protected static boolean isNamespace(Node node) {
        // Accepts null, giving false, so callers may pass an attribute lookup result or an empty
        // current node directly.
        if (null == node) return false;
        return isNamespace2(node);
    }

    private static boolean isAttribute(Node node) {
        // Only the DOM kind is checked, so xmlns declarations also count as attributes here.
        // relativeDocOrder therefore tests for namespaces first.
        if (   node != null
                && node.getNodeType() == Attr.ATTRIBUTE_NODE) {
            return true;
        }
        else {
            return false;
        }
    }
    
	protected Object getSimpleTypeValue() {
		// Every typed getter below starts here. The value is the Xerces actual normalized value,
		// and it is returned only when the node carries PSVI data with a simple type definition.
		// Otherwise TypeError is thrown.
		if (this.m_currentNode instanceof ItemPSVI) {
			ItemPSVI anItemPSVI = (ItemPSVI)m_currentNode;
			if (anItemPSVI.getTypeDefinition() instanceof XSSimpleType)
				return anItemPSVI.getActualNormalizedValue();
			else
				throw new TypeError();
		} 
		else
			throw new TypeError();
	}

	@Override
	public byte[] getCurrentItemAsBase64Binary() {
			// Binary values arrive as a Xerces ByteList and are copied byte by byte into a new
			// array of the same length.
			Object aValue = getSimpleTypeValue();
			if (aValue instanceof ByteList) {
				ByteList aList = (ByteList)aValue;
				byte[] ret = new byte[aList.getLength()];
				for (int i = 0; i < aList.getLength(); i++) ret[i] = aList.item(i);
				return ret;
			}
			else
				throw new TypeError();
	}

	@Override
	public boolean getCurrentItemAsBoolean() throws TypeError {
		Object aValue = getSimpleTypeValue();
		// The simple value must already be a Boolean. Any other value type throws TypeError.
		if (aValue instanceof Boolean) {
			return ((Boolean)aValue).booleanValue();
		}
		else
			throw new TypeError();
	}

	@Override
	public int[] getCurrentItemAsDate() {
		Object aValue = getSimpleTypeValue();
		if (aValue instanceof XSDateTime) {
			// Layout: year, month, day, then 1 or 0 for whether a time zone is present, then the
			// zone's hours and minutes.
			int[] ret = new int[6];
			XSDateTime xsddt = (XSDateTime)aValue;
			ret[0] = xsddt.getYears();
			ret[1] = xsddt.getMonths();
			ret[2] = xsddt.getDays();
			ret[3] = xsddt.hasTimeZone() ? 1 : 0;
			ret[4] = xsddt.getTimeZoneHours();
			ret[5] = xsddt.getTimeZoneMinutes();
			return ret;
		}
		else
			throw new TypeError();
	}

	@Override
	public int[] getCurrentItemAsDateTime() {
		Object aValue = getSimpleTypeValue();
		if (aValue instanceof XSDateTime) {
			// Layout: year, month, day, hour, minute, whole seconds, milliseconds, time zone flag,
			// zone hours, zone minutes. Example: 12.5 seconds gives 12 in slot 5 and 500 in slot
			// 6.
			int ret[] = new int[10];
			XSDateTime xsddt = (XSDateTime)aValue;
			ret[0] = xsddt.getYears();
			ret[1] = xsddt.getMonths();
			ret[2] = xsddt.getDays();
			ret[3] = xsddt.getHours();
			ret[4] = xsddt.getMinutes();
			ret[5] = (int)Math.floor(xsddt.getSeconds());
			ret[6] = (int)Math.floor(xsddt.getSeconds()%1*1000);
			ret[7] = xsddt.hasTimeZone() ? 1 : 0;
			ret[8] = xsddt.getTimeZoneHours();
			ret[9] = xsddt.getTimeZoneMinutes();
			return ret;
		}
		else
			throw new TypeError();
	}

	@Override
	public int[] getCurrentItemAsDay() {
		Object aValue = getSimpleTypeValue();
		if (aValue instanceof XSDateTime) {
			// Layout: day, time zone flag, zone hours, zone minutes.
			int[] ret = new int[4];
			XSDateTime xsddt = (XSDateTime)aValue;
			ret[0] = xsddt.getDays();
			ret[1] = xsddt.hasTimeZone() ? 1 : 0;
			ret[2] = xsddt.getTimeZoneHours();
			ret[3] = xsddt.getTimeZoneMinutes();
			return ret;
		}
		else
			throw new TypeError();
	}

	@Override
	public int[] getCurrentItemAsDayTimeDuration() {
		Object aValue = getSimpleTypeValue();
		if (aValue instanceof XSDateTime) {
			// Layout read straight from the XSDateTime fields: days, hours, minutes, whole
			// seconds, milliseconds.
			int[] ret = new int[5];
			XSDateTime xsddt = (XSDateTime)aValue;
			ret[0] = xsddt.getDays();
			ret[1] = xsddt.getHours();
			ret[2] = xsddt.getMinutes();
			ret[3] = (int)Math.floor(xsddt.getSeconds());
			ret[4] = (int)Math.floor(xsddt.getSeconds()%1*1000);
			return ret;
		} else
			throw new TypeError();
	}

	@Override
	public BigDecimal getCurrentItemAsDecimal() throws TypeError {
		Object aValue = getSimpleTypeValue();
		// Decimal, integer and int values all come from a Xerces XSDecimal, each with a different
		// accessor.
		if (aValue instanceof XSDecimal) {
			return ((XSDecimal)aValue).getBigDecimal();
		} else
			throw new TypeError();
	}

	@Override
	public double getCurrentItemAsDouble() throws TypeError {
		Object aValue = getSimpleTypeValue();
		// The simple value must be an XSDouble, and the double it wraps is returned.
		if (aValue instanceof XSDouble) {
			return ((XSDouble)aValue).getValue();
		} else
			throw new TypeError();
	}

	@Override
	public int[] getCurrentItemAsDuration() {
		Object aValue = getSimpleTypeValue();
		if (aValue instanceof XSDateTime) {
			// Fields come from the JAXP Duration that Xerces derives from the value. Layout:
			// years, months, days, hours, minutes and two seconds slots.
			int[] ret = new int[7];
			Duration aDuration = ((XSDateTime)aValue).getDuration();
			ret[0] = aDuration.getYears();
			ret[1] = aDuration.getMonths();
			ret[2] = aDuration.getDays();
			ret[3] = aDuration.getHours();
			ret[4] = aDuration.getMinutes();
			ret[5] = (int)Math.floor(aDuration.getSeconds());
			ret[6] = (int)Math.floor(aDuration.getSeconds()%1*1000);
			return ret;
		} else
			throw new TypeError();
	}

	@Override
	public float getCurrentItemAsFloat() throws TypeError {
		Object aValue = getSimpleTypeValue();
		if (aValue instanceof XSFloat) {
			// The simple value must be an XSFloat, and the float it wraps is returned.
			return ((XSFloat)aValue).getValue();
		} else
			throw new TypeError();
	}

	@Override
	public byte[] getCurrentItemAsHexBinary() {
		Object aValue = getSimpleTypeValue();
		if (aValue instanceof ByteList) {
			ByteList aList = (ByteList)aValue;
			// Same ByteList copy as the base64 getter.
			byte[] ret = new byte[aList.getLength()];
			for (int i = 0; i < aList.getLength(); i++) ret[i] = aList.item(i);
			return ret;
		} else
			throw new TypeError();
	}

	@Override
	public int getCurrentItemAsInt() {
		Object aValue = getSimpleTypeValue();
		if (aValue instanceof XSDecimal) {
			// Reads the decimal value through XSDecimal.getInt.
			return ((XSDecimal)aValue).getInt();
		} else
			throw new TypeError();
	}

	@Override
	public BigInteger getCurrentItemAsInteger() throws TypeError {
		Object aValue = getSimpleTypeValue();
		if (aValue instanceof XSDecimal) {
			// Reads the decimal value through XSDecimal.getBigInteger.
			return ((XSDecimal)aValue).getBigInteger();
		} else
			throw new TypeError();
	}

	@Override
	public int[] getCurrentItemAsMonth() {
		Object aValue = getSimpleTypeValue();
		if (aValue instanceof XSDateTime) {
			// Layout: month, time zone flag, zone hours, zone minutes.
			int[] ret = new int[4];
			XSDateTime xsddt = (XSDateTime)aValue;
			ret[0] = xsddt.getMonths();
			ret[1] = xsddt.hasTimeZone() ? 1 : 0;
			ret[2] = xsddt.getTimeZoneHours();
			ret[3] = xsddt.getTimeZoneMinutes();
			return ret;
		}
		else
			throw new TypeError();
	}

	@Override
	public int[] getCurrentItemAsMonthDay() {
		Object aValue = getSimpleTypeValue();
		if (aValue instanceof XSDateTime) {
			// Layout: month, day, time zone flag, zone hours, zone minutes.
			int[] ret = new int[5];
			XSDateTime xsddt = (XSDateTime)aValue;
			ret[0] = xsddt.getMonths();
			ret[1] = xsddt.getDays();
			ret[2] = xsddt.hasTimeZone() ? 1 : 0;
			ret[3] = xsddt.getTimeZoneHours();
			ret[4] = xsddt.getTimeZoneMinutes();
			return ret;
		}
		else
			throw new TypeError();
	}

	@Override
	public XDMNode getCurrentItemAsNode() throws TypeError {
		// The node itself is the item, returned as a reset one-item cursor on the current node.
		return this.singleNode();
	}

	@Override
	public QName getCurrentItemAsQName() {
		Object aValue = getSimpleTypeValue();
		// Xerces QName values are converted to the JAXP QName form.
		if (aValue instanceof XSQName) {
			return ((XSQName)aValue).getJAXPQName();
		} else
			throw new TypeError();
	}

	@Override
	public QName getCurrentItemAsNotation() {
		Object aValue = getSimpleTypeValue();
		// Notation values are accepted in the same XSQName form as QName values.
		if (aValue instanceof XSQName) {// TBD: Must be Notation
			return ((XSQName)aValue).getJAXPQName();
		} else
			throw new TypeError();
	}

	@Override
	public String getCurrentItemAsString() throws TypeError {
		// Delegates to the sequence base class.
		return super.getCurrentItemAsString();
	}

	@Override
	public int[] getCurrentItemAsTime() {
		Object aValue = getSimpleTypeValue();
		if (aValue instanceof XSDateTime) {
			// Layout: hour, minute, whole seconds, milliseconds, time zone flag, zone hours, zone
			// minutes.
			int[] ret = new int[7];
			XSDateTime xsddt = (XSDateTime)aValue;
			ret[0] = xsddt.getHours();
			ret[1] = xsddt.getMinutes();
			ret[2] = (int)Math.floor(xsddt.getSeconds());
			ret[3] = (int)Math.floor(xsddt.getSeconds()%1*1000);
			ret[4] = xsddt.hasTimeZone() ? 1 : 0;
			ret[5] = xsddt.getTimeZoneHours();
			ret[6] = xsddt.getTimeZoneMinutes();
			return ret;
		} else
			throw new TypeError();
	}

	@Override
	public XItem getCurrentItemAsTypedValue(ItemType requiredItemType) throws TypeError {
		// Delegates to the sequence base class.
		return super.getCurrentItemAsTypedValue(requiredItemType);
	}

	@Override
	public URI getCurrentItemAsURI() {
		// This adapter never returns a URI value and always throws TypeError.
		throw new TypeError();
	}

	@Override
	public int[] getCurrentItemAsYear() {
		Object aValue = getSimpleTypeValue();
		if (aValue instanceof XSDateTime) {
			// Layout: year, time zone flag, zone hours, zone minutes.
			int[] ret = new int[4];
			XSDateTime xsddt = (XSDateTime)aValue;
			ret[0] = xsddt.getYears();
			ret[1] = xsddt.hasTimeZone() ? 1 : 0;
			ret[2] = xsddt.getTimeZoneHours();
			ret[3] = xsddt.getTimeZoneMinutes();
			return ret;
		}
		else
			throw new TypeError();
	}

	@Override
	public int[] getCurrentItemAsYearMonth() {
		Object aValue = getSimpleTypeValue();
		if (aValue instanceof XSDateTime) {
			// Layout: year, month, time zone flag, zone hours, zone minutes.
			int[] ret = new int[5];
			XSDateTime xsddt = (XSDateTime)aValue;
			ret[0] = xsddt.getYears();
			ret[1] = xsddt.getMonths();
			ret[2] = xsddt.hasTimeZone() ? 1 : 0;
			ret[3] = xsddt.getTimeZoneHours();
			ret[4] = xsddt.getTimeZoneMinutes();
			return ret;
		}
		else
			throw new TypeError();
	}

	@Override
	public int[] getCurrentItemAsYearMonthDuration() {
		Object aValue = getSimpleTypeValue();
		if (aValue instanceof XSDateTime) {
			// Only the year and month fields of the derived Duration are returned.
			int[] ret = new int[2];
			Duration aDuration = ((XSDateTime)aValue).getDuration();
			ret[0] = aDuration.getYears();
			ret[1] = aDuration.getMonths();
			return ret;
		}
		else
			throw new TypeError();
	}

	@Override
	public ItemType getCurrentItemType() {
		// Item type and type matching are left to the sequence base class.
		return super.getCurrentItemType();
	}

	@Override
	public int typeMatches(ItemType testItemType, int valueExpandedTypeID) {
		return super.typeMatches(testItemType, valueExpandedTypeID);
	}

    public boolean isNilled() {
        // Only elements with Xerces PSVI data can be nilled, and the answer comes from their nil
        // property. Every other node gives false.
        if (this.m_currentNode instanceof ElementPSVI) {
            return ((ElementPSVI)m_currentNode).getNil(); 
        }
        else {
            return false;
        }
    }
}
