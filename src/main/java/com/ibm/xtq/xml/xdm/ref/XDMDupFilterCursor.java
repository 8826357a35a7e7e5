/*
 * Wraps a source cursor and presents each of its nodes once, in document order. On construction,
 * and again on each in-place rebinding, init copies every source node into the _nodes buffer. It
 * sorts the buffer when the source does not claim document order, and nextNode then skips any
 * entry equal to the previous one. Because the buffer is filled eagerly, position, length and
 * setCurrentPos work on it without stepping the source again. m_currentCursor holds the current
 * buffered node, which singleNode and the axis methods use.
 */
package com.ibm.xtq.xml.xdm.ref;

import org.apache.xml.utils.ObjectVector;
import com.ibm.xtq.xml.xdm.Axis;
import com.ibm.xtq.xml.xdm.XDMCursor;
import com.ibm.xtq.xml.xdm.XDMException;
import com.ibm.xtq.xml.xdm.res.XMLMessages;

public class XDMDupFilterCursor extends XDMCursorProxyCursor {
   /**
    * Buffer of single-node entries, duplicates included. _lastNext is the last distinct node
    * handed out, and m_count is the 1-based position among distinct nodes.
    */
   private ObjectVector _nodes = new ObjectVector();
   private int _nodesSize = 0;
   private XDMCursor _lastNext = null;
   protected int m_position;
   private int m_count;
   /**
    * -1 means the length is not yet counted.
    */
   int m_length = -1;
   private XDMCursor m_source;

   public XDMDupFilterCursor(XDMCursor source) {
      super(source);
      this.m_source = source;
      this.init();
   }

   public void setRestartable(boolean restartable) {
   }

   public void init() {
      // Clearing first lets init run again after newContext rebinds the source, without keeping
      // nodes from the old context.
      this._nodes.removeAllElements();
      this.m_count = 0;
      // Walks a clone so the source's own position is left alone. The do-while stores the clone's
      // current node before the first nextNode, so a non-empty source must already stand on its
      // first node.
      if (!this.m_source.isEmpty()) {
         this.m_currentCursor = this.m_source.cloneXDMCursor();

         do {
            this._nodes.addElement(this.m_currentCursor.singleNode());
         } while(this.m_currentCursor.nextNode());
      }

      this._nodesSize = this._nodes.size();
      if (this._nodesSize > 0) {
         // nextNode only drops duplicates that sit next to each other, so the buffer must be in
         // document order; sources that don't claim that order are sorted here.
         if (!this.m_currentCursor.isDocOrdered()) {
            this.quicksort(0, this._nodesSize - 1);
         }

         this.m_position = 0;
         this.m_count = 1;
         this.m_currentCursor = (XDMCursor)this._nodes.elementAt(this.m_position);
         this._lastNext = this.m_currentCursor;
      }

   }

   public boolean nextNode() {
      // m_position indexes _nodes with duplicates included, so it can run ahead of m_count, the
      // 1-based position among distinct nodes. For nodes A, A, B it is 2 when B is current.
      while(this.m_position < this._nodesSize - 1) {
         XDMCursor node = (XDMCursor)this._nodes.elementAt(++this.m_position);
         if (this._lastNext == null || !node.isSameNode(this._lastNext)) {
            this._lastNext = node;
            this.m_currentCursor = node;
            ++this.m_count;
            return true;
         }
      }

      return false;
   }

   public boolean isEmpty() {
      return !(this._nodes != null && this._nodesSize != 0);
   }

   /**
    * Does not check _nodesSize, so it expects at least one buffered node.
    */
   public void resetIteration() {
      this.m_position = 0;
      this.m_count = 1;
      this.m_currentCursor = (XDMCursor)this._nodes.elementAt(this.m_position);
      this._lastNext = this.m_currentCursor;
   }

   public int getLength() {
      // Counted once by walking a reset clone through nextNode, which skips duplicates. For
      // example, a buffer of A, A, B gives 2. The value is cached until newContext sets m_length
      // back to -1.
      if (this.m_length < 0) {
         this.m_length = 0;
         if (!this.isEmpty()) {
            XDMCursor copy = this.cloneWithReset();

            do {
               ++this.m_length;
            } while(copy.nextNode());
         }
      }

      return this.m_length;
   }

   public int getCurrentPos() {
      return this.m_count;
   }

   public boolean setCurrentPos(int pos) {
      // A pos at or before the current one returns true without moving the cursor; only forward
      // moves step through nextNode.
      if (pos <= this.m_count) {
         return true;
      } else if (pos <= this.getLength()) {
         while(this.m_count < pos) {
            this.nextNode();
         }

         return true;
      } else {
         return false;
      }
   }

   public Object clone() {
      XDMDupFilterCursor copy = (XDMDupFilterCursor)super.clone();
      // The copy gets its own source clone and its own vector, so iterating or rebinding one
      // cursor does not move the other.
      copy.m_source = this.m_source.cloneXDMCursor();

      try {
         copy._nodes = (ObjectVector)this._nodes.clone();
         return copy;
      } catch (CloneNotSupportedException e) {
         throw new XDMException(XMLMessages.createXMLMessage("ERR_SYSTEM", "ObjectVector.clone() failed. This should never arise."));
      }
   }

   public XDMCursor cloneWithReset() {
      XDMCursor copy = (XDMCursor)this.clone();
      copy.resetIteration();
      return copy;
   }

   public XDMCursor cloneXDMCursor() {
      return (XDMCursor)this.clone();
   }

   public XDMCursor newContext(XDMCursor context, Object param, boolean cloneFlag) {
      // Without cloneFlag this cursor is rebound in place: the rebound source replaces m_source,
      // the length cache is cleared and init refills the buffer. With cloneFlag a new filter is
      // built over a rebound source and this cursor is left untouched.
      if (!cloneFlag) {
         this.m_currentCursor = this.m_source.newContext(context, param, false);
         this.m_source = this.m_currentCursor;
         this.m_length = -1;
         this.m_position = 0;
         this.init();
         return this;
      } else {
         return new XDMDupFilterCursor(this.m_source.newContext(context, param, true));
      }
   }

   public XDMCursor getTypedAxisCursor(int axis, int type) {
      if (this.m_source == null) {
         throw new XDMException(XMLMessages.createXMLMessage("ERR_SYSTEM", "The iterator for axis " + Axis.getName(axis) + " is not implemented."));
      } else {
         // The axis is taken from the current buffered node, not from the source as a whole;
         // m_source is only checked for null.
         return this.m_currentCursor.getTypedAxisCursor(axis, type);
      }
   }

   public XDMCursor getAxisCursor(int axis) {
      if (this.m_source == null) {
         throw new XDMException(XMLMessages.createXMLMessage("ERR_SYSTEM", "The iterator for axis " + Axis.getName(axis) + " is not implemented."));
      } else {
         return this.m_currentCursor.getAxisCursor(axis);
      }
   }

   public XDMCursor singleNode() {
      return this.m_currentCursor;
   }

   private void quicksort(int low, int high) {
      // Recurses into the left part [low, split] and loops on the right part, so only left splits
      // add to the recursion depth.
      while(low < high) {
         int split = this.partition(low, high);
         this.quicksort(low, split);
         low = split + 1;
      }

   }

   // Hoare partition of _nodes[low..high] by document order around the middle element
   private int partition(int low, int high) {
      // This parses as (low + high) >>> 1, and the unsigned shift keeps the midpoint right even if
      // the sum overflows int. For example, low 2 and high 7 pick index 4.
      XDMCursor pivot = (XDMCursor)this._nodes.elementAt(low + high >>> 1);
      int left = low - 1;
      int right = high + 1;

      while(true) {
         do {
            // A negative relativeDocOrder from the pivot keeps right moving and a positive one
            // keeps left moving. The pivot itself stops both scans, so neither scan leaves the
            // range on its first pass.
            --right;
         } while(pivot.relativeDocOrder((XDMCursor)this._nodes.elementAt(right)) < 0);

         do {
            ++left;
         } while(pivot.relativeDocOrder((XDMCursor)this._nodes.elementAt(left)) > 0);

         if (left < right) {
            XDMCursor swap = (XDMCursor)this._nodes.elementAt(left);
            this._nodes.setElementAt(this._nodes.elementAt(right), left);
            this._nodes.setElementAt(swap, right);
         } else {
            // Returning right splits the range into [low, right] and [right + 1, high], and each
            // part holds at least one element.
            return right;
         }
      }
   }
}
