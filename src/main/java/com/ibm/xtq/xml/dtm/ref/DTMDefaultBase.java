package com.ibm.xtq.xml.dtm.ref;

import com.ibm.xtq.xml.dtm.DTMManager;
import com.ibm.xtq.xml.dtm.DTMWSFilter;
import com.ibm.xtq.xml.xdm.XDMNode;
import com.ibm.xtq.xml.xdm.XDMSequence;

import java.util.ArrayList;
import java.util.Arrays;

import javax.xml.namespace.QName;
import javax.xml.transform.Source;
import javax.xml.transform.SourceLocator;

import org.apache.xml.dtm.ref.ExpandedNameTable;
import org.apache.xml.utils.SuballocatedIntVector;
import org.apache.xml.utils.XMLString;
import org.apache.xml.utils.XMLStringDefault;
import org.w3c.dom.Node;
import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.SAXException;
import org.xml.sax.ext.DeclHandler;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.AttributesImpl;

/**
 * One document as arrays indexed by node id. Ids follow document order: the document node is 0,
 * and an element's namespace nodes (type 13) and then its attributes (type 2) come right after
 * it, before its children. Node types are the DOM numbers; each node's expanded type id comes
 * from the expanded-name table. A node handle is the node id itself. Subclasses fill the arrays
 * through addNode.
 */
public abstract class DTMDefaultBase {
	protected DTMManager m_mgr;
	protected ExpandedNameTable m_expandedNameTable;
	protected String m_documentBaseURI;
	protected DTMWSFilter m_wsfilter;
	protected int m_dtmIdent;
	/** Number of nodes. */
	protected int m_size;

	/** Nodes whose schema type says nil; none without a schema. */
	public interface SchemaTypeOverride {
		boolean isNilled(int nodeID);
	}

	protected SchemaTypeOverride m_schemaTypeOverride = nodeID -> false;

	protected int[] m_exptype = new int[64], m_parent = new int[64], m_firstch = new int[64],
			m_nextsib = new int[64], m_prevsib = new int[64];
	/** Prefix of an element or attribute name; value of a text, attribute, comment, PI or namespace node. */
	protected String[] m_prefix = new String[64], m_value = new String[64];

	public DTMDefaultBase(DTMManager mgr, Source source, int dtmIdentity, DTMWSFilter whiteSpaceFilter,
			boolean doIndexing) {
		this(mgr, source, dtmIdentity, whiteSpaceFilter, doIndexing, 512, true, false);
	}

	public DTMDefaultBase(DTMManager mgr, Source source, int dtmIdentity, DTMWSFilter whiteSpaceFilter,
			boolean doIndexing, int blocksize, boolean usePrevsib, boolean newNameTable) {
		m_mgr = mgr;
		m_dtmIdent = dtmIdentity;
		m_wsfilter = whiteSpaceFilter;
		m_documentBaseURI = source == null ? null : source.getSystemId();
		m_expandedNameTable = newNameTable || !(mgr instanceof NameTableOwner) ? new ExpandedNameTable()
				: ((NameTableOwner) mgr).getExpandedNameTable();
	}

	/** A manager whose documents share one expanded-name table. */
	public interface NameTableOwner {
		ExpandedNameTable getExpandedNameTable();
	}

	/**
	 * Appends a node as the last child (or, for types 2 and 13, as the next attribute or namespace
	 * node) of parent and returns its id.
	 */
	protected int addNode(int type, String namespace, String localName, String prefix, String value, int parent) {
		int id = m_size++;
		if (id == m_exptype.length) {
			int n = id * 2;
			m_exptype = Arrays.copyOf(m_exptype, n);
			m_parent = Arrays.copyOf(m_parent, n);
			m_firstch = Arrays.copyOf(m_firstch, n);
			m_nextsib = Arrays.copyOf(m_nextsib, n);
			m_prevsib = Arrays.copyOf(m_prevsib, n);
			m_prefix = Arrays.copyOf(m_prefix, n);
			m_value = Arrays.copyOf(m_value, n);
		}
		m_exptype[id] = m_expandedNameTable.getExpandedTypeID(namespace, localName, type);
		m_parent[id] = parent;
		m_firstch[id] = m_nextsib[id] = m_prevsib[id] = -1;
		m_prefix[id] = prefix;
		m_value[id] = value;
		if (parent != -1 && type != 2 && type != 13) {
			// The node before this one lies in the subtree of parent's last child, if it has one.
			int last = id - 1;
			while (last != parent && (m_parent[last] != parent || _type2(last) == 2 || _type2(last) == 13))
				last = m_parent[last];
			if (last == parent) m_firstch[parent] = id;
			else {
				m_nextsib[last] = id;
				m_prevsib[id] = last;
			}
		}
		return id;
	}

	// Array primitives; -1 in gives -1 out.
	protected int _exptype2(int id) { return id < 0 ? -1 : m_exptype[id]; }
	protected int _type2(int id) { return id < 0 ? -1 : m_expandedNameTable.getType(m_exptype[id]); }
	protected int _parent2(int id) { return id < 0 ? -1 : m_parent[id]; }
	protected int _firstch2(int id) { return id < 0 ? -1 : m_firstch[id]; }
	protected int _nextsib2(int id) { return id < 0 ? -1 : m_nextsib[id]; }
	protected int _prevsib2(int id) { return id < 0 ? -1 : m_prevsib[id]; }
	protected int _document() { return 0; }
	protected int _documentRoot(int id) { return id < 0 ? -1 : 0; }

	protected int _firstAttribute(int element) {
		if (_type2(element) != 1) return -1;
		int a = element + 1;
		while (a < m_size && _type2(a) == 13) a++;
		return a < m_size && _type2(a) == 2 && m_parent[a] == element ? a : -1;
	}

	protected int _nextAttribute(int attribute) {
		int a = attribute + 1;
		return a < m_size && _type2(a) == 2 && m_parent[a] == m_parent[attribute] ? a : -1;
	}

	public int getTypeFromExpandedNameID(int expandedType) {
		return m_expandedNameTable.getType(expandedType);
	}

	public int makeNodeHandle(int nodeIdentity) { return nodeIdentity; }
	public int makeNodeIdentity(int nodeHandle) { return nodeHandle; }

	// Names and values.
	protected String _localName(int id) {
		return id < 0 ? "" : m_expandedNameTable.getLocalName(m_exptype[id]);
	}

	protected String _namespaceURI(int id) {
		return id < 0 ? null : m_expandedNameTable.getNamespace(m_exptype[id]);
	}

	protected int _namespaceURIID(int id) {
		return _type2(id) == 13 ? m_expandedNameTable.getExpandedTypeID(m_value[id], "", 13) : -1;
	}

	protected String _prefix(int id) {
		return id < 0 || m_prefix[id] == null ? "" : m_prefix[id];
	}

	/** The DOM name: the QName of an element, attribute or PI, "xmlns:p" for a namespace node, "#text" and so on. */
	protected String _nodeName(int id) {
		switch (_type2(id)) {
		case 3: return "#text";
		case 8: return "#comment";
		case 9: return "#document";
		case 13: return _localName(id).isEmpty() ? "xmlns" : "xmlns:" + _localName(id);
		default: return _nodeNameX(id);
		}
	}

	/** The XPath name: empty for document, text and comment nodes, the prefix for a namespace node. */
	protected String _nodeNameX(int id) {
		switch (_type2(id)) {
		case 1: case 2: return _prefix(id).isEmpty() ? _localName(id) : _prefix(id) + ":" + _localName(id);
		case 7: case 13: return _localName(id);
		default: return "";
		}
	}

	protected String _nodeValue(int id) {
		return id < 0 ? null : m_value[id];
	}

	protected Node _node(int id) {
		// No DOM node stands behind a DTM node.
		return null;
	}

	protected String _stringValueX(int id) {
		int type = _type2(id);
		if (type != 1 && type != 9) return id < 0 ? "" : m_value[id];
		StringBuilder b = new StringBuilder();
		// The subtree ends at the first id whose parent comes before id.
		for (int n = id + 1; n < m_size && m_parent[n] >= id; n++)
			if (_type2(n) == 3) b.append(m_value[n]);
		return b.toString();
	}

	protected XMLString _stringValue(int id) {
		return new XMLStringDefault(_stringValueX(id));
	}

	protected int _copyStringValue(int id, char[] buffer, int offset, int length) {
		return copy(_stringValueX(id), buffer, offset, length);
	}

	protected int _copyNodeValue(int id, char[] buffer, int offset, int length) {
		return copy(_nodeValue(id), buffer, offset, length);
	}

	// As XDMCursor.copyStringValue: a value longer than the room copies nothing and gives its negated length.
	private static int copy(String s, char[] buffer, int offset, int length) {
		if (s == null) return 0;
		if (s.length() > length) return -s.length();
		s.getChars(0, s.length(), buffer, offset);
		return s.length();
	}

	/** The typed value: without a schema, the node atomized to xs:untypedAtomic (xs:string for comments and PIs). */
	protected abstract XDMSequence _typedValue(int id);

	// Schema types: a DTM built without a schema has only the default type names.
	protected QName _schemaTypeName(int id) {
		switch (_type2(id)) {
		case 1: return XDMNode.DEFELEMENTTYPENAME;
		case 2: return XDMNode.DEFATTRIBUTETYPENAME;
		case 3: return XDMNode.DEFTEXTTYPENAME;
		default: return null;
		}
	}

	protected String _schemaTypeNamespace(int id) {
		QName q = _schemaTypeName(id);
		return q == null ? null : q.getNamespaceURI();
	}

	protected String _schemaTypeLocalName(int id) {
		QName q = _schemaTypeName(id);
		return q == null ? null : q.getLocalPart();
	}

	protected boolean _isNodeSchemaType(int id, int nodeType, String namespace, String localName) {
		QName q = _schemaTypeName(id);
		return q != null && q.getLocalPart().equals(localName)
				&& q.getNamespaceURI().equals(namespace == null ? "" : namespace);
	}

	/** The primitive id of a simple-typed node; 45 when the node has no simple schema type. */
	protected int _getBuiltInSimpleType(int id) {
		return 45;
	}

	protected boolean _getIsNilled(int id) {
		return m_schemaTypeOverride.isNilled(id);
	}

	public Object getActualXSType(int id) {
		return null;
	}

	// Namespaces: the in-scope namespace nodes of an element are its own and those of its
	// ancestors whose prefix no nearer element declares.
	public int[] getInScopeNamespaceTable(int id) {
		if (_type2(id) != 1) id = _parent2(id);
		ArrayList<String> prefixes = new ArrayList<String>();
		ArrayList<Integer> nodes = new ArrayList<Integer>();
		for (int e = id; e > 0; e = m_parent[e])
			for (int n = e + 1; n < m_size && _type2(n) == 13; n++)
				if (!prefixes.contains(_localName(n))) {
					prefixes.add(_localName(n));
					if (!m_value[n].isEmpty()) nodes.add(n);
				}
		return nodes.stream().mapToInt(Integer::intValue).toArray();
	}

	public SuballocatedIntVector startInScopeNamespaceSearch(int id) {
		SuballocatedIntVector key = new SuballocatedIntVector();
		if (id != -1)
			for (int n : getInScopeNamespaceTable(id)) key.addElement(n);
		return key;
	}

	public int getInScopeNamespaceIdentity(SuballocatedIntVector key, int index) {
		return index < key.size() ? key.elementAt(index) : -1;
	}

	/** The first namespace node of element: in scope, or declared on it when inScope is false. */
	public int getFirstNamespaceIdentity(int element, boolean inScope) {
		return getNextNamespaceIdentity(element, -1, inScope);
	}

	public int getNextNamespaceIdentity(int element, int namespace, boolean inScope) {
		if (!inScope) {
			int n = namespace == -1 ? element + 1 : namespace + 1;
			return n < m_size && _type2(n) == 13 && m_parent[n] == element ? n : -1;
		}
		int[] table = getInScopeNamespaceTable(element);
		int i = 0;
		if (namespace != -1) {
			while (i < table.length && table[i] != namespace) i++;
			i++;
		}
		return i < table.length ? table[i] : -1;
	}

	public int getDTMIdentityFromNode(Node node) {
		return -1;
	}

	/** The element whose xml:id attribute has this value, as a handle; -1 when none has. */
	public int getElementById(String elementId) {
		int xmlId = m_expandedNameTable.getExpandedTypeID("http://www.w3.org/XML/1998/namespace", "id", 2, true);
		for (int n = 0; n < m_size; n++)
			if (m_exptype[n] == xmlId && elementId.equals(m_value[n].trim())) return makeNodeHandle(m_parent[n]);
		return -1;
	}

	public String getUnparsedEntityURI(String name) {
		return "";
	}

	public String getUnparsedEntityPublicID(String name) {
		return null;
	}

	public SourceLocator getSourceLocatorFor(int nodeHandle) {
		return null;
	}

	public void setDocumentBaseURI(String baseURI) {
		m_documentBaseURI = baseURI;
	}

	public ContentHandler getContentHandler() { return null; }
	public DTDHandler getDTDHandler() { return null; }
	public DeclHandler getDeclHandler() { return null; }
	public LexicalHandler getLexicalHandler() { return null; }

	protected void _dispatchCharactersEvents(int id, ContentHandler ch, boolean normalize) throws SAXException {
		String s = _stringValueX(id);
		if (normalize) s = s.trim().replaceAll("\\s+", " ");
		ch.characters(s.toCharArray(), 0, s.length());
	}

	/** Replays the subtree of the node as SAX events; a document node is framed by start/endDocument. */
	public void dispatchToEvents(int nodeHandle, ContentHandler ch) throws SAXException {
		int id = makeNodeIdentity(nodeHandle);
		switch (_type2(id)) {
		case 9:
			ch.startDocument();
			for (int c = m_firstch[id]; c != -1; c = m_nextsib[c]) dispatchToEvents(makeNodeHandle(c), ch);
			ch.endDocument();
			break;
		case 1: {
			AttributesImpl atts = new AttributesImpl();
			int n = id + 1;
			for (; n < m_size && _type2(n) == 13 && m_parent[n] == id; n++)
				ch.startPrefixMapping(_localName(n), m_value[n]);
			for (int a = _firstAttribute(id); a != -1; a = _nextAttribute(a))
				atts.addAttribute(nullToEmpty(_namespaceURI(a)), _localName(a), _nodeNameX(a), "CDATA", m_value[a]);
			ch.startElement(nullToEmpty(_namespaceURI(id)), _localName(id), _nodeNameX(id), atts);
			for (int c = m_firstch[id]; c != -1; c = m_nextsib[c]) dispatchToEvents(makeNodeHandle(c), ch);
			ch.endElement(nullToEmpty(_namespaceURI(id)), _localName(id), _nodeNameX(id));
			for (n = id + 1; n < m_size && _type2(n) == 13 && m_parent[n] == id; n++)
				ch.endPrefixMapping(_localName(n));
			break;
		}
		case 3:
		case 2:
			ch.characters(m_value[id].toCharArray(), 0, m_value[id].length());
			break;
		case 7:
			ch.processingInstruction(_localName(id), m_value[id]);
			break;
		case 8:
			if (ch instanceof LexicalHandler) ((LexicalHandler) ch).comment(m_value[id].toCharArray(), 0, m_value[id].length());
			break;
		}
	}

	private static String nullToEmpty(String s) {
		return s == null ? "" : s;
	}
}
