package com.ibm.xtq.xml.xdm;

import org.apache.xml.utils.XMLString;

import javax.xml.namespace.QName;
import javax.xml.transform.SourceLocator;

import org.w3c.dom.Node;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * A node of the data model: names, values, document order, axes and schema type. Node kinds use
 * the DOM numbers (1 element, 2 attribute, 3 text, 7 processing instruction, 8 comment,
 * 9 document, 13 namespace); axes are numbered as in {@link Axis}.
 */
public interface XDMNode {
	QName DEFELEMENTTYPENAME = new QName("http://www.w3.org/2001/XMLSchema", "untyped");
	QName DEFATTRIBUTETYPENAME = new QName("http://www.w3.org/2001/XMLSchema", "untypedAtomic");
	QName DEFTEXTTYPENAME = new QName("http://www.w3.org/2001/XMLSchema", "untypedAtomic");

	XDMNode _internal_getInnermostXDMNode();
	XDMCursor getAxisCursor(int axis);
	XDMCursor getTypedAxisCursor(int axis, int type);
	XDMCursor singleNode();
	boolean isEmpty();

	void dispatchCharactersEvents(ContentHandler handler, boolean normalize) throws SAXException;
	void dispatchToEvents(ContentHandler handler) throws SAXException;

	int getDocNumber();
	String getDocumentBaseURI();
	void setDocumentBaseURI(String baseURI);
	String getDocumentSystemIdentifier();
	String getUnparsedEntityURI(String name);
	String getUnparsedEntityPublicID(String name);

	int getExpandedTypeID();
	int getExpandedTypeID(String namespace, String localName, int type);
	boolean expandedTypeIs(int expandedTypeID);
	String getLocalNameFromExpandedNameID(int expandedTypeID);
	String getNamespaceFromExpandedNameID(int expandedTypeID);
	boolean matchesExpandedType(int expandedTypeID, short nodeType, String namespace, String localName);
	boolean matchesExpandedTypeOf(XDMNode node);

	String getLocalName();
	String getNamespaceURI();
	int getNamespaceURIID();
	String getPrefix();
	String getNodeName();
	String getNodeNameX();
	int getNodeType();
	String getNodeValue();
	Node getNode();
	SourceLocator getSourceLocator();

	XMLString getStringValue();
	String getStringValueX();
	int copyStringValue(char[] buffer, int offset, int length);
	int copyNodeValue(char[] buffer, int offset, int length);
	XDMSequence getTypedValue();

	QName getSchemaTypeName();
	String getSchemaTypeNamespace();
	String getSchemaTypeLocalName();
	boolean isNodeSchemaType(String namespace, String localName);
	Object getSchemaTypeObject();
	int getBuiltInSimpleType();

	boolean isSameNode(XDMNode other);
	boolean isInSameDocument(XDMNode other);
	/** Negative when this node comes first in document order, 0 for the same node. */
	int relativeDocOrder(XDMNode other);
}
