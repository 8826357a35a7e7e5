/*
 * Wraps a cursor and skips nodes equal to the one returned last, without buffering or sorting, so
 * only duplicates that arrive one after another are removed. It steps the wrapped cursor directly
 * and keeps the last distinct node in _lastNext. It counts distinct nodes in _position, starting
 * at 1 for the node the wrapped cursor stands on at construction.
 */
package com.ibm.xtq.xml.xdm.ref;

import com.ibm.xtq.xml.xdm.XDMCursor;

public final class XDMDupFilterNoSortCursor extends XDMCursorProxyCursor {
   protected int _position = 1;
   protected int _length = -1;
   /**
    * Held as a separate cursor so it still names the previous node after the wrapped cursor moves
    * on.
    */
   protected XDMCursor _lastNext;

   public XDMDupFilterNoSortCursor(XDMCursor source) {
      super(source);
      this._lastNext = this.m_currentCursor.singleNode();
   }

   public final boolean nextNode() {
      while(this.m_currentCursor.nextNode()) {
         if (!this._lastNext.isSameNode(this.m_currentCursor)) {
            // _lastNext is moved to the new node by rebinding it to the wrapped cursor rather than
            // by a new lookup.
            this._lastNext = this._lastNext.newContext(this.m_currentCursor);
            ++this._position;
            return true;
         }
      }

      // Reaching the end records the final count, so a later getLength needs no scan.
      this._length = this._position;
      return false;
   }

   public final Object clone() {
      XDMDupFilterNoSortCursor copy = (XDMDupFilterNoSortCursor)super.clone();
      // The copy gets its own _lastNext from singleNode instead of sharing this one, which
      // nextNode and resetIteration rebind.
      copy._lastNext = this._lastNext.singleNode();
      return copy;
   }

   public final int getLength() {
      if (this._length < 0) {
         if (this.m_currentCursor == null) {
            this._length = 0;
         } else {
            XDMCursor copy = this.m_currentCursor.cloneXDMCursor();
            // Counts ahead from the current position on a clone. For example, with current node B
            // at position 2 and C, C, D still to come, the count goes to 3, stays at 3, then
            // reaches 4.
            this._length = this._position;
            XDMCursor last = copy.singleNode();
            while(copy.nextNode()) {
               if (!last.isSameNode(copy)) {
                  last = last.newContext(copy);
                  ++this._length;
               }
            }
         }
      }

      return this._length;
   }

   public final int getCurrentPos() {
      return this._position;
   }

   public final boolean setCurrentPos(int pos) {
      // Moving backwards restarts from the first node and steps forward. It returns false if the
      // wrapped cursor runs out before pos.
      if (pos < this._position) {
         this.resetIteration();
      }

      while(pos > this._position) {
         if (!this.nextNode()) {
            return false;
         }
      }

      return true;
   }

   public final XDMCursor cloneWithReset() throws CloneNotSupportedException {
      if (this.m_currentCursor == null) {
         return EMPTY;
      } else {
         XDMDupFilterNoSortCursor copy = (XDMDupFilterNoSortCursor)this.clone();
         XDMCursor inner = copy.m_currentCursor;
         if (inner != null) {
            inner.resetIteration();
         }

         // The copy's comparison node and position are reset to the restarted inner cursor's first
         // node and 1.
         copy._lastNext = inner.singleNode();
         copy._position = 1;
         return copy;
      }
   }

   public final void resetIteration() {
      if (this.m_currentCursor != null) {
         this.m_currentCursor.resetIteration();
         this._lastNext = this._lastNext.newContext(this.m_currentCursor);
         this._position = 1;
      }

   }

   public final XDMCursor newContext(XDMCursor context, Object param, boolean cloneFlag) {
      if (cloneFlag) {
         return new XDMDupFilterNoSortCursor(this.m_currentCursor.newContext(context, param, true));
      } else {
         // Rebinding in place resets the position to 1 and clears the cached length, so getLength
         // counts again.
         this.m_currentCursor = this.m_currentCursor.newContext(context, param, false);
         this._lastNext = this._lastNext.newContext(this.m_currentCursor);
         this._position = 1;
         this._length = -1;
         return this;
      }
   }

   public boolean isUniqueNodes() {
      return true;
   }
}
