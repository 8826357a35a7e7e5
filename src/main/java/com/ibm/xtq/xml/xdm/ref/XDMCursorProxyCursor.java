/*
 * An abstract cursor that forwards nearly every XDMCursor and XSequence call to a wrapped cursor
 * held in m_currentCursor, so subclasses decide where the data really comes from. When the wrapped
 * cursor is null, most methods answer as an empty sequence would: EMPTY for cursor results, null
 * or -1 for names and IDs, 0 for positions and lengths, and true for ordering queries. The
 * current-item accessors differ, throwing TypeError when there is no cursor or it is empty. The
 * XSequence iteration methods call this class's own XDMCursor iteration methods, and cloning gives
 * the copy its own wrapped cursor from cloneXDMCursor.
 */
package com.ibm.xtq.xml.xdm.ref;

import org.apache.xml.utils.URI;
import org.apache.xml.utils.XMLString;
import org.apache.xml.utils.XMLStringDefault;
import com.ibm.xtq.xml.datamodel.XItem;
import com.ibm.xtq.xml.datamodel.XSequence;
import com.ibm.xtq.xml.datamodel.XSequenceBase;
import com.ibm.xtq.xml.types.ItemType;
import com.ibm.xtq.xml.types.TypeError;
import com.ibm.xtq.xml.xdm.Axis;
import com.ibm.xtq.xml.xdm.XDMCursor;
import com.ibm.xtq.xml.xdm.XDMCursor_isReverseEnumerated;
import com.ibm.xtq.xml.xdm.XDMException;
import com.ibm.xtq.xml.xdm.XDMManager;
import com.ibm.xtq.xml.xdm.XDMNode;
import com.ibm.xtq.xml.xdm.XDMSequence;
import com.ibm.xtq.xml.xdm.res.XMLMessages;

import java.math.BigDecimal;
import java.math.BigInteger;

import javax.xml.namespace.QName;

/**
 * Also implements the optional XDMCursor_isReverseEnumerated interface, so path code can ask any
 * proxy about reverse order whether or not the wrapped cursor supports it.
 */
abstract public class XDMCursorProxyCursor extends XSequenceBase implements XDMCursor, XDMCursor_isReverseEnumerated {

  /**
   * The iterator that contains the actual data. The actual data may not be stored
   * for all iterators; the current iterator may be a wrapper around the real data.
   */
  protected XDMCursor m_currentCursor;

  /**
   * Shared instance returned wherever a cursor result is needed but no wrapped cursor exists; the
   * constructor flags are interpreted by XDMCacheCursor.
   */
  static public XDMCursor EMPTY = new XDMCacheCursor(null, true, true);

  /**
   * Create a proxy cursor.
   *
   * @param currentIterator The "real" cursor from which the actual data is read.
   */
  protected XDMCursorProxyCursor(XDMCursor currentIterator) {
    super();
    // currentIterator may be null, and most methods check for that. _internal_getInnermostXDMNode,
    // getXDMManager and getSchemaTypeObject dereference it directly, so they need a non-null
    // cursor.
    m_currentCursor = currentIterator;
  }

  /**
   * Has no null check, so it requires a wrapped cursor to be present.
   */
  public XDMNode _internal_getInnermostXDMNode() {
    return m_currentCursor._internal_getInnermostXDMNode();
  }  

  public XDMCursor getAxisCursor(int axis) {
    // Axis navigation without a wrapped cursor raises an XDMException naming the axis via
    // Axis.getName, rather than returning EMPTY as singleNode or getDocumentRoot do.
    if (null == m_currentCursor) {
      throw new XDMException(XMLMessages.createXMLMessage("ERR_SYSTEM", 
          "The iterator for axis "+Axis.getName(axis)+" is not implemented."));
    }
    return m_currentCursor.getAxisCursor(axis);
  }

  public XDMCursor getTypedAxisCursor(int axis, int type) {
    if (null == m_currentCursor) {
      throw new XDMException(XMLMessages.createXMLMessage("ERR_SYSTEM", 
          "The iterator for axis "+Axis.getName(axis)+" is not implemented."));
    }
    return m_currentCursor.getTypedAxisCursor(axis, type);
  }

  public XDMCursor cloneXDMCursor() {
    // Goes through clone() below, so an override of clone in a subclass also controls what
    // cloneXDMCursor produces.
    return (XDMCursor) clone();
  }

  public Object clone() {
    try {
      // super.clone copies fields shallowly, so without the next step the clone and the original
      // would hold the same wrapped cursor object.
      XDMCursorProxyCursor clone = (XDMCursorProxyCursor) super.clone();
      if (null != m_currentCursor){
        clone.m_currentCursor = m_currentCursor.cloneXDMCursor();
      }
      return clone;
    } catch (CloneNotSupportedException cnse) {
      // Rethrown as the unchecked InternalError so that clone() declares no checked exception.
      throw new InternalError(cnse.toString());
    }
  }

  public XDMCursor singleNode() {
    if (null == m_currentCursor){
      return EMPTY;
    }
    return m_currentCursor.singleNode();
  }

  public boolean isEmpty() {
    if (null == m_currentCursor){
      return true;
    }
    return m_currentCursor.isEmpty();
  }

  public XDMCursor getAttributeNode(String namespaceUri, String localName) {
    if (null == m_currentCursor){
      return EMPTY;
    }
    return m_currentCursor.getAttributeNode(namespaceUri, localName);
  }

  public XDMCursor getDocumentRoot() {
    if (null == m_currentCursor){
      return EMPTY;
    }
    return m_currentCursor.getDocumentRoot();
  }
  
  /**
   * Get the axis with which this iterator has been initialized.
   */
  public int getAxis() {
    // Returns a fixed constant and is not forwarded to the wrapped cursor.
    return 20;
  }
  
  /**
   * Reset the iterator to the start.
   */
  public void resetIteration() {
    if (null != m_currentCursor){
      m_currentCursor.resetIteration();
    }
  }
  
  public final XDMCursor newContext(XDMCursor newIteratorBase) {
    // Pins the specification to null and the flag to false, leaving the three-argument newContext
    // to the concrete class.
    return newContext(newIteratorBase, null /*specification*/, false);
  }
  
  /**
   * The iteration root of a proxy is always the empty cursor.
   */
  public XDMCursor getIterationRoot() {
    // Not forwarded, so navigation back to an iteration root never reaches the wrapped cursor.
    return XDMCursorProxyCursor.EMPTY;
  }
  
  /* Get the next node in the iteration. */
  public boolean nextNode() {
    if (null == m_currentCursor) {
      return false;
    }
    // Without a wrapped cursor the sequence has no items, so iteration ends at once.
    return m_currentCursor.nextNode();
  }
  
  /**
   * In case the iterator is a helper shared among XDM nodes,
   * we sometimes must tell the cursor itself to lock iterator resources.
   */
  public void setShouldCacheNodes() {
    // With no wrapped cursor there are no iterator resources to lock, so the request is silently
    // dropped.
    if (null != m_currentCursor) {
      m_currentCursor.setShouldCacheNodes();
    }
  }
  
  /**
   * Get the current position in the iteration.
   */
  public int getCurrentPos() {
    // An empty proxy reports position 0, consistent with getLength returning 0 and setCurrentPos
    // accepting only 0.
    if (null == m_currentCursor){
      return 0;
    }
    return m_currentCursor.getCurrentPos();
  }
  
  /**
   * Set the position in the iteration. 
   */
  public boolean setCurrentPos(int i) {
    if (null == m_currentCursor){
      // An empty sequence has only position 0. For example, setCurrentPos(0) returns true and
      // setCurrentPos(3) returns false.
      return i == 0;
    }
    return m_currentCursor.setCurrentPos(i);
  }
  
  /**
   * Get the length of the list.
   */
  public int getLength() {
    if (null == m_currentCursor){
      return 0;
    }
    return m_currentCursor.getLength();
  }
  
  /**
   * Needed at penultimate step of paths, where people ask whether the node found
   * is reverseOrdered or not.
   */
  public boolean isReverseEnumerated() {
    // Cursors that do not implement the optional interface are treated as forward order. A null
    // wrapped cursor also fails instanceof, so it yields false.
    return (m_currentCursor instanceof XDMCursor_isReverseEnumerated) ? 
           ((XDMCursor_isReverseEnumerated) m_currentCursor).isReverseEnumerated() : false;
  }
  
  /**
   * Clone this cursor and reset the clone to the start.
   */
  public XDMCursor cloneWithReset() throws CloneNotSupportedException {
    // An empty proxy hands back the shared EMPTY cursor instead of a copy of itself.
    if (null == m_currentCursor){
      return EMPTY;
    }
    // The reset acts on the clone's own cursor from cloneXDMCursor rather than on m_currentCursor.
    XDMCursor clone = cloneXDMCursor();
    clone.resetIteration();
    return clone;
  }
  
  /**
   * Returns true if all the nodes in the iteration well be returned in document
   * order.
   */
  public boolean isDocOrdered() {
    // An empty sequence is trivially in document order and free of duplicates, so this method,
    // isUniqueNodes and both setters report true when there is nothing to sort.
    if (null == m_currentCursor){
      return true;
    }
    return m_currentCursor.isDocOrdered();
  }
  
  /* 
   * (non-Javadoc)
   * @see com.ibm.xtq.xml.xdm.XDMCursor#isUniqueNodes()
   */
  public boolean isUniqueNodes() {
    if (null == m_currentCursor){
      return true;
    }
    return m_currentCursor.isUniqueNodes();
  }
  
  public boolean setDocOrdered(){
    if (null == m_currentCursor){
      return true;
    }
    return m_currentCursor.setDocOrdered();
  }

  public boolean setDocOrderedUnique(){
    if (null == m_currentCursor){
      return true;
    }
    return m_currentCursor.setDocOrderedUnique();
  }

  public XMLString getStringValue() {
    if (null == m_currentCursor){
      // A new XMLStringDefault over "" is built so callers get an XMLString object rather than
      // null.
      return new XMLStringDefault("");
    } else
      return m_currentCursor.getStringValue();
  }
  
  public String getStringValueX() {
    if (null == m_currentCursor){
      return "";
    } else
      return m_currentCursor.getStringValueX();
  }
  
  public int getExpandedTypeID(){
    if (null == m_currentCursor){
      // An empty proxy returns -1, as getNamespaceURIID, getNodeType, getDocNumber,
      // relativeDocOrder and getBuiltInSimpleType also do.
      return -1;
    } else
      return m_currentCursor.getExpandedTypeID();
  }
  
  public int getExpandedTypeID(String nsUri, String localName, int type){
    if (null == m_currentCursor){
      return -1;
    } else
      return m_currentCursor.getExpandedTypeID(nsUri, localName, type);
  }
  
  public boolean expandedTypeIs(int expandedNameID) {
    // Reports no match for an empty proxy, which also makes both matchesExpandedType methods false
    // in that case.
    return null == m_currentCursor? false : m_currentCursor.expandedTypeIs(expandedNameID);
  }
  
  public String getLocalNameFromExpandedNameID(int expandedTypeID) {
    if (null == m_currentCursor){
      return null;
    } else
      return m_currentCursor.getLocalNameFromExpandedNameID(expandedTypeID);
  }
  
  public String getNamespaceFromExpandedNameID(int expandedTypeID) {
    if (null == m_currentCursor){
      return null;
    } else
      return m_currentCursor.getNamespaceFromExpandedNameID(expandedTypeID);
  }
  public String getNodeName() {
    if (null == m_currentCursor){
      return null;
    } else
      return m_currentCursor.getNodeName();
  }
  
  public String getNodeNameX() {
    if (null == m_currentCursor){
      return null;
    } else
      return m_currentCursor.getNodeNameX();
  }
  
  public String getLocalName() {
    if (null == m_currentCursor){
      return null;
    } else
      return m_currentCursor.getLocalName();
  }
  
  public String getPrefix() {
    if (null == m_currentCursor){
      return null;
    } else
      return m_currentCursor.getPrefix();
  }
  public String getNamespaceURI() {
    if (null == m_currentCursor){
      return null;
    } else
      return m_currentCursor.getNamespaceURI();
  }
  
  public String getNodeValue() {
    if (null == m_currentCursor){
      return null;
    } else
      return m_currentCursor.getNodeValue();
  }
  
  public int getNamespaceURIID(){
    if (null == m_currentCursor){
      return -1;
    } else
      return m_currentCursor.getNamespaceURIID();
  }

  public int copyNodeValue(char[] charBuf, int start, int length){
    // When empty, 0 is returned and nothing is written into charBuf. The same holds for
    // copyStringValue below.
    return null == m_currentCursor? 0 : m_currentCursor.copyNodeValue(charBuf, start, length);
  }

  public int copyStringValue(char[] charBuf, int start, int length){
    return null == m_currentCursor? 0 : m_currentCursor.copyStringValue(charBuf, start, length);
  }
  
  public int getNodeType(){
    if (null == m_currentCursor){
      return -1;
    } else
      return m_currentCursor.getNodeType();
  }
  public String getDocumentBaseURI() {
    if (null == m_currentCursor){
      return null;
    } else
      return m_currentCursor.getDocumentBaseURI();
  }
  public void setDocumentBaseURI(String value) {
    // With no wrapped cursor the value is discarded, and a later getDocumentBaseURI still returns
    // null.
    if (null != m_currentCursor){
       m_currentCursor.setDocumentBaseURI(value);
    }
  }
  
  public String getDocumentSystemIdentifier() {
    if (null == m_currentCursor){
      return null;
    } else
      return m_currentCursor.getDocumentSystemIdentifier();
  }
  public XDMCursor getElementById(String elementId) {
    if (null == m_currentCursor){
      // An empty proxy has no IDs to resolve, so the lookup gives the shared EMPTY cursor.
      return EMPTY;
    } else
      return m_currentCursor.getElementById(elementId);
  }
  
  public String getUnparsedEntityURI(String name) {
    if (null == m_currentCursor){
      return null;
    } else
      return m_currentCursor.getUnparsedEntityURI(name);
  }
  public String getUnparsedEntityPublicID(String name) {
    if (null == m_currentCursor){
      return null;
    } else
      return m_currentCursor.getUnparsedEntityPublicID(name);
  }

  public boolean isSameNode(XDMNode other) {
    if (null == m_currentCursor){
      // With no wrapped cursor this proxy acts as the empty node, so it matches only another empty
      // node. The other argument must not be null, because its isEmpty is called.
      return other.isEmpty();
    }
    return         m_currentCursor.isSameNode(other);
  }

  
  public boolean isInSameDocument(XDMNode other) {
    if (null == m_currentCursor){
      // The same empty-matches-empty rule as isSameNode applies to the document comparison.
      return other.isEmpty();
    }
    return         m_currentCursor.isInSameDocument(other);
  }
  
  public int getDocNumber() {
    if (null == m_currentCursor){
      return -1;
    } else
      return m_currentCursor.getDocNumber();
  }
  
  public int relativeDocOrder(XDMNode other){
    if (null == m_currentCursor){
      return -1;
    } else
      return m_currentCursor.relativeDocOrder(other);
  }
  
  public void dispatchCharactersEvents(org.xml.sax.ContentHandler handler, boolean isCData) throws org.xml.sax.SAXException{
    if (null != m_currentCursor){
      // An empty proxy emits no SAX events at all, not even an empty characters call.
      m_currentCursor.dispatchCharactersEvents(handler, isCData);
    }
    // else NOOP
  }

  public void dispatchToEvents(org.xml.sax.ContentHandler handler) throws org.xml.sax.SAXException{
    if (null != m_currentCursor){
      m_currentCursor.dispatchToEvents(handler);
    }
    // else NOOP
  }

  // Nullable features
  public org.w3c.dom.Node getNode() {
    // Each of these nullable features returns null, or false or -1 for the primitive results, when
    // no wrapped cursor is present.
    return null == m_currentCursor? null : m_currentCursor.getNode();
  }
  public XDMCursor getXDMCursorFromNode(org.w3c.dom.Node node) {
    return null == m_currentCursor? null : m_currentCursor.getXDMCursorFromNode(node);
  }
  public javax.xml.transform.SourceLocator getSourceLocator() {
    return null == m_currentCursor? null : m_currentCursor.getSourceLocator();
  }
  
  public javax.xml.namespace.QName getSchemaTypeName() {
    return null == m_currentCursor? null : m_currentCursor.getSchemaTypeName();
  }
  public String getSchemaTypeNamespace() {
    return null == m_currentCursor? null : m_currentCursor.getSchemaTypeNamespace();
  }
  public String getSchemaTypeLocalName() {
    return null == m_currentCursor? null : m_currentCursor.getSchemaTypeLocalName();
  }
  public boolean isNodeSchemaType(String namespaceUri, String localName) {
    return null == m_currentCursor? false : m_currentCursor.isNodeSchemaType(namespaceUri, localName);
  }
  public int getBuiltInSimpleType(){
    return null == m_currentCursor? -1 : m_currentCursor.getBuiltInSimpleType();
  }
  
  public XDMSequence getTypedValue(){ 
    if (null == m_currentCursor){
      // The empty-sequence constant from XDMSequence is used so callers never get null for a typed
      // value.
      return XDMSequence.EMPTY;
    } else
      return m_currentCursor.getTypedValue();
  }

  public String toString() {
    try {
      // Both a null wrapped cursor and an empty one print the same placeholder. The catch keeps
      // debug printing from throwing if the wrapped cursor's isEmpty or toString fails.
      if (null == m_currentCursor || m_currentCursor.isEmpty()) {
        return "[...empty...]";
      } else {
        return m_currentCursor.toString();
      }
    } catch (Exception anyExc){
      return "[ ...isEmpty/toString not implemented?... ]";
    }
  }

  /* 
   * XSequences: accessor methods
   */
  public XItem  getCurrentItem() {
    // Unlike the node accessors above, which return null or -1, item access on an empty sequence
    // is a TypeError because there is no current item to return. Every getCurrentItemAs...
    // accessor below and getCurrentItemType repeat this same check.
    if (null == m_currentCursor || m_currentCursor.isEmpty()){
      throw new TypeError();
    }
    return m_currentCursor.getCurrentItem();
  }

  public boolean isNilled(){
    // isNilled is grouped with the item accessors, so it throws on an empty proxy instead of
    // returning false.
    if (null == m_currentCursor || m_currentCursor.isEmpty()){
      throw new TypeError();
    }
    return m_currentCursor.isNilled();
  }
  
  public boolean getCurrentItemAsBoolean() throws TypeError {
    if (null == m_currentCursor || m_currentCursor.isEmpty()){
      throw new TypeError();
    }
    return m_currentCursor.getCurrentItemAsBoolean();
  }
  public BigDecimal getCurrentItemAsDecimal() throws TypeError {
    if (null == m_currentCursor || m_currentCursor.isEmpty()){
      throw new TypeError();
    }
    return m_currentCursor.getCurrentItemAsDecimal();
  }
  public double getCurrentItemAsDouble() throws TypeError {
    if (null == m_currentCursor || m_currentCursor.isEmpty()){
      throw new TypeError();
    }
    return m_currentCursor.getCurrentItemAsDouble();
  }
  public float  getCurrentItemAsFloat() throws TypeError {
    if (null == m_currentCursor || m_currentCursor.isEmpty()){
      throw new TypeError();
    }
    return m_currentCursor.getCurrentItemAsFloat();
  }
  public BigInteger getCurrentItemAsInteger() throws TypeError {
    if (null == m_currentCursor || m_currentCursor.isEmpty()){
      throw new TypeError();
    }
    return m_currentCursor.getCurrentItemAsInteger();
  }
  public XDMNode getCurrentItemAsNode() throws TypeError {
    if (null == m_currentCursor || m_currentCursor.isEmpty()){
      throw new TypeError();
    }
    return m_currentCursor.getCurrentItemAsNode();
  }
  public String getCurrentItemAsString() throws TypeError {
    if (null == m_currentCursor || m_currentCursor.isEmpty()){
      throw new TypeError();
    }
    return m_currentCursor.getCurrentItemAsString();
  }
  public byte[] getCurrentItemAsBase64Binary() {
    if (null == m_currentCursor || m_currentCursor.isEmpty()){
      throw new TypeError();
    }
    return m_currentCursor.getCurrentItemAsBase64Binary();
  }
  public int[] getCurrentItemAsDate() {
    if (null == m_currentCursor || m_currentCursor.isEmpty()){
      throw new TypeError();
    }
    return m_currentCursor.getCurrentItemAsDate();
  }
  public int[] getCurrentItemAsDateTime() {
    if (null == m_currentCursor || m_currentCursor.isEmpty()){
      throw new TypeError();
    }
    return m_currentCursor.getCurrentItemAsDateTime();
  }
  public int[] getCurrentItemAsDay() {
    if (null == m_currentCursor || m_currentCursor.isEmpty()){
      throw new TypeError();
    }
    return m_currentCursor.getCurrentItemAsDay();
  }
  public int[] getCurrentItemAsDuration() {
    if (null == m_currentCursor || m_currentCursor.isEmpty()){
      throw new TypeError();
    }
    return m_currentCursor.getCurrentItemAsDuration();
  }
  public int[] getCurrentItemAsDayTimeDuration() {
    if (null == m_currentCursor || m_currentCursor.isEmpty()){
      throw new TypeError();
    }
    return m_currentCursor.getCurrentItemAsDayTimeDuration();
  }
  public byte[] getCurrentItemAsHexBinary() {
    if (null == m_currentCursor || m_currentCursor.isEmpty()){
      throw new TypeError();
    }
    return m_currentCursor.getCurrentItemAsHexBinary();
  }
  public int[] getCurrentItemAsMonth() {
    if (null == m_currentCursor || m_currentCursor.isEmpty()){
      throw new TypeError();
    }
    return m_currentCursor.getCurrentItemAsMonth();
  }
  public QName getCurrentItemAsQName() {
    if (null == m_currentCursor || m_currentCursor.isEmpty()){
      throw new TypeError();
    }
    return m_currentCursor.getCurrentItemAsQName();
  }
  public QName getCurrentItemAsNotation() {
    if (null == m_currentCursor || m_currentCursor.isEmpty()){
      throw new TypeError();
    }
    return m_currentCursor.getCurrentItemAsNotation();
  }
  public int[] getCurrentItemAsTime() {
    if (null == m_currentCursor || m_currentCursor.isEmpty()){
      throw new TypeError();
    }
    return m_currentCursor.getCurrentItemAsTime();
  }
  public int getCurrentItemAsInt() {
    if (null == m_currentCursor || m_currentCursor.isEmpty()){
      throw new TypeError();
    }
    return m_currentCursor.getCurrentItemAsInt();
  }
  public URI getCurrentItemAsURI() {
    if (null == m_currentCursor || m_currentCursor.isEmpty()){
      throw new TypeError();
    }
    return m_currentCursor.getCurrentItemAsURI();
  }
  public int[] getCurrentItemAsYear() {
    if (null == m_currentCursor || m_currentCursor.isEmpty()){
      throw new TypeError();
    }
    return m_currentCursor.getCurrentItemAsYear();
  }
  public int[] getCurrentItemAsYearMonthDuration() {
    if (null == m_currentCursor || m_currentCursor.isEmpty()){
      throw new TypeError();
    }
    return m_currentCursor.getCurrentItemAsYearMonthDuration();
  }

  public XItem  getCurrentItemAsTypedValue(ItemType requiredType) throws TypeError {
    // The requiredType conversion is entirely up to the wrapped cursor. This proxy only rejects
    // the empty case.
    if (null == m_currentCursor || m_currentCursor.isEmpty()){
      throw new TypeError();
    }
    return m_currentCursor.getCurrentItemAsTypedValue(requiredType);
  }
  public ItemType getCurrentItemType(){
    if (null == m_currentCursor || m_currentCursor.isEmpty()){
      throw new TypeError();
    }
    return m_currentCursor.getCurrentItemType();
  }

  public int getCurrentPosition(){
    // The XSequence iteration methods route through this class's own XDMCursor methods, so
    // overrides of getCurrentPos, nextNode, resetIteration or setCurrentPos affect both interfaces
    // alike.
    return  getCurrentPos();
  }
  public boolean next(){
    return nextNode();
  }
  public void reset(){
    resetIteration();
  }
  public boolean setCurrentPosition(int currentPosition){
    return setCurrentPos(currentPosition);
  }
  public XItem  getSingleton(boolean atomized) throws TypeError {
    // Here emptiness gives null rather than a TypeError, so callers can test for an absent
    // singleton without catching.
    return null == m_currentCursor || m_currentCursor.isEmpty()? null : m_currentCursor.getSingleton(atomized);
  }
  public boolean isSingleton() {
    // An empty sequence is not a singleton, so false is returned without asking the wrapped
    // cursor.
    return null == m_currentCursor || m_currentCursor.isEmpty()? false : m_currentCursor.isSingleton();
  }
  public XSequence setAtomized(){
    // The atomize flag is set on the wrapped cursor, but this proxy is returned so callers keep
    // using the wrapper. With no wrapped cursor the call changes nothing and still returns this.
    if (null != m_currentCursor){
      m_currentCursor.setAtomized();
    }
    return this;
  }
  public int typeMatches(ItemType contextType, int operationHint) {
    // An empty proxy matches only the empty item type. For example, typeMatches(ItemType.EMPTY, h)
    // gives 1 and any other type gives 0, whatever h is. Non-empty cases are decided by the
    // wrapped cursor.
    return null == m_currentCursor || m_currentCursor.isEmpty()? (contextType == ItemType.EMPTY? 1 : 0) : m_currentCursor.typeMatches(contextType, operationHint);
  }
  public XDMManager getXDMManager() {
    // No null check, so a wrapped cursor must be present.
    return m_currentCursor.getXDMManager();
  }

  /** Note: Schema types don't have an XM Representation, so we need some Object here.. 
   */
  public Object getSchemaTypeObject(){
    // No null check here either, unlike getSchemaTypeName and the other schema queries above.
    return m_currentCursor.getSchemaTypeObject();
  }
  public boolean matchesExpandedType(int expandedNameID, short nodeType, String nsUri, String localName){
    // Only the expanded name ID is compared.
    return  expandedTypeIs(expandedNameID);
  }

  public boolean matchesExpandedTypeOf(XDMNode testNode){ 
    // Compares testNode's expanded type ID against the wrapped cursor through expandedTypeIs, so
    // an empty proxy never matches.
    return expandedTypeIs(testNode.getExpandedTypeID());
  }

}
