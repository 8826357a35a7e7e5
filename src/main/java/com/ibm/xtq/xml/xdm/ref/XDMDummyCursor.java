/*
 * Placeholder cursors that stand for an axis step, typed axis step, path step, nth-item selection
 * or current-node-list filter before any real context node exists. Each nested subclass stores the
 * parts of its expression. Its newContext builds the matching real cursor once it is given a
 * context that is not itself a placeholder. Given another placeholder as context, newContext
 * returns the same object, so chains of placeholders stay unresolved until a real context arrives.
 * The shared base reports itself empty and returns itself from clone and cloneXDMCursor. It
 * answers getAxisCursor, getTypedAxisCursor and singleNode with fresh placeholders, so navigating
 * from a placeholder yields more placeholders, while nearly every node, value and iteration query
 * throws.
 */
package com.ibm.xtq.xml.xdm.ref;

import org.apache.xml.utils.URI;
import org.apache.xml.utils.XMLString;
import com.ibm.xtq.xml.datamodel.XItem;
import com.ibm.xtq.xml.datamodel.XSequence;
import com.ibm.xtq.xml.types.ItemType;
import com.ibm.xtq.xml.types.TypeError;
import com.ibm.xtq.xml.xdm.XDMCursor;
import com.ibm.xtq.xml.xdm.XDMCursor_isReverseEnumerated;
import com.ibm.xtq.xml.xdm.XDMManager;
import com.ibm.xtq.xml.xdm.XDMNode;
import com.ibm.xtq.xml.xdm.XDMSequence;

import java.math.BigDecimal;
import java.math.BigInteger;

import javax.xml.namespace.QName;
import javax.xml.transform.SourceLocator;

import org.w3c.dom.Node;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * All five nested subclasses supply getAxis, isDocOrdered, isUniqueNodes, newContext(XDMCursor)
 * and the doc-order setters. Most base members are final, so the placeholder behaviour below
 * cannot be changed by a subclass.
 */
public abstract class XDMDummyCursor implements XDMCursor {
   public static final class DummyAxisCursor extends XDMDummyCursor implements XDMCursor_isReverseEnumerated {
      /**
       * Axis code that is passed unchanged to the context's getAxisCursor when the placeholder is
       * bound, and that isReverseEnumerated tests.
       */
      int m_axis;

      public DummyAxisCursor(int axis) {
         this.m_axis = axis;
      }

      public int getAxis() {
         return this.m_axis;
      }

      /**
       * These are fixed answers that are not derived from m_axis or from any context.
       */
      public boolean isDocOrdered() {
         return true;
      }

      public boolean isUniqueNodes() {
         return true;
      }

      public XDMCursor newContext(XDMCursor context) {
         // A placeholder context keeps this same object, not a copy. A real context builds the
         // cursor for m_axis by itself, so the context's own getAxisCursor decides what kind of
         // cursor comes back.
         return context instanceof XDMDummyCursor ? this : context.getAxisCursor(this.m_axis);
      }

      public boolean isReverseEnumerated() {
         // Axis codes 0, 1, 11, 12 and 15 count as reverse and every other code as forward.
         // DummyTypedAxisCursor repeats the same list, so the two must be kept in step.
         switch(this.m_axis) {
         case 0:
         case 1:
         case 11:
         case 12:
         case 15:
            return true;
         default:
            return false;
         }
      }

      /**
       * Returns true without changing any state, because there is nothing yet to reorder.
       */
      public boolean setDocOrdered() {
         return true;
      }

      /**
       * setDocOrderedUnique and setShouldCacheNodes throw in every one of the five placeholder
       * kinds.
       */
      public boolean setDocOrderedUnique() {
         throw new UnsupportedOperationException();
      }

      public void setShouldCacheNodes() {
         throw new UnsupportedOperationException();
      }
   }

   public static final class DummyCurrentNodelistCursor extends XDMDummyCursor implements XDMCursor_isReverseEnumerated {
      /**
       * Source cursor that each real context rebinds. The filter is handed on unchanged to every
       * cursor that is built.
       */
      XDMCursor m_source;
      XDMCurrentNodeListFilter m_filter;

      public boolean isReverseEnumerated() {
         // The reverse flag is taken from the source when the source exposes one; otherwise it is
         // false.
         return this.m_source instanceof XDMCursor_isReverseEnumerated ? ((XDMCursor_isReverseEnumerated)this.m_source).isReverseEnumerated() : false;
      }

      public DummyCurrentNodelistCursor(XDMCursor source, XDMCurrentNodeListFilter filter, XDMCursor context) {
         this.m_source = source;
         this.m_filter = filter;
      }

      public int getAxis() {
         // Reports axis code 20 whatever the source's axis is. The nth and step placeholders
         // report the same code.
         return 20;
      }

      public boolean isDocOrdered() {
         return true;
      }

      public boolean isUniqueNodes() {
         return true;
      }

      public XDMCursor newContext(XDMCursor context) {
         // The source is rebound to the context first, and the context is also passed as the third
         // argument. Each binding creates a new XDMCurrentNodelistCursor, so the placeholder
         // itself stays reusable for other contexts.
         return (XDMCursor)(context instanceof XDMDummyCursor ? this : new XDMCurrentNodelistCursor(this.m_source.newContext(context), this.m_filter, context));
      }

      public boolean setDocOrdered() {
         // Forwarded to the source, and the source's answer is returned unchanged.
         return this.m_source.setDocOrdered();
      }

      public boolean setDocOrderedUnique() {
         throw new UnsupportedOperationException();
      }

      public void setShouldCacheNodes() {
         throw new UnsupportedOperationException();
      }
   }

   public static final class DummyNthCursor extends XDMDummyCursor implements XDMCursor_isReverseEnumerated {
      /**
       * Cursor from which the nth item is taken. m_n is handed to XDMNthItemCursor as is.
       */
      XDMCursor m_currentCursor;
      int m_n;

      public DummyNthCursor(XDMCursor currentCursor, int n) {
         this.m_currentCursor = currentCursor;
         this.m_n = n;
      }

      public int getAxis() {
         return 20;
      }

      public boolean isDocOrdered() {
         return true;
      }

      public boolean isUniqueNodes() {
         return true;
      }

      public XDMCursor newContext(XDMCursor context) {
         // Only the inner cursor is rebound to the context; m_n is copied across unchanged.
         return (XDMCursor)(context instanceof XDMDummyCursor ? this : new XDMNthItemCursor(this.m_currentCursor.newContext(context), this.m_n));
      }

      public boolean setDocOrdered() {
         return this.m_currentCursor.setDocOrdered();
      }

      public boolean setDocOrderedUnique() {
         throw new UnsupportedOperationException();
      }

      public void setShouldCacheNodes() {
         throw new UnsupportedOperationException();
      }

      public boolean isReverseEnumerated() {
         // Same rule as the node-list placeholder: the flag of the wrapped cursor if it has one,
         // otherwise false.
         return this.m_currentCursor instanceof XDMCursor_isReverseEnumerated ? ((XDMCursor_isReverseEnumerated)this.m_currentCursor).isReverseEnumerated() : false;
      }
   }

   public static final class DummyStepCursor extends XDMDummyCursor implements XDMCursor_isReverseEnumerated {
      /**
       * m_currentCursor is passed to XDMStepCursor as stored, without newContext. Only m_source is
       * rebound on each binding.
       */
      XDMCursor m_currentCursor;
      XDMCursor m_source;

      public DummyStepCursor(XDMCursor source, XDMCursor currentCursor) {
         this.m_source = source;
         this.m_currentCursor = currentCursor;
      }

      public int getAxis() {
         return 20;
      }

      public boolean isDocOrdered() {
         return true;
      }

      public boolean isUniqueNodes() {
         return true;
      }

      public XDMCursor newContext(XDMCursor context) {
         // For a real context c this yields new XDMStepCursor(m_source.newContext(c),
         // m_currentCursor). If m_source is itself a placeholder, its own newContext resolves it
         // against c within the same call.
         return (XDMCursor)(context instanceof XDMDummyCursor ? this : new XDMStepCursor(this.m_source.newContext(context), this.m_currentCursor));
      }

      public boolean setDocOrdered() {
         // Ordering is asked of the step cursor m_currentCursor, not of m_source.
         return this.m_currentCursor.setDocOrdered();
      }

      public boolean setDocOrderedUnique() {
         throw new UnsupportedOperationException();
      }

      public void setShouldCacheNodes() {
         throw new UnsupportedOperationException();
      }

      public boolean isReverseEnumerated() {
         return this.m_currentCursor instanceof XDMCursor_isReverseEnumerated ? ((XDMCursor_isReverseEnumerated)this.m_currentCursor).isReverseEnumerated() : false;
      }
   }

   public static final class DummyTypedAxisCursor extends XDMDummyCursor implements XDMCursor, XDMCursor_isReverseEnumerated {
      int m_axis;
      /**
       * A type of -1 means no type test.
       */
      int m_type;

      public DummyTypedAxisCursor(int axis, int type) {
         this.m_axis = axis;
         this.m_type = type;
      }

      public int getAxis() {
         return this.m_axis;
      }

      public boolean isDocOrdered() {
         return true;
      }

      public boolean isUniqueNodes() {
         return true;
      }

      public XDMCursor newContext(XDMCursor context) {
         if (context instanceof XDMDummyCursor) {
            return this;
         } else {
            // With type -1 this makes the same getAxisCursor call as DummyAxisCursor, so
            // DummyTypedAxisCursor(a, -1) binds exactly like DummyAxisCursor(a).
            return this.m_type == -1 ? context.getAxisCursor(this.m_axis) : context.getTypedAxisCursor(this.m_axis, this.m_type);
         }
      }

      public boolean isReverseEnumerated() {
         switch(this.m_axis) {
         case 0:
         case 1:
         case 11:
         case 12:
         case 15:
            return true;
         default:
            return false;
         }
      }

      public boolean setDocOrdered() {
         return true;
      }

      public boolean setDocOrderedUnique() {
         throw new UnsupportedOperationException();
      }

      public void setShouldCacheNodes() {
         throw new UnsupportedOperationException();
      }
   }

   /**
    * Returns the same instance instead of a copy. No method here changes a placeholder's fields
    * after construction, so holders of the shared object see the same state.
    */
   public final Object clone() {
      return this;
   }

   /**
    * Unlike clone and cloneXDMCursor, this throws, so code that resets a copy must never be handed
    * a placeholder.
    */
   public final XDMCursor cloneWithReset() throws CloneNotSupportedException {
      throw new UnsupportedOperationException();
   }

   public final XDMCursor cloneXDMCursor() {
      return this;
   }

   public final XDMCursor getAttributeNode(String namespace, String localName) {
      throw new UnsupportedOperationException();
   }

   /**
    * Position, length and stepping all throw. Callers have to test isEmpty, which reports true,
    * before iterating.
    */
   public final int getCurrentPos() {
      throw new UnsupportedOperationException();
   }

   public final XDMCursor getDocumentRoot() {
      throw new UnsupportedOperationException();
   }

   public final XDMCursor getElementById(String id) {
      throw new UnsupportedOperationException();
   }

   public final int getLength() {
      throw new UnsupportedOperationException();
   }

   public final XDMCursor getXDMCursorFromNode(Node node) {
      throw new UnsupportedOperationException();
   }

   /**
    * param and cloneFlag are ignored and the subclass's one-argument newContext decides the
    * result. A placeholder context therefore still returns this object.
    */
   public final XDMCursor newContext(XDMCursor context, Object param, boolean cloneFlag) {
      return this.newContext(context);
   }

   public final boolean nextNode() {
      throw new UnsupportedOperationException();
   }

   public final void resetIteration() {
      throw new UnsupportedOperationException();
   }

   public final boolean setCurrentPos(int pos) {
      throw new UnsupportedOperationException();
   }

   public final XDMNode _internal_getInnermostXDMNode() {
      throw new UnsupportedOperationException();
   }

   public final int copyNodeValue(char[] buffer, int offset, int length) {
      throw new UnsupportedOperationException();
   }

   public final int copyStringValue(char[] buffer, int offset, int length) {
      throw new UnsupportedOperationException();
   }

   public final void dispatchCharactersEvents(ContentHandler handler, boolean normalize) throws SAXException {
      throw new UnsupportedOperationException();
   }

   public final void dispatchToEvents(ContentHandler handler) throws SAXException {
      throw new UnsupportedOperationException();
   }

   public final int getDocNumber() {
      throw new UnsupportedOperationException();
   }

   public final String getDocumentBaseURI() {
      throw new UnsupportedOperationException();
   }

   public final String getDocumentSystemIdentifier() {
      throw new UnsupportedOperationException();
   }

   public final int getExpandedTypeID() {
      throw new UnsupportedOperationException();
   }

   public final int getExpandedTypeID(String namespace, String localName, int type) {
      throw new UnsupportedOperationException();
   }

   public final boolean expandedTypeIs(int expandedType) {
      throw new UnsupportedOperationException();
   }

   public final String getLocalName() {
      throw new UnsupportedOperationException();
   }

   public final String getLocalNameFromExpandedNameID(int expandedNameID) {
      throw new UnsupportedOperationException();
   }

   public final String getNamespaceFromExpandedNameID(int expandedNameID) {
      throw new UnsupportedOperationException();
   }

   public final String getNamespaceURI() {
      throw new UnsupportedOperationException();
   }

   public final int getNamespaceURIID() {
      throw new UnsupportedOperationException();
   }

   public final Node getNode() {
      throw new UnsupportedOperationException();
   }

   public final String getNodeName() {
      throw new UnsupportedOperationException();
   }

   public final String getNodeNameX() {
      throw new UnsupportedOperationException();
   }

   public final int getNodeType() {
      throw new UnsupportedOperationException();
   }

   public final String getNodeValue() {
      throw new UnsupportedOperationException();
   }

   public final String getPrefix() {
      throw new UnsupportedOperationException();
   }

   public final String getSchemaTypeLocalName() {
      throw new UnsupportedOperationException();
   }

   public final QName getSchemaTypeName() {
      throw new UnsupportedOperationException();
   }

   public final String getSchemaTypeNamespace() {
      throw new UnsupportedOperationException();
   }

   public final SourceLocator getSourceLocator() {
      throw new UnsupportedOperationException();
   }

   public final XMLString getStringValue() {
      throw new UnsupportedOperationException();
   }

   public final String getStringValueX() {
      throw new UnsupportedOperationException();
   }

   public final XDMSequence getTypedValue() {
      throw new UnsupportedOperationException();
   }

   public final String getUnparsedEntityPublicID(String name) {
      throw new UnsupportedOperationException();
   }

   public final String getUnparsedEntityURI(String name) {
      throw new UnsupportedOperationException();
   }

   /**
    * Reports empty so that code which checks isEmpty before stepping, as XDMDupFilterCursor.init
    * does, never reaches nextNode on a placeholder.
    */
   public final boolean isEmpty() {
      return true;
   }

   public final boolean isInSameDocument(XDMNode node) {
      throw new UnsupportedOperationException();
   }

   public final boolean isNodeSchemaType(String namespace, String localName) {
      throw new UnsupportedOperationException();
   }

   public int getBuiltInSimpleType() {
      throw new UnsupportedOperationException();
   }

   public final boolean isSameNode(XDMNode node) {
      throw new UnsupportedOperationException();
   }

   public final int relativeDocOrder(XDMNode node) {
      throw new UnsupportedOperationException();
   }

   public final void setDocumentBaseURI(String baseURI) {
      throw new UnsupportedOperationException();
   }

   public final XDMCursor singleNode() {
      // Returns a fresh axis placeholder with code 13, not this object. The result answers getAxis
      // with 13 whatever the receiver's axis is.
      return new DummyAxisCursor(13);
   }

   public final XItem getCurrentItem() {
      throw new UnsupportedOperationException();
   }

   public boolean isNilled() {
      throw new UnsupportedOperationException();
   }

   public final boolean getCurrentItemAsBoolean() throws TypeError {
      throw new UnsupportedOperationException();
   }

   public final BigDecimal getCurrentItemAsDecimal() throws TypeError {
      throw new UnsupportedOperationException();
   }

   public final double getCurrentItemAsDouble() throws TypeError {
      throw new UnsupportedOperationException();
   }

   public final float getCurrentItemAsFloat() throws TypeError {
      throw new UnsupportedOperationException();
   }

   public final BigInteger getCurrentItemAsInteger() throws TypeError {
      throw new UnsupportedOperationException();
   }

   public final XDMNode getCurrentItemAsNode() throws TypeError {
      throw new UnsupportedOperationException();
   }

   public final String getCurrentItemAsString() throws TypeError {
      throw new UnsupportedOperationException();
   }

   public byte[] getCurrentItemAsBase64Binary() {
      throw new UnsupportedOperationException();
   }

   public int[] getCurrentItemAsDate() {
      throw new UnsupportedOperationException();
   }

   public int[] getCurrentItemAsDateTime() {
      throw new UnsupportedOperationException();
   }

   public int[] getCurrentItemAsDay() {
      throw new UnsupportedOperationException();
   }

   public int[] getCurrentItemAsDuration() {
      throw new UnsupportedOperationException();
   }

   public int[] getCurrentItemAsDayTimeDuration() {
      throw new UnsupportedOperationException();
   }

   public byte[] getCurrentItemAsHexBinary() {
      throw new UnsupportedOperationException();
   }

   public int[] getCurrentItemAsMonth() {
      throw new UnsupportedOperationException();
   }

   public int[] getCurrentItemAsMonthDay() {
      throw new TypeError();
   }

   public QName getCurrentItemAsQName() {
      throw new UnsupportedOperationException();
   }

   public QName getCurrentItemAsNotation() {
      throw new UnsupportedOperationException();
   }

   public int[] getCurrentItemAsTime() {
      throw new UnsupportedOperationException();
   }

   public int getCurrentItemAsInt() {
      throw new UnsupportedOperationException();
   }

   public URI getCurrentItemAsURI() {
      throw new UnsupportedOperationException();
   }

   public int[] getCurrentItemAsYear() {
      throw new UnsupportedOperationException();
   }

   public int[] getCurrentItemAsYearMonth() {
      throw new TypeError();
   }

   public int[] getCurrentItemAsYearMonthDuration() {
      throw new UnsupportedOperationException();
   }

   public final XItem getCurrentItemAsTypedValue(ItemType type) throws TypeError {
      throw new UnsupportedOperationException();
   }

   public final ItemType getCurrentItemType() {
      throw new UnsupportedOperationException();
   }

   public final XItem getSingleton(boolean atomize) throws TypeError {
      throw new UnsupportedOperationException();
   }

   public final boolean isSingleton() {
      throw new UnsupportedOperationException();
   }

   public final boolean next() {
      throw new UnsupportedOperationException();
   }

   public final XSequence setAtomized() {
      throw new UnsupportedOperationException();
   }

   public final int typeMatches(ItemType type, int occurrence) {
      throw new UnsupportedOperationException();
   }

   public final XDMCursor getAxisCursor(int axis) {
      // Navigating from a placeholder gives another placeholder: the axis is stored and only
      // applied when newContext later receives a real context.
      return new DummyAxisCursor(axis);
   }

   public final XDMCursor getTypedAxisCursor(int axis, int type) {
      // The axis and type are stored the same way; newContext later decides between a typed and an
      // untyped axis cursor.
      return new DummyTypedAxisCursor(axis, type);
   }

   public XDMManager getXDMManager() {
      // No manager is attached, so callers get null rather than an exception.
      return null;
   }

   public Object getSchemaTypeObject() {
      return null;
   }

   public boolean matchesExpandedType(int expandedType, short nodeType, String namespace, String localName) {
      // Delegates to expandedTypeIs, which throws, so this method throws as well. The nodeType,
      // namespace and localName arguments are never consulted.
      return this.expandedTypeIs(expandedType);
   }

   public boolean matchesExpandedTypeOf(XDMNode node) {
      // node.getExpandedTypeID() is evaluated first, so a placeholder argument throws from that
      // call before expandedTypeIs is reached.
      return this.expandedTypeIs(node.getExpandedTypeID());
   }
}
