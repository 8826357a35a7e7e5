/*
 * Gives a DTM one XDM cursor per navigation axis, plus variants that filter by node type or
 * expanded type, all walking the node table by integer identity. Each cursor is also a node:
 * InternalXDMNodeBase answers node queries for the identity in _nodeID, InternalXDMCursorBase adds
 * item access and typed conversion of the current node, and AxisCursorBase adds a context
 * identity, a 0-based position, a lazily found length and an optional identity cache. newContext
 * or setContext stores the context and calls init, which places the cursor on its first result;
 * nextNode then advances, and getLength, setCurrentPos and resetIteration are built from those
 * two. The reverse axes run nearest-first until setDocOrdered switches them to document order.
 */
package com.ibm.xtq.xml.dtm.ref;

import com.ibm.xtq.common.utils.Assert;
import org.apache.xml.utils.IntVector;
import org.apache.xml.utils.URI;
import com.ibm.xtq.common.utils.Util;
import org.apache.xml.utils.XMLString;
import com.ibm.xtq.xml.datamodel.CastLibrary;
import com.ibm.xtq.xml.datamodel.LibraryUtilities;
import com.ibm.xtq.xml.datamodel.XItem;
import com.ibm.xtq.xml.datamodel.XNode;
import com.ibm.xtq.xml.datamodel.XSequence;
import com.ibm.xtq.xml.datamodel.XSequenceBase;
import com.ibm.xtq.xml.datamodel.XString;
import com.ibm.xtq.xml.datamodel.XUntypedAtomic;
import com.ibm.xtq.xml.dtm.DTMManager;
import com.ibm.xtq.xml.dtm.DTMWSFilter;
import org.apache.xml.utils.SuballocatedIntVector;
import com.ibm.xtq.xml.types.ItemType;
import com.ibm.xtq.xml.types.Type;
import com.ibm.xtq.xml.types.TypeError;
import com.ibm.xtq.xml.xdm.Axis;
import com.ibm.xtq.xml.xdm.XDMCursor;
import com.ibm.xtq.xml.xdm.XDMCursor_SAXBuildable;
import com.ibm.xtq.xml.xdm.XDMCursor_isReverseEnumerated;
import com.ibm.xtq.xml.xdm.XDMException;
import com.ibm.xtq.xml.xdm.XDMManager;
import com.ibm.xtq.xml.xdm.XDMNode;
import com.ibm.xtq.xml.xdm.XDMSequence;
import com.ibm.xtq.xml.xdm.XType;
import com.ibm.xtq.xml.xdm.dtm.XDMCursorDTM;
import com.ibm.xtq.xml.xdm.dtm.XDMManagerDTM;
import com.ibm.xtq.xml.xdm.res.XMLMessages;

import java.math.BigDecimal;
import java.math.BigInteger;

import javax.xml.namespace.QName;
import javax.xml.transform.Source;
import javax.xml.transform.SourceLocator;

import org.w3c.dom.Node;
import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.SAXException;
import org.xml.sax.ext.DeclHandler;
import org.xml.sax.ext.LexicalHandler;

/**
 * Base for DTMs that expose their nodes through XDM cursors.
 */
public abstract class DTMDefaultBaseXDMCursors extends DTMDefaultBase
{
	/**
	 * Document number returned by getDocNumber on every node and cursor of this DTM; -1 until
	 * establishXDMRoot first stores one.
	 */
	protected int _docNumber = -1;
	
	/**
	 * Stores docNumber only while none is set, so a second call with another number keeps the
	 * first; returns a singleton cursor on the identity that _document() gives.
	 */
	public XDMCursor establishXDMRoot (int docNumber)
	{
		if (_docNumber < 0)
			_docNumber = docNumber;
		return new SingletonCursor (_document());
	}		
	
	public DTMDefaultBaseXDMCursors(DTMManager mgr, Source source,
			int dtmIdentity, DTMWSFilter whiteSpaceFilter, boolean doIndexing)
	{
		super(mgr, source, dtmIdentity, whiteSpaceFilter, doIndexing);
	}

	/**
	 * Passes the block size, previous-sibling and name-table options unchanged to DTMDefaultBase.
	 */
	public DTMDefaultBaseXDMCursors(DTMManager mgr, Source source,
			int dtmIdentity, DTMWSFilter whiteSpaceFilter, boolean doIndexing,
			int blocksize, boolean usePrevsib, boolean newNameTable)
	{
		super(mgr, source, dtmIdentity, whiteSpaceFilter, doIndexing, blocksize, usePrevsib,
				newNameTable);
	}
	
	/**
	 * Ancestor axis filtered by type. Unlike its base, it can record nodes found by the upward
	 * walk into m_cache when setShouldCacheNodes was called before the first step, and it replays
	 * them on later passes.
	 */
	class TypedAncestorCursor extends AncestorCursor
    {
		/**
		 * True when matching compares _exptype2 against _type; false when it compares _type2,
		 * which the constructor chooses for types 1, 2 and 13.
		 */
		boolean _ex;
		TypedAncestorCursor (int type)
		{
			_type = type;
			// element, attribute and namespace nodes match on node type, others on expanded type
			_ex = (type != 1 &&
			       type != 2   &&
			       type != 13);
		}
		public XDMCursor getEquivalentCursor (XDMNode node)
		{
			// Builds the same typed axis on a node of another DTM, with the type translated by
			// getEquivalentType, and carries the document-order setting over to the copy.
			XDMCursor c = node.getTypedAxisCursor (0,getEquivalentType(node,_type));
			if (_reordered) c.setDocOrdered();
			return c;
		}
		
		public void setShouldCacheNodes ()
		{
			// Caching may start only before the first step and while the length is unknown,
			// because entry 0 must be the first result; the current node becomes that entry.
			if (_pos == 0 && _length < 0)
			{
				if (m_cache == null)
					m_cache = new IntVector ();
				else
					m_cache.removeAllElements();
				m_cache.addElement (_nodeID);
			}
		}
		
		public boolean setDocOrdered() 
		{
			// Rebuilds the cache only while _length is unknown; once built, a later call just
			// rewinds the position and keeps the collected nodes.
			if (_length < 0)
			{
				if (m_cache == null)
					m_cache = new IntVector ();
				else
					m_cache.removeAllElements();
							
				// Collects matching proper ancestors nearest first, so the cache is in reverse
				// document order; e.g. context 9 with matching ancestors 5 and 0 gives cache
				// [5,0], length 2, and the cursor starts on 0, the last entry.
				int current = _contextID == -1 ? -1 : _parent2(_contextID);
				while (current != -1)
				{
					if (_type == (_ex?_exptype2(current):_type2(current)))
						m_cache.addElement (current);
					current = _parent2(current);
				}
					
				_length = m_cache.size();
				// The first node in document order is the outermost match, held in the last cache
				// entry; no match leaves the cursor empty.
				_nodeID = _length == 0 ? -1:
					m_cache.elementAt (_length-1);
			}
			
			_pos = 0;						
			// Sets and returns the reordered flag together, so callers learn that document order
			// is now in effect.
			return _reordered = true;
		}
		void init()
		{
			_pos = 0;
			
			if (_reordered)
			{
				// Clearing _length forces setDocOrdered to rebuild the cache for the new context
				// instead of replaying nodes of the old one.
				_length = -1;
				setDocOrdered();
			}
			else
			{
				// Reverse order needs no cache: the cursor starts on the nearest proper ancestor
				// that passes the type test, or -1 if there is none.
				_nodeID = _contextID == -1 ? -1 : _parent2(_contextID);
				while (_nodeID != -1 && _type != (_ex?_exptype2(_nodeID):_type2(_nodeID)))
					_nodeID = _parent2(_nodeID);
			}
		}
		public boolean nextNode() 
		{
			// An empty cursor reports length 0 and keeps position 0 however often nextNode is
			// called.
			if (_nodeID == -1)
			{
				_length = 0;
				_pos = 0;
				return false;
			}
			int p=_pos+1,c;
			
			// Replay from the cache: in document order entry s-1-p is read because the cache was
			// filled nearest-first; otherwise entry p is read in filling order.
			if (m_cache != null)
			{
				int s = m_cache.size();
				if (p < s)
				{
					_nodeID = _reordered? 
						m_cache.elementAt(s-1-p): 
						m_cache.elementAt(p);
					_pos = p;
					return true;
				}
				// A known length means the cache already holds every result, so running past its
				// end ends the walk instead of climbing again.
				if (_length >= 0)
					return false;
			}

			// Climbs past non-matching ancestors; reaching the top without a match ends the axis.
			c = _parent2(_nodeID);
			while (c != -1 && _type != (_ex?_exptype2(c):_type2(c)))
				c = _parent2(c);
			if (c == -1)
				return false;
			_nodeID = c;
			// Appends each newly found node so a later pass can replay it at the same position.
			if (m_cache != null)
				m_cache.addElement(_nodeID);
			++_pos;
			return true;
		}
    }
	
	/**
	 * Ancestor axis without a type test; it differs from its base only by leaving out the context
	 * node itself.
	 */
	class AncestorCursor extends AncestorOrSelfCursor
	{
		public AncestorCursor () 
		{
		}
		
		XDMCursor getEquivalentCursor (XDMNode node)
		{ 
			// Same axis on a node of another DTM, put into document order when this cursor is.
			XDMCursor c = node.getAxisCursor (0);
			if (_reordered) c.setDocOrdered();
			return c;
		}
		
		public int getAxis() {return 0;}

		public boolean setDocOrdered() 
		{
			if (_length < 0)
			{
				if (m_cache == null)
					m_cache = new IntVector ();
				else
					m_cache.removeAllElements();
							
				// Fills the cache from the parent up to the top, nearest first; e.g. node 7 with
				// parent 3 and grandparent 0 gives cache [3,0], length 2, and the first node in
				// document order is 0.
				int current = _contextID;
				if (current != -1)
					for (current = _parent2(current); // skip starting node 
						current != -1;
						current = _parent2(current))
					{
						m_cache.addElement (current);
					}
					
				_length = m_cache.size();
				_nodeID = _length == 0 ? -1:
					m_cache.elementAt (_length-1);
			}
			
			_pos = 0;						
			return _reordered = true;
		}
		void init()
		{
			_pos = 0;
			
			// setDocOrdered rebuilds only when _length is -1, which newContext and setContext
			// ensure before they call init.
			if (_reordered)
				setDocOrdered();
			else
				_nodeID = _contextID == -1 ? -1 : _parent2(_contextID);
		}
	}
	
	/**
	 * Ancestor-or-self axis with a type test; the context is included when it passes the test
	 * itself.
	 */
	class TypedAncestorOrSelfCursor extends AncestorOrSelfCursor
    {
		boolean _ex;
		TypedAncestorOrSelfCursor (int type)
		{
			_type = type;
			_ex = (type != 1 &&
			       type != 2   &&
			       type != 13);
		}
		public XDMCursor getEquivalentCursor (XDMNode node)
		{
			XDMCursor c = node.getTypedAxisCursor (1,getEquivalentType(node,_type));
			if (_reordered) c.setDocOrdered();
			return c;
		}
		
		public void setShouldCacheNodes ()
		{
			if (_pos == 0 && _length < 0)
			{
				if (m_cache == null)
					m_cache = new IntVector ();
				else
					m_cache.removeAllElements();
				m_cache.addElement (_nodeID);
			}
		}
		
		public boolean setDocOrdered() 
		{
			if (_length < 0)
			{
				if (m_cache == null)
					m_cache = new IntVector ();
				else
					m_cache.removeAllElements();
							
				// Starting at the context itself means a matching context becomes the first cache
				// entry, and therefore the last node in document order.
				int current = _contextID;
				while (current != -1)
				{
					if (_type == (_ex?_exptype2(current):_type2(current)))
						m_cache.addElement (current);
					current = _parent2(current);
				}
					
				_length = m_cache.size();
				_nodeID = _length == 0 ? -1:
					m_cache.elementAt (_length-1);
			}
			
			_pos = 0;						
			return _reordered = true;
		}
		void init()
		{
			_pos = 0;
			
			if (_reordered)
			{
				_length = -1;
				setDocOrdered();
			}
			else
			{
				// Discard self if it is not of specified type.
				_nodeID = _contextID;
				while (_nodeID != -1 && _type != (_ex?_exptype2(_nodeID):_type2(_nodeID)))
					_nodeID = _parent2(_nodeID);
			}
		}
		public boolean nextNode() 
		{
			if (_nodeID == -1)
			{
				_length = 0;
				_pos = 0;
				return false;
			}
			int p=_pos+1,c;
			
			if (m_cache != null)
			{
				int s = m_cache.size();
				if (p < s)
				{
					// Same replay rule as the typed ancestor cursor: the cache is read from its
					// end while document order is set.
					_nodeID = _reordered? 
						m_cache.elementAt(s-1-p): 
						m_cache.elementAt(p);
					_pos = p;
					return true;
				}
				if (_length >= 0)
					return false;
			}

			c = _parent2(_nodeID);
			while (c != -1 &&
			       _type != (_ex?_exptype2(c):_type2(c)))
				c = _parent2(c);
			if (c == -1)
				return false;
			_nodeID = c;
			if (m_cache != null)
				m_cache.addElement(_nodeID);
			++_pos;
			return true;
		}
    }

	/**
	 * Base of the ancestor axes. By default it climbs from the context toward the top and reports
	 * itself reverse enumerated; after setDocOrdered it holds the whole path in m_cache and reads
	 * it backwards, so the outermost node comes first.
	 */
	class AncestorOrSelfCursor extends AxisCursorBase
	{
		/**
		 * True once setDocOrdered has run; init, nextNode and setCurrentPos then read the cache
		 * from its end.
		 */
		boolean _reordered=false;
		public boolean isReverseEnumerated() {return true;}
		public AncestorOrSelfCursor () 
		{
		}
		
		XDMCursor getEquivalentCursor (XDMNode node)
		{ 
			XDMCursor c = node.getAxisCursor (1);
			if (_reordered) c.setDocOrdered();
			return c;
		}
		
		public int getAxis() {return 1;}
		
		/**
		 * The untyped ancestor axes never start caching on request; their cache is filled only by
		 * setDocOrdered.
		 */
		public void setShouldCacheNodes ()
		{
			// no-op
		}
		
		public boolean isDocOrdered() 
		{
			return _reordered;
		}
			
		public boolean setDocOrdered() 
		{
			if (_length < 0)
			{
				if (m_cache == null)
					m_cache = new IntVector ();
				else
					m_cache.removeAllElements();
							
				// Collects the context and all its ancestors nearest first; e.g. context 6 under 2
				// under 0 gives [6,2,0], length 3, and the cursor starts on 0.
				int current = _contextID;
				while (current != -1)
				{
					m_cache.addElement (current);
					current = _parent2(current);
				}
					
				_length = m_cache.size();
				_nodeID = _length == 0 ? -1:
					m_cache.elementAt (_length-1);
			}
			
			_pos = 0;						
			return _reordered = true;
		}

		/**
		 * Takes a 1-based position and fails for zero or less. Forward moves index the cache when
		 * it already reaches that far and otherwise step with nextNode; backward moves index the
		 * cache or restart and step again without one.
		 */
		public boolean setCurrentPos (int i)
		{
			if (i <= 0) return false;
			--i;
			if (i > _pos) 
			{
				if (m_cache != null && i<m_cache.size())
				{
					_pos = i;
					// The forward cache path indexes from the end, the order that setDocOrdered
					// builds; e.g. cache [6,2,0] and position 2 give index 1 and node 2.
					_nodeID = m_cache.elementAt(m_cache.size()-i-1);
				}
				else {
					// Running out of nodes returns false and leaves the cursor on the last node it
					// reached.
					do 
						if (nextNode() == false) return false;
					while (i>_pos);
				}
			}
			
			if (i < _pos) 
			{
				if (null == m_cache)
				{
					resetIteration();
					while (_pos < i) nextNode();
				}
				else
				{
					_pos = i;
					// Backward moves choose the reading direction by _reordered, matching
					// nextNode.
					_nodeID = _reordered ?
						m_cache.elementAt(m_cache.size()-i-1) :
						m_cache.elementAt(i);
				}	
			}
			return true;
		}
		void init()
		{
			_pos = 0;
			
			if (_reordered)
				setDocOrdered();
			else
				_nodeID = _contextID;
		}
		public boolean nextNode() 
		{
			if (_nodeID == -1)
			{
				_length = 0;
				_pos = 0;
				return false;
			}
			int p=_pos+1,c;
			
			if (m_cache != null)
			{
				int s = m_cache.size();
				if (p < s)
				{
					_nodeID = _reordered? 
						m_cache.elementAt(s-1-p): 
						m_cache.elementAt(p);
					_pos = p;
					return true;
				}
				if (_length >= 0)
					return false;
			}

			// Without a cache each step is a single parent hop, and the parent -1 of the topmost
			// node ends the axis.
			c = _parent2(_nodeID);
			if (c == -1)
				return false;
			_nodeID = c;
			++_pos;
			return true;
		}
    }
	
	/**
	 * Preceding-sibling axis with a type test. Reverse order walks _prevsib2 from the context;
	 * document order starts at the parent's first child and walks _nextsib2 until it reaches the
	 * context.
	 */
	class TypedPrecedingSiblingCursor extends PrecedingSiblingCursor
    {
		boolean _ex;
		TypedPrecedingSiblingCursor (int type)
		{
			_type = type;
			_ex = (type != 1 &&
			       type != 2   &&
			       type != 13);
		}
		
		public XDMCursor getEquivalentCursor (XDMNode node) 
		{ 
			XDMCursor c = node.getTypedAxisCursor (12,getEquivalentType(node,_type)); 
			if (_reordered) c.setDocOrdered();
			return c;
		}
		
		public void setShouldCacheNodes ()
		{
			if (_pos == 0 && _length < 0)
			{
				if (m_cache == null)
					m_cache = new IntVector ();
				else
					m_cache.removeAllElements();
				m_cache.addElement (_nodeID);
			}
		}
		
		public boolean setDocOrdered() 
		{
			// Repositions only before the first step: the base moves to the first child, then this
			// skips to the first matching sibling before the context, or -1 when the context is
			// reached first.
			if (_pos == 0)
			{
				super.setDocOrdered();
				if (_nodeID != -1)
				{
					while (_nodeID != _contextID && _type != (_ex?_exptype2(_nodeID):_type2(_nodeID)))
						_nodeID = _nextsib2(_nodeID);
					if (_nodeID == _contextID)
						_nodeID = -1;
				}
				// Keeps cache entry 0 equal to the new first node so replay starts at the right
				// place.
				if (m_cache != null)
					m_cache.setElementAt (_nodeID, 0);
			}
			
			return _reordered;						
		}
		void init()
		{
			// The base picks the first candidate for the current direction, then it is advanced to
			// the first node that passes the type test.
			super.init();
			if (_nodeID != -1)
			{
				if (_reordered)
				{
					while (_nodeID != _contextID && _type != (_ex?_exptype2(_nodeID):_type2(_nodeID)))
						_nodeID = _nextsib2(_nodeID);
					if (_nodeID == _contextID)
						_nodeID = -1;
				}
				else 
					while (_nodeID != -1 && _type != (_ex?_exptype2(_nodeID):_type2(_nodeID)))
						_nodeID = _prevsib2(_nodeID);
			}
			if (m_cache != null)
				m_cache.setElementAt (_nodeID, 0);
		}
		public boolean nextNode() 
		{
			if (_nodeID == -1)
			{
				_length = 0;
				_pos = 0;
				return false;
			}
			int p=_pos+1,c;
			
			if (m_cache != null)
			{
				if (p < m_cache.size())
				{
					// Replay here always reads in filling order, because nodes are cached in the
					// order they are produced.
					_nodeID = m_cache.elementAt(_pos = p);
					return true;
				}
				if (_length >= 0)
					return false;
			}

			c = _nodeID;
			// Document order stops on reaching the context, reverse order on running out of
			// siblings; either way the length becomes the count found so far.
			if (_reordered)
				do
				{
					c = _nextsib2(c);
					if (c == _contextID)
					{
						// p is the 1-based position of the current node, so stopping while on the
						// third match, at _pos 2, sets length 3.
						_length = _nodeID == -1 ? 0 : p;
						return false;
					}
				} while (_type != (_ex?_exptype2(c):_type2(c)));
			else
				do
				{
					c = _prevsib2(c);
					if (c == -1)
					{
						_length = _nodeID == -1 ? 0 : p;
						return false;
					}
				} while (_type != (_ex?_exptype2(c):_type2(c)));
			_nodeID = c;
	 		if (m_cache != null)
	 		{
	 			m_cache.addElement(_nodeID);
	 		}
			++_pos;						
			return true;
		}
    }
	
	/**
	 * Untyped preceding-sibling axis, nearest sibling first unless setDocOrdered is called.
	 */
	class PrecedingSiblingCursor extends AxisCursorBase
	{
		boolean _reordered=false;
		public boolean isReverseEnumerated() {return true;}
		PrecedingSiblingCursor () 
		{
		}
		
		XDMCursor getEquivalentCursor (XDMNode node) 
		{ 
			XDMCursor c = node.getAxisCursor (12); 
			if (_reordered) c.setDocOrdered();
			return c;
		}
		
		public int getAxis() {return 12;}
		
		public void setShouldCacheNodes ()
		{
			// no-op
		}
		
		/**
		 * Switches to document order at once by moving to the first child of the context's parent;
		 * a context without a parent leaves the cursor empty with length 0.
		 */
		public boolean setDocOrdered() 
		{
			_reordered = true;
			_nodeID = _contextID == -1 ? -1 : _parent2(_contextID);
			_nodeID = _nodeID == -1 ? -1 : _firstch2(_nodeID);
			if (_nodeID == -1)
				_length = 0;
			_pos = 0;
			return true;
		}
		public boolean isDocOrdered() 
		{
			return _reordered;
		}
		void init()
		{
			if (_reordered)
			{
				// attribute and namespace nodes have no siblings
				int type;
				if (_contextID != -1 &&
					 (type = _type2(_contextID)) != 2 &&
					 type != 13)
				{
					int parent = _parent2(_contextID);
					_nodeID = parent == -1 ? -1 : _firstch2(parent);
				}
				else 
					_nodeID = -1;
				// When the first child is the context itself there are no preceding siblings.
				if (_nodeID == _contextID)
					_nodeID = -1;
			}
			else
				_nodeID = _contextID == -1 ? -1 : _prevsib2(_contextID);
			if (_nodeID == -1)
				_length = 0;
			_pos = 0;
		}
		public boolean nextNode() 
		{
			if (_nodeID == -1)
			{
				_length = 0;
				_pos = 0;
				return false;
			}
			int p=_pos+1,c = _nodeID;
			// One sibling step per call: document order stops before the context, reverse order
			// after the first child.
			if (_reordered)
			{
				c = _nextsib2(c);
					if (c == _contextID)
					{
						_length = _nodeID == -1 ? 0 : p;
						return false;
					}
			} 
			else
			{
				c = _prevsib2(c);
					if (c == -1)
					{
						_length = _nodeID == -1 ? 0 : p;
						return false;
					}
			}
			_nodeID = c;
			++_pos;						
			return true;
		}
    }
	
	/**
	 * Preceding axis with a type test, reusing the base cursor's ancestor tracking. Reverse mode
	 * scans identities downward from the context; document mode scans upward from the document
	 * root and stops at _stoppoint.
	 */
	class TypedPrecedingCursor extends PrecedingCursor 
	{
		/**
		 * First identity the document-order scan must not reach: the context, or the parent
		 * element when the context has type 2 or 13.
		 */
		int _stoppoint;
		boolean _ex;
		TypedPrecedingCursor (int type) 
		{
			_type = type;
			_ex = (type != 1 &&
			       type != 2   &&
			       type != 13);
		}

		public XDMCursor getEquivalentCursor (XDMNode node)
		{ 
			XDMCursor c = node.getTypedAxisCursor (11,getEquivalentType(node,_type)); 
			// _ancestors is allocated only by setDocOrdered, so a non-null list means this cursor
			// runs in document order.
			if (_ancestors != null) c.setDocOrdered();
			return c;
		}

		public void setShouldCacheNodes ()
        {
			if (_pos == 0 && _length < 0)
			{
				if (m_cache == null)
					m_cache = new IntVector ();
				else
					m_cache.removeAllElements();
				m_cache.addElement (_nodeID);
			}
		}

		public boolean setDocOrdered() 
		{
			// Acts only before the first step. The stop point must be set before the base call,
			// because the base ends by calling this class's nextNode, which reads it.
			if (_pos == 0)
			{
				if (_contextID != -1)
				{
					int type = _type2(_contextID);
					_stoppoint = (type == 2 || type == 13)?
						_parent2(_contextID):
						_contextID;
				}
				super.setDocOrdered();
			}
			return _ancestors != null;
		}
		public boolean nextNode()
		{
			if (_nodeID == -1)
			{
				_length = 0;
				_pos = 0;
				return false;
			}
			int p=_pos+1,c= _nodeID,type;

			if (m_cache != null)
			{
				if (p < m_cache.size())
				{
					_nodeID = m_cache.elementAt(_pos = p);
					return true;
				}
				if (_length >= 0)
					return false;
			}
			
			// Reverse scan with identities decreasing toward _root; _nextAncestor holds the next
			// ancestor the scan will meet and moves to its parent each time one is passed.
			if (_ancestors == null)
			do 
			{
				--c;
				if (c < _root)
				{
					_length = _nodeID == -1 ? 0 : p;
					return false;
				}
				if (c==_nextAncestor)
				{
					_nextAncestor = _parent2(c);
					type=2; // ancestors are skipped
				} else type = _ex?_exptype2(c):_type2(c);
			} while (_type != type);
			else do
			{
				// Document-order scan with identities increasing; ancestors are met root first, so
				// they are read from the end of _ancestors through _ancpos.
				++c;
				if (c>=_stoppoint)
				{
					_length = _nodeID == -1 ? 0 : p;
					return false;
				}
				if (c==_nextAncestor)
				{
					_nextAncestor = _ancpos>0? _ancestors.elementAt(--_ancpos):-1;
					type=2;
				}
				else type = _ex?_exptype2(c):_type2(c);
			} while (_type != type);
			_nodeID = c;

			if (m_cache != null)
				m_cache.addElement(_nodeID);
			++_pos;						
			return true; 
		}
	}

	/**
	 * Preceding axis computed by walking the node table identity by identity, treating identity
	 * order as document order. Ancestors and attribute or namespace identities are passed over, so
	 * what remains is each node that precedes the context.
	 */
	class PrecedingCursor extends AxisCursorBase
	{
		/**
		 * The context followed by its proper ancestors below the root, nearest first; non-null
		 * only in document-order mode.
		 */
		IntVector _ancestors=null;
		/**
		 * _root bounds both scans, _nextAncestor is the next ancestor a scan will meet, and
		 * _ancpos indexes _ancestors during the document-order scan.
		 */
		int _root,_nextAncestor,_ancpos;
		public boolean isReverseEnumerated() {return true;}
		PrecedingCursor () 
		{
		}

		XDMCursor getEquivalentCursor (XDMNode node) 
		{ 
			XDMCursor c = node.getAxisCursor (11); 
			if (_ancestors != null) c.setDocOrdered();
			return c;
		}
		
		public int getAxis() {return 11;}
		
		public void setShouldCacheNodes ()
		{
			// no-op
		}
		
		/**
		 * The base getLength steps to the end and restores only position and node, so the
		 * ancestor-tracking state that those steps change is saved and restored here as well.
		 */
		public int getLength()
		{
			int pos = _ancpos, nextAnc = _nextAncestor;
			super.getLength();
			_ancpos = pos;
			_nextAncestor = nextAnc;
			return _length;
		}

		public boolean setDocOrdered() 
		{
			// collect the ancestors so they can be skipped in document order
			if (_ancestors == null)
				_ancestors = new IntVector ();
			else
				_ancestors.removeAllElements();
			
			// e.g. context 8 with parents 4 and 1 under root 0 gives _ancestors [8,4,1], _ancpos 2
			// and _nextAncestor 1, the first ancestor a root-first scan meets.
			int c = _contextID;
			_ancestors.addElement (c);
			_root = _documentRoot (c);
			if (c != _root)
				while (c!=-1 && (c=_parent2(c))!=_root)
					_ancestors.addElement (_nextAncestor=c);
			
			_ancpos = _ancestors.size()-1;

			_nextAncestor = _ancestors.elementAt (_ancpos);
			_nodeID = _root;
			// Starts on the root and steps once, since the root is an ancestor; a context that is
			// the root, or a scan that finds nothing, leaves the cursor empty with length 0.
			if (_nodeID == -1 || _nodeID == _contextID || nextNode() == false)
			{
				_nodeID = -1;
				_length = 0;
			}
			_pos = 0;
			return true;
		}
		public boolean isDocOrdered() 
		{
			return _ancestors != null;
		}
		void init()
		{
			if (_ancestors != null)
				setDocOrdered();
			else 
			{
				// Reverse mode starts on the context and steps once, with _nextAncestor set to the
				// parent so the scan recognises it when it gets there.
				_nodeID = _contextID;
				if (_nodeID == -1)
				{
					_root = -1;
					_length = 0;
					_pos = 0;
					return;
				}
				_nextAncestor = _parent2(_nodeID);
				_root = _documentRoot (_nodeID);
				if (nextNode() == false)
				{
					_nodeID = -1;
					_length = 0;
				}
				_pos = 0;
			}
		}
		public boolean nextNode() 
		{
			if (_nodeID == -1)
			{
				_length = 0;
				_pos = 0;
				return false;
			}
			int p=_pos+1,c= _nodeID, type;

			if (_ancestors == null)
			do 
			{
				--c;
				if (c < _root)
				{
					_length = _nodeID == -1 ? 0 : p;
					return false;
				}
				// Passing an ancestor counts as type 2 so the loop condition steps over it
				// together with attribute and namespace identities.
				if (c==_nextAncestor) 
				{
					_nextAncestor = _parent2(c);
					type=2; // ancestors are skipped
				} else type = _type2(c);
			} while (2 == type || 13 == type);
			else do
			{
				++c;
				// Document order ends on reaching the context's own identity.
				if (c==_contextID)
				{
					_length = _nodeID == -1 ? 0 : p;
					return false;
				}
				if (c==_nextAncestor) 
				{
					// Advances to the next ancestor toward the context; -1 once all have been met,
					// so no later identity matches.
					_nextAncestor = _ancpos>0? _ancestors.elementAt(--_ancpos):-1;
					type=2; 
				}
				else  
				{
					type = _type2(c);
				 }
			} while (2 == type || 13 == type);
			_nodeID = c;
			++_pos;						
			return true; 
		}
	}
	
    /**
     * Typed descendant axis: the same scan as the descendant-or-self variant, except that init
     * always steps past the context.
     */
    class TypedDescendantCursor extends TypedDescendantOrSelfCursor
    {
        TypedDescendantCursor (int type) {super(type);}
		public int getAxis() {return 4;}
		XDMCursor getEquivalentCursor (XDMNode node) 
		{ 
			return node.getTypedAxisCursor (4,getEquivalentType(node,_type));
		}
		
		void init()
		{
			if (_contextID == -1) _nodeID = -1;
			else
			{
				_nodeID = _contextID;
				if (nextNode() == false)
					_nodeID = -1;
			}
			_pos = 0;
		}
		/**
		 * Copies state field by field; the cache object itself is shared, so both cursors replay
		 * and append to the same list.
		 */
		public XDMCursor cloneXDMCursor () 
		{
			TypedDescendantCursor dc = new TypedDescendantCursor (_type);
			dc._contextID = _contextID;
			dc._ex = _ex;
			dc._length = _length;
			dc._nodeID = _nodeID;
			dc._pos = _pos;
			dc.m_atomizedSequence = m_atomizedSequence;
			dc.m_cache = m_cache;
			dc.m_nodeItem = m_nodeItem;
			
			return dc;
		}
    }
	
	/**
	 * Descendant-or-self axis with a type test, scanning identities in document order from the
	 * context.
	 */
	class TypedDescendantOrSelfCursor extends DescendantOrSelfCursor
    {
		boolean _ex;
		TypedDescendantOrSelfCursor (int type)
		{
			_type = type;
			_ex = (type != 1 &&
			       type != 2   &&
			       type != 13);
		}
		XDMCursor getEquivalentCursor (XDMNode node) 
		{ 
			return node.getTypedAxisCursor (5,getEquivalentType(node,_type));
		}
		
        public void setShouldCacheNodes ()
        {
			if (_pos == 0 && _length < 0)
			{
				if (m_cache == null)
					m_cache = new IntVector ();
				else
					m_cache.removeAllElements();
				m_cache.addElement (_nodeID);
			}
		}
		void init()
		{
			_nodeID = _contextID;
			// Keeps the context as first node when it passes the test; otherwise advances to the
			// first matching descendant or leaves the cursor empty.
			if (_nodeID != -1 && 
				_type != (_ex?_exptype2(_nodeID):_type2(_nodeID)) && 
				nextNode() == false)
					_nodeID = -1;
			_pos = 0;
		}
		public boolean nextNode() 
		{
			int p=_pos+1,c;

			if (m_cache != null)
			{
				if (p < m_cache.size())
				{
					_nodeID = m_cache.elementAt(_pos = p);
					return true;
				}
				if (_length >= 0)
					return false;
			}
			
			// Scans later identities while each one's parent is not below the context, which
			// bounds the subtree; e.g. context 4 with 5 to 8 inside and node 9 whose parent is 2
			// stops the scan at 9.
			c = _nodeID;
			for (int n = DTMDefaultBaseXDMCursors.this.m_size;
			     ++c<n && (_parent2(c)>=_contextID || _contextID==c);)
			{
				if (_type == (_ex?_exptype2(c):_type2(c)) )
				{
					if (m_cache != null)
						m_cache.addElement(c);
					_nodeID = c;
					_pos = p;
					return true;
				}	
			}
			
			// _pos+1 counts the current node, so the length equals the number of matches found.
			_length = _nodeID == -1 ? 0 : _pos+1;
			return false;
		}
		
        public XDMCursor cloneXDMCursor () 
		{
			TypedDescendantOrSelfCursor dc = new TypedDescendantOrSelfCursor (_type);
			dc._contextID = _contextID;
			dc._ex = _ex;
			dc._length = _length;
			dc._nodeID = _nodeID;
			dc._pos = _pos;
			dc.m_atomizedSequence = m_atomizedSequence;
			dc.m_cache = m_cache;
			dc.m_nodeItem = m_nodeItem;
			
			return dc;
		}
    }
	
    /**
     * Untyped descendant axis, which excludes the context node.
     */
    class DescendantCursor extends DescendantOrSelfCursor
    {
        DescendantCursor () {}
		public int getAxis() {return 4;}
		
		XDMCursor getEquivalentCursor(XDMNode node) 
		{ 
			return node.getAxisCursor (4);
		}
		
		/**
		 * Starts on the context and steps once so the context is left out; an immediate failure
		 * means there are no descendants.
		 */
		void init()
		{
			if (_contextID == -1) _nodeID = -1;
			else
			{
				_nodeID = _contextID;
				if (nextNode() == false)
					_nodeID = -1;
			}
			_pos = 0;
		}
		
		public void setShouldCacheNodes ()
		{
			// no-op
		}
	}
	
	/**
	 * Untyped descendant-or-self axis; its scan is already in document order, which is why
	 * setDocOrdered has nothing to do.
	 */
	class DescendantOrSelfCursor extends AxisCursorBase
	{
		DescendantOrSelfCursor() {}
		
		public boolean setDocOrdered () {return true;}
		public boolean isDocOrdered () {return true;}
		
		public int getAxis() {return 5;}
		
		XDMCursor getEquivalentCursor(XDMNode node) 
		{ 
			return node.getAxisCursor (5);
		}
		
		void init()
		{
			_nodeID = _contextID;
			_pos = 0;
		}
		
		public void setShouldCacheNodes ()
		{
			// no-op
		}
		
		public boolean nextNode() 
		{
			int p=_pos+1,c,type;
			c = _nodeID;
			for (int n = DTMDefaultBaseXDMCursors.this.m_size;
			     ++c<n && (_parent2(c)>=_contextID || _contextID==c);)
			{
				type = _type2(c);
					
				// Attribute and namespace identities within the subtree range are not part of the
				// axis and are passed over.
				if (2 != type &&
				    13 != type)
				{
					_nodeID = c;
					_pos = p;
					return true;
				}	
			}
			
			_length = _nodeID == -1 ? 0 : _pos+1;
			return false;
		}
	}
	
	/**
	 * Following axis with a type test: finds the first following node by a tree walk, then scans
	 * all later identities.
	 */
	class TypedFollowingCursor extends FollowingCursor
	{
		boolean _ex;
		public TypedFollowingCursor (int type)
		{
			_type = type;
			_ex = (type != 1 &&
			       type != 2   &&
			       type != 13);
		}
		
		XDMCursor getEquivalentCursor (XDMNode node) 
		{ 
			return node.getTypedAxisCursor (6,getEquivalentType(node,_type));
		}
		
		public void setShouldCacheNodes ()
		{
			if (_pos == 0 && _length < 0)
			{
				if (m_cache == null)
					m_cache = new IntVector ();
				else
					m_cache.removeAllElements();
				m_cache.addElement (_nodeID);
			}
		}
		
		void init()
		{
			if (_contextID == -1)
			{
				_nodeID = -1;
				return;
			}
			else
			{
				// The walk starts either inside the parent element of an attribute or namespace
				// context, at its first child, or at the next sibling of any other context.
				int current = _contextID, 
					type = _type2(current), // don't continue after attr.
					first;
				if (2 == type ||
				    13 == type)
				{
					first = _parent2(_contextID); // jump to element!
					current = first;
					first = _firstch2(first);
				}
				else 
				{
					first = _nextsib2(current);
					current = _parent2(current);
				}
				// Tree walk to first following node.
				while (first == -1 && current != -1)
				{
					// Climbs until some ancestor has a next sibling; reaching the top without one
					// means there are no following nodes.
					first = _nextsib2(current);
					if (first == -1)
						current = _parent2(current);
				}
				_nodeID = first;
				// When the first candidate fails the type test, nextNode scans on to the first
				// match, or the cursor becomes empty.
				if (_nodeID != -1 && _type != (_ex?_exptype2(_nodeID):_type2(_nodeID)) && nextNode() == false)
					_nodeID = -1;			
			}
						
			_pos = 0;
		}
		public boolean nextNode() 
		{
			if (m_cache != null)
			{
				// Pre-increments the position to probe the cache and takes it back on a miss,
				// leaving the position unchanged.
				if (
					++_pos < m_cache.size()){
					_nodeID = m_cache.elementAt(_pos);
					return true;
				}
				--_pos;
				if (_length >= 0)
					return false;
			}

			// Every identity after the current one up to m_size is a following node, so the type
			// test alone selects results.
			int n=DTMDefaultBaseXDMCursors.this.m_size,current = _nodeID, type;

			do {
				if (++current >= n)
				{
					_length = _nodeID == -1 ? 0 : _pos + 1;
					return false;
				}
				type=_type2(current);
			} while (_type != (_ex?_exptype2(current):type));
			
			if (m_cache != null){
				m_cache.addElement (current);
			}
			_nodeID = current;
			++_pos;
			return true;
		}
	}
	
	/**
	 * Untyped following axis in document order, using the same tree walk as the typed variant for
	 * its first node.
	 */
	class FollowingCursor extends AxisCursorBase
	{
		XDMCursor getEquivalentCursor (XDMNode node) 
		{ 
			return node.getAxisCursor (6);
		}
		void init()
		{
			_pos = 0;
			if (_contextID == -1)
				_nodeID = -1;
			else
			{
				int current = _contextID, 
					type = _type2(current), // don't continue after attr.
					first;
				if (2 == type ||
				    13 == type)
				{
					current = _parent2(_contextID); // jump to element!
					first = _firstch2(current);
					if (first != -1) 
						_nodeID = first;
				}
				else 
					first = _nextsib2(current);
				
				// Tree walk to first following node.
				while (first == -1 && current != -1)
				{
					first = _nextsib2(current);
					if (first == -1)
						current = _parent2(current);
				}
				_nodeID = first;
			}
		}
		public boolean setDocOrdered() {return true;}
		public void setShouldCacheNodes ()
		{
			// no-op
		}
		public int getAxis() {return 6;}
		public boolean isDocOrdered () {return true;}
		public boolean nextNode() 
		{
			int current = _nodeID;

			do {
				// Ends at m_size or at an identity whose type is -1; attribute and namespace
				// identities are stepped over.
				if (++current >= DTMDefaultBaseXDMCursors.this.m_size ||
						_type2(current) == -1)
				{
					_length = _nodeID == -1 ? 0 : _pos + 1;
					return false;
				}
			} while (2 == _type2(current) ||
			         13 == _type2(current));
			_nodeID = current;
			++_pos; 
			return true;
		}
	}
	
    /**
     * Namespace axis restricted by type, where types of 14 and above are treated as expanded type
     * IDs.
     */
    class TypedNamespaceCursor extends NamespaceCursor
    {
		boolean _ex, _wrongtype;
		public TypedNamespaceCursor (int type)
		{
			_type = type;
			// _wrongtype is set when the requested type does not resolve to node type 13, which
			// makes init leave the cursor empty.
			_ex = (type >= 14);
			_wrongtype = (13 != ( 
				_ex?DTMDefaultBaseXDMCursors.this.getTypeFromExpandedNameID(_type):
					_type));
		}		
		
		public void setShouldCacheNodes ()
		{
			// no-op
		}
		
		public void init()
		{
			_pos = 0;
			if (_wrongtype)
			{
				_nodeID = -1;
				_length = 0;
			}
			else
			{
				// Steps through the context's namespace nodes with getNextNamespaceIdentity until
				// one passes the type test.
				_nodeID = _contextID == -1 ? -1 :
					DTMDefaultBaseXDMCursors.this.getFirstNamespaceIdentity(_contextID,true);
				while (_nodeID != -1 && _type != (_ex?_exptype2(_nodeID):_type2(_nodeID)))
					_nodeID = DTMDefaultBaseXDMCursors.this.getNextNamespaceIdentity(_contextID,_nodeID,true);
			}
		}
		public boolean nextNode() 
		{
			// An expanded-type cursor yields only the node init found; a plain-type cursor returns
			// each next namespace node without testing again.
			int c = _ex?-1:
				DTMDefaultBaseXDMCursors.this.getNextNamespaceIdentity(_contextID,_nodeID,true);
			if (c != -1)
			{
				_nodeID = c;
				++_pos;
				return true;
			}
			_length = _nodeID == -1 ? 0 : _pos + 1;
			return false;
		}
		public XDMCursor getEquivalentCursor (XDMNode node) 
		{ 
			return node.getTypedAxisCursor (9,getEquivalentType(node,_type));
		}
    }

	/**
	 * In-scope namespaces of the context, read by index through the search key prepared in init.
	 */
	class NamespaceCursor extends AxisCursorBase
    {		
		/**
		 * Search state from startInScopeNamespaceSearch, passed back on each lookup.
		 */
		SuballocatedIntVector m_key;
		public NamespaceCursor () 
		{
		}

		public XDMCursor getEquivalentCursor (XDMNode node) 
		{ 
			return node.getAxisCursor (9); 
		}
		
		public int getAxis() {return 9;}
    	
		void init()
		{
			m_key = startInScopeNamespaceSearch(_contextID);
			_nodeID = _contextID == -1 ? -1 :
				getInScopeNamespaceIdentity (m_key, 0);
			_pos = 0;
		}
		public boolean isDocOrdered() {return true;}
		public boolean setDocOrdered ()
		{
			return true;
		}
		
		public void setShouldCacheNodes ()
		{
			// no-op
		}
		
		public boolean nextNode() 
		{
			// Asks for index _pos+1 on each call, so the position doubles as the lookup index; -1
			// ends the axis.
			int c = getInScopeNamespaceIdentity (m_key, _pos+1);
			if (c == -1)
			{
				_length = _nodeID == -1 ? 0 : _pos + 1;
				return false;
			}
			_nodeID = c;
			++_pos;
			return true;
		}
    }
	
    /**
     * Attribute axis restricted by type, where types of 14 and above are treated as expanded type
     * IDs.
     */
    class TypedAttributeCursor extends AttributeCursor
    {
		boolean _ex,_wrongtype;
		public TypedAttributeCursor (int type)
		{
			_type=type;
			_ex = (type >= 14);  
			// _wrongtype is set when the requested type does not resolve to node type 2, which
			// makes init leave the cursor empty.
			_wrongtype = (2 != ( 
				_ex?DTMDefaultBaseXDMCursors.this.getTypeFromExpandedNameID(type):
					type));
		}
		public void init()
		{	
			_pos = 0;
			
			if (_wrongtype || _contextID == -1)
			{
				_nodeID = -1;
				_length = 0;
			}
			else
			{
				_nodeID = _firstAttribute(_contextID);
				// A plain type is not tested per attribute here; an expanded type scans the
				// attributes until one has that expanded type.
				if (_ex)
					while (_nodeID != -1 && _type != _exptype2(_nodeID))
						_nodeID = _nextAttribute(_nodeID);
			}
		}
		public void setShouldCacheNodes ()
		{
			// no-op
		}
		public boolean nextNode() 
		{
			
			// An expanded-type cursor yields only the attribute init found; a plain-type cursor
			// moves to each next attribute.
			int c = _ex? -1 : _nextAttribute(_nodeID);
			if (c != -1)
			{
				_nodeID = c;
				++_pos;
				return true;
			}
			_length = _nodeID == -1 ? 0 : _pos + 1;
			return false;
		}
		public XDMCursor getEquivalentCursor (XDMNode node) 
		{ 
			return node.getTypedAxisCursor (2,getEquivalentType(node,_type));
		}
		public XDMCursor cloneXDMCursor ()
		{
			TypedAttributeCursor ac = new TypedAttributeCursor (_type);
			ac._contextID = _contextID;
			ac._wrongtype = _wrongtype;
			ac._ex = _ex;
			ac._length = _length;
			ac._nodeID = _nodeID;
			ac._pos = _pos;
			ac.m_atomizedSequence = m_atomizedSequence;
			ac.m_cache = m_cache;
			ac.m_nodeItem = m_nodeItem;
			
			return ac;
		}
    }
	
	/**
	 * Untyped attribute axis of the context, in the order _firstAttribute and _nextAttribute give.
	 */
	class AttributeCursor extends AxisCursorBase
    {
		public AttributeCursor () 
		{
		}
		void init()
		{
			_nodeID = _contextID == -1 ? -1 :
				_firstAttribute (_contextID);
			_pos = 0;
		}
		public int getAxis() {return 2;}
		public boolean isDocOrdered() {return true;}
		public boolean setDocOrdered() {return true;}
		public void setShouldCacheNodes ()
		{
			// no-op
		}
		public boolean nextNode() 
		{
			int c = _nextAttribute (_nodeID);
			if (c == -1)
			{
				_length = _nodeID == -1 ? 0 : _pos + 1;
				return false;
			}
			_nodeID = c;
			++_pos;
			// Writes the new node into the cache slot for its position when a cache exists.
			if (m_cache != null)
				m_cache.setElementAt (c, _pos);
			return true;
		}
		public XDMCursor getEquivalentCursor (XDMNode node)
		{
			return node.getAxisCursor (2);
		}
		public XDMCursor cloneXDMCursor ()
		{
			AttributeCursor ac = new AttributeCursor ();
			ac._contextID = _contextID;
			ac._length = _length;
			ac._nodeID = _nodeID;
			ac._pos = _pos;
			ac.m_atomizedSequence = m_atomizedSequence;
			ac.m_cache = m_cache;
			ac.m_nodeItem = m_nodeItem;
			
			return ac;
		}
    }
           
	/**
	 * Following-sibling axis with a type test; caching can be started before the first step.
	 */
	class TypedFollowingSiblingCursor extends FollowingSiblingCursor
    {
		boolean _ex;
		public TypedFollowingSiblingCursor (int type)
		{
			_type=type;
			_ex = (type != 1 &&
			       type != 2   &&
			       type != 13);
		}
		public void init()
		{	
			_pos = 0;
			
			_nodeID = _contextID == -1 ? -1 : _nextsib2(_contextID);
			while (_nodeID != -1 && _type != (_ex?_exptype2(_nodeID):_type2(_nodeID)))
				_nodeID = _nextsib2(_nodeID);
		}
		
		public void setShouldCacheNodes ()
		{
			if (_pos == 0 && _length < 0)
			{
				if (m_cache == null)
					m_cache = new IntVector ();
				else
					m_cache.removeAllElements();
				m_cache.addElement (_nodeID);
			}
		}
		
		public boolean nextNode() 
		{
			int p=_pos+1,c;
			if (m_cache != null)
			{
				if (p < m_cache.size())
				{
					_nodeID = m_cache.elementAt(_pos = p);
					return true;
				}
				if (_length >= 0)
					return false;
			}

			c = _nextsib2(_nodeID);
			while (c != -1 && _type != (_ex?_exptype2(c):_type2(c)))
				c = _nextsib2(c);
			if (c != -1)
			{
				if (m_cache != null)
					m_cache.addElement(c);
				_nodeID = c;
				_pos = p;
				return true;
			}				
			
			// p is the 1-based position of the current node, so it equals the number of matches
			// found.
			_length = _nodeID == -1 ? 0 : p;
			return false;
		}
		public XDMCursor getEquivalentCursor (XDMNode node) 
		{ 
			return node.getTypedAxisCursor (7,getEquivalentType(node,_type));
		}
    }
	
	/**
	 * Untyped following-sibling axis, starting at the context's next sibling.
	 */
	class FollowingSiblingCursor extends AxisCursorBase
    {
		public FollowingSiblingCursor () {}
		
		void init()
		{
			_nodeID = _contextID == -1 ? -1 : _nextsib2(_contextID);
			_pos = 0;
		}
		public int getAxis() {return 7;}
		public boolean isDocOrdered() {return true;}
		public boolean setDocOrdered() {return true;}
		public void setShouldCacheNodes ()
		{
			// no-op
		}
		public boolean nextNode() 
		{
			int c = _nextsib2(_nodeID);
			if (c == -1)
			{
				_length = _nodeID == -1 ? 0 : _pos + 1;
				return false;
			}
			_nodeID = c;
			++_pos;
			if (m_cache != null)
				m_cache.setElementAt (c, _pos);
			return true;
		}
		public XDMCursor getEquivalentCursor (XDMNode node) 
		{ 
			return node.getAxisCursor (7);
		}
    }

    /**
     * Children filtered by type, with separate loops for expanded and plain type tests.
     */
    class TypedChildrenCursor extends ChildrenCursor
    {
		boolean _ex;
		public TypedChildrenCursor (int type)
		{
			_type=type;
			_ex = (type != 1 &&
			       type != 2   &&
			       type != 13);
		}
		public void init()
		{	
			_pos = 0;
			
			_nodeID = _contextID == -1 ? -1 : _firstch2(_contextID);
			if (_ex)
				while (_nodeID != -1 && _type != _exptype2(_nodeID))
					_nodeID = _nextsib2(_nodeID);
			else
				while (_nodeID != -1 && _type != _type2(_nodeID))
					_nodeID = _nextsib2(_nodeID);
		}
	
		public void setShouldCacheNodes ()
		{
			if (_pos == 0 && _length < 0)
			{
				if (m_cache == null)
					m_cache = new IntVector ();
				else
					m_cache.removeAllElements();
				m_cache.addElement (_nodeID);
			}
		}
		public boolean nextNode() 
		{
			int p=_pos+1,c;
			if (m_cache != null)
			{
				if (p < m_cache.size())
				{
					_nodeID = m_cache.elementAt(_pos = p);
					return true;
				}
				if (_length >= 0)
					return false;
			}

			c = _nextsib2(_nodeID);
			if (_ex)
				while (c != -1 && _type != _exptype2(c))
					c = _nextsib2(c);
			else
				while (c != -1 && _type != _type2(c))
					c = _nextsib2(c);
			if (c != -1)
			{
				if (m_cache != null)
					m_cache.addElement(c);
				_nodeID = c;
				_pos = p;
				return true;
			}				
			_length = _nodeID == -1 ? 0 : p;
			return false;
		}
		public XDMCursor getEquivalentCursor (XDMNode node) 
		{ 
			return node.getTypedAxisCursor (3,getEquivalentType(node,_type));
		}
		public XDMCursor cloneXDMCursor ()
		{
			TypedChildrenCursor ac = new TypedChildrenCursor (_type);
			ac._contextID = _contextID;
			ac._ex = _ex;
			ac._length = _length;
			ac._nodeID = _nodeID;
			ac._pos = _pos;
			ac.m_atomizedSequence = m_atomizedSequence;
			ac.m_cache = m_cache;
			ac.m_nodeItem = m_nodeItem;
			
			return ac;
		}
	}

	/**
	 * Untyped child axis, starting at the context's first child and walking next siblings.
	 */
	class ChildrenCursor extends AxisCursorBase
    {
		public ChildrenCursor () {}
		
		public int getAxis() {return 3;}
		public boolean isDocOrdered () {return true;}
		public boolean setDocOrdered () {return true;}
		void init()
		{	
			_nodeID = _contextID == -1 ? 
				-1 : _firstch2 (_contextID);
			_pos = 0;
		}
		public void setShouldCacheNodes ()
		{
			// no-op
		}
		public boolean nextNode() 
		{
			int c = _nextsib2(_nodeID);
			if (c == -1)
			{
				_length = _nodeID == -1 ? 0 : _pos + 1;
				return false;
			}
			_nodeID = c;
			++_pos;
			return true;
		}
		public XDMCursor getEquivalentCursor (XDMNode node) 
		{ 
			return node.getAxisCursor (3);
		}
		public XDMCursor cloneXDMCursor ()
		{
			ChildrenCursor ac = new ChildrenCursor ();
			ac._contextID = _contextID;
			ac._length = _length;
			ac._nodeID = _nodeID;
			ac._pos = _pos;
			ac.m_atomizedSequence = m_atomizedSequence;
			ac.m_cache = m_cache;
			ac.m_nodeItem = m_nodeItem;
			
			return ac;
		}

    }

    /**
     * Shared state and positioning for the multi-node axes; subclasses supply init and nextNode.
     */
    abstract class AxisCursorBase extends InternalXDMCursorBase
    {   
		protected int _contextID; // id of context node
        /**
         * 0-based index of the current node; getCurrentPos reports it 1-based.
         */
        protected int _pos; 
		protected int _length = -1; // cached size, -1 while unknown
				
		/**
		 * Node identities in the order produced, entry i holding position i, while caching is on;
		 * null otherwise.
		 */
		IntVector m_cache = null;
		
		abstract void init ();
		public boolean isReverseEnumerated () {return false;}
		
		/**
		 * With CACHE_FOR_CONTEXT a separate equivalent cursor is built and this one stays as it
		 * is; otherwise this cursor is rebound through newContext. CACHE_IF_UNORDERED is not read.
		 */
		public XDMCursor newContext (XDMCursor c, Object CACHE_IF_UNORDERED, boolean CACHE_FOR_CONTEXT)
		{
			return CACHE_FOR_CONTEXT ?
				getEquivalentCursor (c) :
					newContext(c);
		}
		
		abstract XDMCursor getEquivalentCursor (XDMNode context);
		public XDMCursor newContext (XDMCursor c)
		{
			// A null or empty context leaves the cursor bound to -1, which each init turns into no
			// node.
			if (c == null || c.isEmpty())
			{
				_contextID = -1;
				_length = -1;
				if (m_cache != null)
					m_cache.removeAllElements();
				init();
				return this;
			}
			// A node of this same document is rebound in place and the cursor itself is returned.
			XDMNode context = c._internal_getInnermostXDMNode();
			if (context instanceof InternalXDMNodeBase &&
				 context.getDocNumber() == getDocNumber())
			{
				_contextID = ((InternalXDMNodeBase)context)._nodeID;
				_length = -1;
				if (m_cache != null)
					m_cache.removeAllElements();
				init();
				return this;
			}
			// For a typed cursor and a node of another DTM under the same manager, the type ID is
			// valid there unchanged.
			if (_type >= 0 &&
					context instanceof InternalXDMNodeBase &&
					 ((InternalXDMNodeBase)context)._getMgr() == m_mgr)
				return context.getTypedAxisCursor(getAxis(),_type);
			// Any other node supplies its own cursor for this axis.
			return getEquivalentCursor(c);
		}
		
		public XDMCursor setContext (int context)
		{
			_contextID = context;
			_length = -1;
			init();
			return this;
		}
		public boolean isEmpty()  
		{ 
			return _nodeID == -1;
		}
		abstract public boolean setDocOrdered();
		
		public void setShouldCacheNodes ()
		{
			if (_pos == 0 && _length < 0)
			{
				if (m_cache == null)
					m_cache = new IntVector ();
				else
					m_cache.removeAllElements();
				m_cache.addElement (_nodeID);
			}
		}
		
		/**
		 * Finds the length by stepping to the end, where nextNode's final false sets _length, then
		 * restores position and node; e.g. on the first of 4 nodes, three steps succeed and the
		 * fourth sets length 4.
		 */
		public int getLength()
		{
			if (_nodeID == -1) _length = 0;
			if (_length == -1)
			{
				int pos=_pos,node=_nodeID;
				while (nextNode());
				_pos=pos; _nodeID = node;
			}
			return _length;
		}
		/**
		 * Nothing to do at position 0; with a cache, entry 0 is the first node, otherwise init
		 * recomputes it from the context.
		 */
		public void resetIteration() 
		{
			if (_pos > 0) 
			{
				if (m_cache != null)
				{
					_nodeID = m_cache.elementAt (0);
					_pos = 0;
				}
				else init();
			}
		}
		/**
		 * 1-based: i is turned into a 0-based index and positions below 1 fail. Forward moves use
		 * the cache when it reaches that far and otherwise step; backward moves use the cache or
		 * restart and step again.
		 */
		public boolean setCurrentPos (int i)
		{
			if (--i<0) return false;
			if (i > _pos) 
			{
				if (m_cache != null && i<m_cache.size())
				{
					_pos = i;
					_nodeID = m_cache.elementAt(i);
				}
				else {
					// Stepping past the end returns false and leaves the cursor on its last node.
					do 
						if (nextNode() == false) return false;
					while (i>_pos);
				}
			}
			
			if (i < _pos) 
			{
				if (null == m_cache)
				{
					resetIteration();
					while (_pos < i) nextNode();
				}
				else
				{
					_pos = i;
					_nodeID = m_cache.elementAt(i);
				}	
			}
			return true;
		}
		public int getCurrentPos() {return _pos+1;}
    }
    
    /**
     * Parent of the context, kept only if its type passes the test; types below 14 compare with
     * _type2, the rest with _exptype2.
     */
    class TypedParentCursor extends ParentCursor
    {
		public TypedParentCursor (int type) 
		{
			_type = type;
		}
		public XDMCursor cloneXDMCursor () 
		{
			SingletonCursor dc = new TypedParentCursor (_type);
			dc._nodeID = _nodeID;
			dc.m_atomizedSequence = m_atomizedSequence;
			dc.m_nodeItem = m_nodeItem;
			
			return dc;
		} 
		/**
		 * A cursor of this same document is handled directly: a separate cursor for caching
		 * callers, otherwise this one rebound.
		 */
		public XDMCursor newContext (XDMCursor c, Object CACHE_IF_UNORDERED, boolean CACHE_FOR_CONTEXT)
		{
			if (c.getDocNumber() == getDocNumber() &&
					c instanceof InternalXDMCursorBase)
			{
				if (CACHE_FOR_CONTEXT)
					return new TypedParentCursor (_type).setContext(((InternalXDMCursorBase)c)._nodeID);
					
				_nodeID = _parent2(((InternalXDMCursorBase)c)._nodeID);
				int t = _type < 14?_type2(_nodeID):_exptype2(_nodeID);
				if (t != _type)
					_nodeID = -1;
	
				return this;
			}	
			// Other cursors answer with their own typed parent axis, with the type translated by
			// getEquivalentType.
			return c.getTypedAxisCursor (10,getEquivalentType(c,_type));
		}
		public XDMCursor newContext (XDMCursor c)
		{
			XDMNode context = c._internal_getInnermostXDMNode();
			if (context instanceof InternalXDMNodeBase &&
				 context.getDocNumber() == getDocNumber())
			{
				_nodeID = _parent2(((InternalXDMNodeBase)context)._nodeID);
				int t = _type < 14?_type2(_nodeID):_exptype2(_nodeID);
				if (t != _type)
					_nodeID = -1;
				return this;
			}
			return context.getTypedAxisCursor (10,getEquivalentType(context,_type));
		}
		
		public XDMCursor setContext (int context)
		{
			if (context == -1)
				_nodeID = -1;
			else
			{
				_nodeID = _parent2(context);
				if (_nodeID != -1)
				{
					int t = _type < 14?_type2(_nodeID):_exptype2(_nodeID);
					if (t != _type)
						_nodeID = -1;
				}
			}
			return this;
		}	
	}
	
    /**
     * The context's parent as a one-node cursor; a context of -1 or a node without a parent gives
     * an empty cursor.
     */
    class ParentCursor extends SingletonCursor
    {
		public ParentCursor () 
		{}
		public int getAxis() {return 10;}
		public XDMCursor cloneXDMCursor () 
		{
			SingletonCursor dc = new ParentCursor ();
			dc._nodeID = _nodeID;
			dc._type   = _type;
			dc.m_atomizedSequence = m_atomizedSequence;
			dc.m_nodeItem = m_nodeItem;
			
			return dc;
		} 
		public XDMCursor newContext (XDMCursor c, Object CACHE_IF_UNORDERED, boolean CACHE_FOR_CONTEXT)
		{
			if (c.getDocNumber() == getDocNumber() &&
					c instanceof InternalXDMCursorBase)
			{
				if (CACHE_FOR_CONTEXT)
					return new ParentCursor ().setContext(((InternalXDMCursorBase)c)._nodeID);
					
				_nodeID = _parent2(((InternalXDMCursorBase)c)._nodeID);
				return this;
			}	
			return c.getAxisCursor(10);
		}
		public XDMCursor newContext (XDMCursor c)
		{
			XDMNode context = c._internal_getInnermostXDMNode();
			if (context instanceof InternalXDMNodeBase &&
				 context.getDocNumber() == getDocNumber())
			{
				int c2 = ((InternalXDMNodeBase)context)._nodeID;
				_nodeID = c2 == -1 ? -1 : _parent2(c2);
				return this;
			}
			return context.getAxisCursor(10);
		}
		
		public XDMCursor setContext (int context)
		{
			_nodeID = context == -1 ? -1 : _parent2(context);
			return this;
		}
		
	}
    
    /**
     * Document root of the context, kept only if its type passes the same test as the typed parent
     * cursor.
     */
    class TypedRootCursor extends RootCursor
    {
		public TypedRootCursor (int type) 
		{
			_type = type;
		}
		public XDMCursor cloneXDMCursor () 
		{
			SingletonCursor dc = new TypedRootCursor (_type);
			dc._nodeID = _nodeID;
			dc.m_atomizedSequence = m_atomizedSequence;
			dc.m_nodeItem = m_nodeItem;
			
			return dc;
		} 
		public int getAxis () {return 19;}
		public XDMCursor newContext (XDMCursor c, Object CACHE_IF_UNORDERED, boolean CACHE_FOR_CONTEXT)
		{
			XDMNode context = c._internal_getInnermostXDMNode();
			if (context instanceof InternalXDMNodeBase &&
				 context.getDocNumber() == getDocNumber())
			{
				if (CACHE_FOR_CONTEXT)
					return new TypedRootCursor (_type).setContext(_nodeID);
					
				// The root is found with _documentRoot and then tested against _type.
				_nodeID = _documentRoot(((InternalXDMNodeBase)context)._nodeID);
				int t = _type < 14?_type2(_nodeID):_exptype2(_nodeID);
				if (t != _type)
					_nodeID = -1;
				
				return this;
			}
			return context.getTypedAxisCursor(19,getEquivalentType(context,_type));
		}
		public XDMCursor newContext (XDMCursor c)
		{
			XDMNode context = c._internal_getInnermostXDMNode();
			if (context instanceof InternalXDMNodeBase &&
				 context.getDocNumber() == getDocNumber())
			{
				_nodeID = _documentRoot(((InternalXDMNodeBase)context)._nodeID);
				int t = _type < 14?_type2(_nodeID):_exptype2(_nodeID);
				if (t != _type)
					_nodeID = -1;
				return this;
			}
			return context.getTypedAxisCursor(19,getEquivalentType(context,_type));
		}
		public XDMCursor setContext (int context)
		{
			_nodeID = _documentRoot(context);
			if (_nodeID != -1)
			{
				int t = _type < 14?_type2(_nodeID):_exptype2(_nodeID);
				if (t != _type)
					_nodeID = -1;
			}
			return this;
		}	
	}
    
    /**
     * Document root of the context as a one-node cursor, without a type test.
     */
    class RootCursor extends SingletonCursor
    {
		public RootCursor () 
		{}
		public XDMCursor cloneXDMCursor () 
		{
			SingletonCursor dc = new RootCursor ();
			dc._type = _type;
			dc._nodeID = _nodeID;
			dc.m_atomizedSequence = m_atomizedSequence;
			dc.m_nodeItem = m_nodeItem;
			
			return dc;
		} 
		public XDMCursor newContext (XDMCursor c, Object CACHE_IF_UNORDERED, boolean CACHE_FOR_CONTEXT)
		{
			XDMNode context = c._internal_getInnermostXDMNode();
			if (context instanceof InternalXDMNodeBase &&
				 context.getDocNumber() == getDocNumber())
			{
				if (CACHE_FOR_CONTEXT)
					return new RootCursor ().setContext(_nodeID);
					
				_nodeID = _documentRoot(((InternalXDMNodeBase)context)._nodeID);
				return this;
			}
			return context.getAxisCursor(19);
		}
		public XDMCursor newContext (XDMCursor c)
		{
			XDMNode context = c._internal_getInnermostXDMNode();
			if (context instanceof InternalXDMNodeBase &&
				 context.getDocNumber() == getDocNumber())
			{
				_nodeID = _documentRoot(((InternalXDMNodeBase)context)._nodeID);
				return this;
			}
			return context.getAxisCursor(19);
		}
		public XDMCursor setContext (int context)
		{
			_nodeID = _documentRoot(context);
			return this;
		}	
	}
    
    /**
     * Holds identity -1 and returns itself for any context, so it never yields a node.
     */
    class EmptyCursor extends SingletonCursor
    {
		public EmptyCursor () 
		{
			super (-1);
		}
		
		public XDMCursor newContext (XDMCursor c, Object CACHE_IF_UNORDERED, boolean CACHE_FOR_CONTEXT)
		{
			return this;
		}
	}
    
    /**
     * The context node itself if its type passes the test, else empty; this is the typed cursor
     * for axis 13.
     */
    class TypedSingletonCursor extends SingletonCursor
    {
		public TypedSingletonCursor (int type) 
		{
			_type = type;
		}
		public XDMCursor cloneXDMCursor () 
		{
			SingletonCursor dc = new TypedSingletonCursor (_type);
			dc._nodeID = _nodeID;
			dc.m_atomizedSequence = m_atomizedSequence;
			dc.m_nodeItem = m_nodeItem;
			
			return dc;
		} 
		public XDMCursor newContext (XDMCursor c, Object CACHE_IF_UNORDERED, boolean CACHE_FOR_CONTEXT)
		{
			XDMNode context = c._internal_getInnermostXDMNode();
			if (context instanceof InternalXDMNodeBase &&
				 context.getDocNumber() == getDocNumber())
			{
				if (CACHE_FOR_CONTEXT)
					return new TypedSingletonCursor (_type).setContext(((InternalXDMNodeBase)context)._nodeID);
					
				_nodeID = ((InternalXDMNodeBase)context)._nodeID;
				int t = _type < 14?_type2(_nodeID):_exptype2(_nodeID);
				if (t != _type)
					_nodeID = -1;
				return this;
			}
			return context.getTypedAxisCursor(13,getEquivalentType(context,_type));
		}
		public XDMCursor newContext (XDMCursor c)
		{
			XDMNode context = c._internal_getInnermostXDMNode();
			if (context instanceof InternalXDMNodeBase &&
				 context.getDocNumber() == getDocNumber())
			{
				_nodeID = ((InternalXDMNodeBase)context)._nodeID;
				int t = _type < 14?_type2(_nodeID):_exptype2(_nodeID);
				if (t != _type)
					_nodeID = -1;
				return this;
			}
			return context.getTypedAxisCursor(13,getEquivalentType(context,_type));
		}
		public XDMCursor setContext (int context)
		{
			_nodeID = context;
			if (_nodeID != -1)
			{
				int t = _type < 14?_type2(_nodeID):_exptype2(_nodeID);
				if (t != _type)
					_nodeID = -1;
			}
			return this; 
		}	
	}
    
    /**
     * Cursor over at most one node: length 0 or 1, nextNode never advances and only position 1 is
     * valid.
     */
    class SingletonCursor extends InternalXDMCursorBase
    {
		public SingletonCursor () 
		{}
		public SingletonCursor (int nodeID) 
		{
			_nodeID = nodeID;
		}
		public XDMCursor cloneXDMCursor () 
		{
			SingletonCursor dc = new SingletonCursor (_nodeID);
			dc._type = _type;
			dc.m_atomizedSequence = m_atomizedSequence;
			dc.m_nodeItem = m_nodeItem;
			
			return dc;
		} 
		public XDMCursor newContext (XDMCursor c, Object CACHE_IF_UNORDERED, boolean CACHE_FOR_CONTEXT)
		{
			XDMNode context = c._internal_getInnermostXDMNode();
			if (context instanceof InternalXDMNodeBase &&
				 context.getDocNumber() == getDocNumber())
			{
				if (CACHE_FOR_CONTEXT)
					return new SingletonCursor (((InternalXDMNodeBase)context)._nodeID);
					
				_nodeID = ((InternalXDMNodeBase)context)._nodeID;
				return this;
			}
			// Nodes from elsewhere supply their own one-node cursor.
			return context.singleNode();
		}
		public XDMCursor newContext (XDMCursor c)
		{
			XDMNode context = c._internal_getInnermostXDMNode();
			if (context instanceof InternalXDMNodeBase &&
				 context.getDocNumber() == getDocNumber())
			{
				_nodeID = ((InternalXDMNodeBase)context)._nodeID;
				return this;
			}
			return context.singleNode();
		}
		public XDMCursor setContext (int context)
		{
			_nodeID = context;
			return this;
		}
		
		public boolean isEmpty ()
		{
			return _nodeID == -1;
		}
		
		public int getAxis() {return 13;}
		public boolean isDocOrdered() {return true;}
		public boolean setDocOrdered () {return true;}
		public void setShouldCacheNodes ()
		{
			// no-op
		}
		
		public int getLength () 
		{
			return _nodeID == -1 ? 0 : 1;
		}
		public boolean nextNode() 
		{
			return false;
		}
		public void resetIteration() 
		{
		}
		/**
		 * Accepts only position 1 and never moves the node.
		 */
		public boolean setCurrentPos (int i)
		{
			return i==1;
		}
		public int getCurrentPos () {return 1;}
		public boolean isReverseEnumerated () {return false;}
	}

	/**
	 * Node view of identity _nodeID in the enclosing DTM; its accessors delegate to the DTM's
	 * identity-based methods.
	 */
	public abstract class InternalXDMNodeBase extends XSequenceBase implements XDMNode, DTMCursorExtensions
	{
		/**
		 * -1 means no node; isEmpty treats any negative value as empty.
		 */
		protected int _nodeID = -1;
		
		// For XDMItem:
		public XDMNode  _internal_getInnermostXDMNode () {return this;}

		// Navigation primitives (axis numbers as in Axis):
		public XDMCursor  getAxisCursor (int axis)
		{
			// Maps an axis number to a new cursor bound to this node; the ancestor and preceding
			// axes are switched to document order first, so every cursor returned here yields
			// nodes in document order. Unknown axes raise XDMException.
			InternalXDMCursorBase c=null;
			
			switch (axis)
			{
			case 19:       c = new RootCursor ();                   break;
			case 3:      c = new ChildrenCursor ();               break;
			case 10:     c = new ParentCursor ();                 break;
			case 2:  c = new AttributeCursor ();              break;
			// Self and empty axes return at once, since their node is passed in or fixed.
			case 13:       return new SingletonCursor (_nodeID);
			case 0:   c = new AncestorCursor ();
			                      c.setDocOrdered();                            break;
			case 1: c = new AncestorOrSelfCursor ();
			                      c.setDocOrdered();                            break;
			case 4: c = new DescendantCursor ();             break;
			case 5: c = new DescendantOrSelfCursor (); break;
			case 6:  c = new FollowingCursor ();              break;
			case 7:c = new FollowingSiblingCursor ();  break;
			case 11:       c = new PrecedingCursor ();         
			                         c.setDocOrdered();                         break;
			case 12: c = new PrecedingSiblingCursor (); 
							 		   c.setDocOrdered();                         break;
			case 21: return new EmptyCursor();
			case 9:       c = new NamespaceCursor ();         break;
			}
			if (null == c)
				throw new XDMException (XMLMessages.createXMLMessage
					("ERR_SYSTEM",new Object[] {
						"Iterator for axis " + Axis.getName(axis) + 
							" is not implemented"}));
			// setContext calls init, so the returned cursor already sits on its first node.
			c.setContext(_nodeID);
			return c;
		}
		/**
		 * Same mapping with a type test; there is no typed case for axis 21, so it raises the
		 * exception here.
		 */
		public XDMCursor  getTypedAxisCursor (int axis, int type)
		{
			InternalXDMCursorBase c=null;
			
			switch (axis)
			{
			case 3:      c = new TypedChildrenCursor (type);  break;
			case 10:     c = new TypedParentCursor (type);    break;
			case 2:  c = new TypedAttributeCursor (type); break;
			case 13:       c = new TypedSingletonCursor (type); break;
			case 0:      c = new TypedAncestorCursor (type);
								  c.setDocOrdered();  break;
			case 1:c = new TypedAncestorOrSelfCursor (type);
								  c.setDocOrdered();  break;
			case 4:    c = new TypedDescendantCursor (type);  break;
			case 5:c = new TypedDescendantOrSelfCursor (type); 
								  break;
			case 6:     c = new TypedFollowingCursor (type);      break;
			case 7:c = new TypedFollowingSiblingCursor (type);break;
			case 11:       c = new TypedPrecedingCursor (type);  
								  c.setDocOrdered();break;
			case 12: c = new TypedPrecedingSiblingCursor (type);
			                 	  c.setDocOrdered();break;
			case 9:       c = new TypedNamespaceCursor (type);      break;
			case 19:			   c = new TypedRootCursor (type);	break;
			}
			if (null == c)
				throw new XDMException (XMLMessages.createXMLMessage
					("ERR_SYSTEM",new Object[] {
						"Iterator for axis " + Axis.getName(axis) + 
							" is not implemented"}));
			c.setContext(_nodeID);
			return c;
		}
		
		// Other primitives:
		public void dispatchCharactersEvents(ContentHandler ch, boolean normalize)
				throws SAXException
		{
			_dispatchCharactersEvents(_nodeID, ch, normalize);
		}

		public void dispatchToEvents(ContentHandler ch )
				throws SAXException
		{
			DTMDefaultBaseXDMCursors.this.dispatchToEvents(makeNodeHandle(_nodeID), ch);
		}
		
		/**
		 * Every node and cursor of this DTM shares the DTM's document number.
		 */
		public int getDocNumber ()
		{
			return _docNumber;
		}
		
		public String getDocumentBaseURI()
		{
			return m_documentBaseURI;
		}
		
		/**
		 * The base URI also serves as the system identifier.
		 */
		public String getDocumentSystemIdentifier()
		{
			return m_documentBaseURI;
		}
		
		public int  getExpandedTypeID () 
		{
			return _exptype2(_nodeID);
		}
		
		public int  getExpandedTypeID (String namespace, String localName, int xdmType)
		{
			return m_expandedNameTable.	getExpandedTypeID (namespace,localName,xdmType,false);
		 }
	
		public boolean expandedTypeIs (int expTypeID)
		{
			return _exptype2(_nodeID) == expTypeID;
		}
	
		public String getLocalName()
		{
			return _localName(_nodeID);
		}

		public String getLocalNameFromExpandedNameID(int ExpandedNameID)
		{
			return m_expandedNameTable.getLocalName(ExpandedNameID) ;            						
		}

		public String getNamespaceFromExpandedNameID(int ExpandedNameID)
		{
			return m_expandedNameTable.getNamespace(ExpandedNameID) ;
		} 
		
		public String getNamespaceURI( )
 		{
			// An empty node and a node without a namespace both give the empty string.
			if (isEmpty ()) return "";
			String image = _namespaceURI(_nodeID);
			return image == null ? "" : image;
		}
		public Node getNode()
		{
			return _node(_nodeID);
		}
		
		public String getNodeName()
		{
			return _nodeName(_nodeID);
		}

		public String getNodeNameX()
		{
			return _nodeNameX(_nodeID);
		}
		
		public int getNodeType()
		{
			return _type2(_nodeID);
		}
		public String getNodeValue()
		{
			return _nodeValue(_nodeID);
		}
		public int getNamespaceURIID()
		{	
			return _namespaceURIID(_nodeID);
		}
		public String getPrefix( )
 		{
			return _prefix(_nodeID);
		}
		// Type accessors:
		public String getSchemaTypeLocalName()
		{ 
			return _schemaTypeLocalName(_nodeID);
		}
		public QName getSchemaTypeName()
		{
			return _schemaTypeName(_nodeID);
		}
		public String getSchemaTypeNamespace()
		{ 
			return _schemaTypeNamespace(_nodeID);
		}
		public SourceLocator getSourceLocator()
		{
			return getSourceLocatorFor(makeNodeHandle(_nodeID));
		}

		public XMLString getStringValue() 
		{
			return _stringValue(_nodeID);
		}
		public int copyStringValue(char[] buffer, int offset, int length) {
			return _copyStringValue(_nodeID, buffer, offset, length);
		}

		public int copyNodeValue(char[] buffer, int offset, int length) {
			return _copyNodeValue(_nodeID, buffer, offset, length);
		}

		public String getStringValueX()
		{
			return _stringValueX(_nodeID);
		}
		
		public XDMSequence getTypedValue ()
		{
			return _typedValue (_nodeID);
		}
		public String getUnparsedEntityURI(String name)
		{
			return DTMDefaultBaseXDMCursors.this.getUnparsedEntityURI(name);
		}
		public String getUnparsedEntityPublicID (String name)
		{
			return DTMDefaultBaseXDMCursors.this.getUnparsedEntityPublicID(name);
		}
		public boolean isEmpty()
		{
			return _nodeID < 0;
		}
		public boolean isNodeSchemaType(String namespace, String name)
		{
			// An empty namespace is normalised to null before the schema type check, so both
			// spellings behave alike.
			if (namespace != null && namespace.equals(""))
				namespace = null;
			return _isNodeSchemaType(_nodeID,getNodeType(),namespace,name);
		}		
		public Object getSchemaTypeObject()
		{
			// Gives null for an empty node instead of querying identity -1.
			return _nodeID != -1 ?
				getActualXSType(_nodeID)
				: null;
		}
		public int getBuiltInSimpleType()
		{
			return _getBuiltInSimpleType(_nodeID);
		}
		public boolean getIsNilled()
		{
			return _getIsNilled(_nodeID);
		}

		/**
		 * These variants take a node handle and convert it to an identity first.
		 */
		public int getBuiltInSimpleType(int nodeHandle)
		{
			return _getBuiltInSimpleType(makeNodeIdentity(nodeHandle));
		}
		public boolean getIsNilled(int nodeHandle)
		{
			return _getIsNilled(makeNodeIdentity(nodeHandle));
		}

		/**
		 * Different document numbers never match; nodes of this implementation compare identities,
		 * and other nodes are asked to decide.
		 */
		public boolean isSameNode (XDMNode otherNode) 
		{
			if (getDocNumber() != otherNode.getDocNumber())
				return false;
			else if (otherNode instanceof InternalXDMNodeBase)
			{
				InternalXDMNodeBase that = (InternalXDMNodeBase) otherNode;
				return this._nodeID == that._nodeID;
			}
			else
				return otherNode.isSameNode(this);
		}
		/**
		 * Compares document roots, so two nodes that share a document number still differ when
		 * their roots differ.
		 */
		public boolean isInSameDocument (XDMNode otherNode) 
		{
			if (getDocNumber() != otherNode.getDocNumber())
				return false;
			else if (otherNode instanceof InternalXDMNodeBase)
			{
				InternalXDMNodeBase that = (InternalXDMNodeBase) otherNode;
				return _documentRoot(this._nodeID) ==
					   _documentRoot(that._nodeID);
			}
			else
				return otherNode.isInSameDocument(this);
		}

		/**
		 * Orders by document number, then by identity difference, which the cursors also treat as
		 * document order; e.g. identities 12 and 5 give 7, positive meaning this node comes later.
		 * Other nodes are asked in reverse and the sign is flipped.
		 */
		public int  relativeDocOrder (XDMNode otherNode)
		{
			int diff = getDocNumber() - otherNode.getDocNumber();
			if (diff != 0) return diff;
			
			if (otherNode instanceof InternalXDMNodeBase)
			{
				InternalXDMNodeBase that = (InternalXDMNodeBase) otherNode;
				return _nodeID - that._nodeID;
			}
			else
				return -otherNode.relativeDocOrder (this);
		}
		
		public void setDocumentBaseURI(String baseURI)
		{
			DTMDefaultBaseXDMCursors.this.setDocumentBaseURI(baseURI);
		}
		
		
		/**
		 * Debug text: type name, node name and the value in quotes, or the word null without
		 * quotes when there is no value.
		 */
		public String toString()
		{
			if (isEmpty()) return "[...empty...]";
			String v = getNodeValue();
			String q = v == null ? "" : "\"";
			return new StringBuffer("[").append(getNodeTypeName(getNodeType()))
			.append(' ').append(getNodeName()).append(' ')
			.append("\tValue=").append(q).append(v).append(q).append(']').toString();
		}
		
		/**
		 * Names node types for toString; 6 and any value not listed print as UNKNOWN.
		 */
		private String getNodeTypeName (int type)
		{
			switch (type) {
			case 0: return "ROOT";
			case 1: return "ELEMENT";
			case 2: return "ATTRIBUTE";
			case 3: return "TEXT";
			case 4: return "CDATA_SECTION";
			case 5: return "ENTITY_REFERENCE";
			case 7: return "PROCESSING_INSTRUCTION";
			case 8: return "COMMENT";
			case 9: return "DOCUMENT";
			case 10: return "DOCUMENT_TYPE";
			case 11: return "DOCUMENT_FRAGMENT";
			case 12: return "NOTATION";
			case 13: return "NAMESPACE";
			default:  break;
			}
			return "UNKNOWN";
		}
		
		protected DTMManager _getMgr ()
		{
			return DTMDefaultBaseXDMCursors.this.m_mgr;
		}
		
		// Optimization aids
		public DTMDefaultBase __DTM ()
		{
			// Exposes the owning DTM and the raw identity to callers that work below the node
			// interface.
			return DTMDefaultBaseXDMCursors.this;
		}
		public int              __nodeID ()
		{
			return _nodeID;
		}
		public int[] getNamespaceTable()
		{
			return getInScopeNamespaceTable(_nodeID);
		}
 		/**
 		 * Only the expanded type is compared; the match mode and schema type arguments are not
 		 * read.
 		 */
 		public boolean matchesExpandedType (int expTypeID, short matchMode, String typeNamespace, String typeName)
 	    {
			return expandedTypeIs(expTypeID);
 	     }

		public boolean matchesExpandedTypeOf (XDMNode foreignContextNode)
 	    {
			return expandedTypeIs(foreignContextNode.getExpandedTypeID());
 	    }
	}
    /**
     * Cursor behaviour common to every cursor here: cloning, item access for the current node and
     * typed conversion of its string value.
     */
    public abstract class InternalXDMCursorBase extends InternalXDMNodeBase implements XDMCursor_SAXBuildable, Cloneable,XDMCursor_isReverseEnumerated
    {
		/**
		 * When true, items are atomized strings or untyped atomics; when false the current node is
		 * returned as an XNode.
		 */
		protected boolean m_atomizedSequence = true;
		/**
		 * XNode wrapper made on first use and reused afterwards; clones receive the same object.
		 */
		protected XNode m_nodeItem = null;
		
		/**
		 * Type filter of typed cursors, -1 for untyped ones; values of 14 and above are expanded
		 * type IDs.
		 */
		protected int _type = -1;

		public InternalXDMCursorBase()
        {
			super();
        }
		public ContentHandler getContentHandler()
		{
			return DTMDefaultBaseXDMCursors.this.getContentHandler();
		}

		public DTDHandler getDTDHandler()
		{
			return DTMDefaultBaseXDMCursors.this.getDTDHandler();
		}

		public DeclHandler getDeclHandler()
		{
			return DTMDefaultBaseXDMCursors.this.getDeclHandler();
		}

		public LexicalHandler getLexicalHandler()
		{
			return DTMDefaultBaseXDMCursors.this.getLexicalHandler();
		}

		/**
		 * Clones and then rewinds the copy, so the original keeps its position.
		 */
		public XDMCursor cloneWithReset () 
		{
			XDMCursor n = (XDMCursor) clone();
			n.resetIteration();
			return n;
		} 
		public XDMCursor cloneXDMCursor () 
		{
			return (XDMCursor) clone();
		} 
		
		/**
		 * Object.clone copies fields shallowly, so the cache and the item wrapper are shared with
		 * the copy; the catch only satisfies the checked exception.
		 */
		public Object clone ()
		{
			try
			{
				return super.clone();
			}
			catch (java.lang.CloneNotSupportedException e) 
			{
				throw new java.lang.InternalError(e.toString());
			}
		}
		
		/**
		 * Scans the current node's attributes by local name, then namespace, where null on both
		 * sides counts as equal; no match gives an empty singleton cursor.
		 */
		public XDMCursor getAttributeNode (String namespace, String localName)
		{
			for (int a=_firstAttribute(_nodeID); a != -1; a = _nextAttribute(a))
			{
				if (_localName(a).equals(localName))
				{
					String ns = _namespaceURI(a);
					if (ns == null && namespace == null || 
					    ns != null && ns.equals(namespace))
						return new SingletonCursor(a);
				}
			}
			return new SingletonCursor(-1);
		}
		
		public abstract int getAxis ();
		
		public abstract int getCurrentPos();
        
        public XDMCursor getDocumentRoot ()
        {
            return new SingletonCursor (_documentRoot(_nodeID));
        }
        
	    public XDMCursor getElementById (String elementId)
	    {
	        // getElementById returns a handle, which is converted to an identity for the
	        // singleton.
	        return new SingletonCursor (makeNodeIdentity(DTMDefaultBaseXDMCursors.this.getElementById(elementId)));
	    }

		public abstract int getLength ();
		public XDMCursor getXDMCursorFromNode (Node node)
		{
			// The value from getDTMIdentityFromNode is used as an identity; -1 gives null rather
			// than an empty cursor.
			int handle = getDTMIdentityFromNode(node);
			return handle == -1 ? null :
					new SingletonCursor (handle);
		}
		
		public abstract boolean isDocOrdered ();
		public boolean isUniqueNodes ()
		{
			return true;
		}
		public abstract XDMCursor newContext (XDMCursor c, Object CACHE_IF_UNORDERED, boolean CACHE_FOR_CONTEXT) ;
		public abstract XDMCursor newContext (XDMCursor c);
		
		/**
		 * Plain node types are the same in every DTM; expanded type IDs are kept for nodes of the
		 * same manager and otherwise rebuilt from namespace, local name and type in the other
		 * node's table. e.g. type 3 is returned unchanged.
		 */
		final int getEquivalentType (XDMNode node, int type)
		{
			if (type < 14) return type;
			if (node instanceof InternalXDMNodeBase &&
					((InternalXDMNodeBase)node)._getMgr() == m_mgr)
				return type;
			return node.getExpandedTypeID(
					getNamespaceFromExpandedNameID(type),
					getLocalNameFromExpandedNameID(type),
					getTypeFromExpandedNameID(type));
		}
		
		public abstract XDMCursor setContext (int context) ;
		public abstract boolean nextNode() ;
        public abstract void resetIteration();
		
		public abstract boolean setCurrentPos(int i) ;
		
		public abstract boolean setDocOrdered() ;
        public boolean setDocOrderedUnique()
        {
        	return setDocOrdered();
        }        

		public abstract void setShouldCacheNodes();
        
        public XDMCursor singleNode ()
		{
			return new SingletonCursor (_nodeID);
		} 
		
		/**
		 * When atomized, node types 7 and 8 give an XString and every other type an
		 * XUntypedAtomic, both from getStringValueX.
		 */
		public XItem      getCurrentItem()
		{
			if( m_atomizedSequence )
			{
				int typeID = this.getNodeType();
		    	String str = this.getStringValueX();
		    	switch( typeID )
		    	{
		    		case 7:
		    		case 8:
		    			return new XString(str);
		    		default:
		    			return new XUntypedAtomic(str);
		    	}

			}
			else
			{
				return this.getNodeAsXItem();
			}
		}

		private XItem getNodeAsXItem() 
		{
			if(m_nodeItem==null)
			{
				m_nodeItem = new XNode(this);
			}
			return m_nodeItem;
		}

		public XItem      getCurrentItemAsTypedValue(ItemType type) throws TypeError
		{
			throw new TypeError();
		}
		/**
		 * Follows getCurrentItem's choice of item kind; type 13 gives null in both modes, and
		 * unlisted types give ELEMENT when not atomized.
		 */
		public ItemType   getCurrentItemType()
		{
			int ntype = this.getNodeType();

			if( !m_atomizedSequence )
			switch( ntype )
			{
				case 1: return Type.ELEMENT;
				case 2: return Type.ATTRIBUTE;
				case 7: return Type.PI;
				case 8: return Type.COMMENT;	    		
				case 3: return Type.TEXT;	    		
				case 13: return null; 
				case 9: return Type.DOCUMENT;
				default: return Type.ELEMENT;
			}
			else
				switch( ntype )
				{
					case 7: 
					case 8: return Type.STRING;	    		
					case 13: return null; 
					default: return Type.UNTYPEDATOMIC;
				}
		}
		public int        getCurrentPosition() 
		{
			return getCurrentPos();
		}
        /**
         * An empty cursor gives null or TypeError by emptyAllowed; a position beyond 1, or a
         * further node found by stepping a clone so this cursor does not move, raises TypeError.
         */
        public XItem      getSingleton(boolean emptyAllowed) throws TypeError
		{
			if(isEmpty())
			{
				if(emptyAllowed)
					return null;				
				else
					throw new TypeError();
			}
			if(this.getCurrentPos()>1)
			{
				throw new TypeError();
			}
			else
			{
				if(this.cloneXDMCursor().nextNode())
					throw new TypeError(XMLMessages.createXMLMessage(	
							"NOT_SINGLETON",new Object []{}));
			}
			return this.getCurrentItem();
		}
		/**
		 * True only for a non-empty cursor at position 1 whose clone cannot step further.
		 */
		public boolean    isSingleton() 
		{
			if(this.isEmpty())
				return false;
			if(this.getCurrentPos()<2)
			{
				 return !this.cloneXDMCursor().nextNode();
			}
			else
				return false;
		}
		public boolean next()
		{
			return nextNode();
		}
		public void reset()
		{
			resetIteration();
		}
		public XSequence setAtomized()
		{
			m_atomizedSequence = true;
			return this;
		}
		public boolean setCurrentPosition(int nodeIndex)
		{
			return setCurrentPos(nodeIndex);
		}
		
		
		/**
		 * Any failure while fetching the manager gives null.
		 */
		public XDMManager getXDMManager()
		{
			try {
				return m_mgr.getManagerFactory().get (XDMManagerDTM.class);
			} catch (Exception e) {
				return null;
			}
		}

		
		// Schema Type Validation extensions:

		public boolean isNilled()
		{
			// Only element nodes are asked; the schema override table decides whether they are
			// nilled.
			if (getNodeType() == 1 && this._nodeID != -1)
				return m_schemaTypeOverride.isNilled(this._nodeID);
			return false;
		}

		public boolean isNodeSchemaType(char [] typeURI, char[] typeName)
		{
			return isNodeSchemaType(new String(typeURI),new String(typeName));
		}	

		/**
		 * Returns quietly only when the node's schema type is the XML Schema type named by target
		 * and the sequence is atomized; otherwise it throws TypeError.
		 */
		protected void checkForRuntimeTypeError (final int target)
		{
			if (_isNodeSchemaType(this._nodeID,getNodeType(),"http://www.w3.org/2001/XMLSchema",XType.getLocalNameFromType(target))
					&& m_atomizedSequence)
				return;
			_isNodeSchemaType(this._nodeID,getNodeType(),"http://www.w3.org/2001/XMLSchema",XType.getLocalNameFromType(target));

			throw new TypeError ();
		}

		/**
		 * After the schema check, casts the string value to boolean with CastLibrary.
		 */
		public boolean      getCurrentItemAsBoolean () throws TypeError
		{
			checkForRuntimeTypeError (1);
			int type = getNodeType();
			if (type == 8 && type == 7)
			{
				throw new TypeError();
			}

			return CastLibrary.toBoolean(getStringValueX());
		}
		public BigDecimal    getCurrentItemAsDecimal () throws TypeError
		{
			checkForRuntimeTypeError (9);
			int type = getNodeType();
			if (type == 8 && type == 7)
			{
				throw new TypeError();
			}
			// Element 1 of the parser's result array is taken as the value.
			return LibraryUtilities.parseDecimalfromStr(getStringValueX().toCharArray())[1];
		}
		public double       getCurrentItemAsDouble () throws TypeError
		{
			checkForRuntimeTypeError (2);
			int type = getNodeType();
			if (type == 8 && type == 7)
			{
				throw new TypeError();
			}
			return LibraryUtilities.parseDoublefromStr(getStringValueX().toCharArray())[1];
		}
		public float        getCurrentItemAsFloat () throws TypeError
		{
			checkForRuntimeTypeError (8);
			int type = getNodeType();
			if (type == 8 && type == 7)
			{
				throw new TypeError();
			}
			return LibraryUtilities.parseFloatfromStr(getStringValueX().toCharArray())[1];
		}
		public BigInteger    getCurrentItemAsInteger () throws TypeError
		{
			checkForRuntimeTypeError (10);
			int type = getNodeType();
			if (type == 8 && type == 7)
			{
				throw new TypeError();
			}

			return CastLibrary.toInteger(getStringValueX());			
		}
		/**
		 * A first part of 1 goes to the not-implemented assertion and gives Integer.MIN_VALUE if
		 * that returns; otherwise element 1 is the value.
		 */
		public int          getCurrentItemAsInt ()
		{
			checkForRuntimeTypeError (10);
			int []intParts = LibraryUtilities.parseIntegerfromStr(getStringValueX().toCharArray());

			if(intParts[0]==1)
			{
				Assert.assertNotImplemented();
				return Integer.MIN_VALUE;
			}
			return intParts[1];
		}
		public XDMNode       getCurrentItemAsNode () throws TypeError
		{ 
			return this;
		}		
		public String       getCurrentItemAsString () throws TypeError
		{ 
			// After the schema check the string value is returned as it is.
			checkForRuntimeTypeError (3);
			return getStringValueX();
		}
		public byte []      getCurrentItemAsBase64Binary ( )
		{
			checkForRuntimeTypeError (6);	
			return LibraryUtilities.parseBase64Binary(getStringValueX().toCharArray());
		}
		public int []       getCurrentItemAsDate ( )
		{
			checkForRuntimeTypeError (17);
			return LibraryUtilities.parseDate(getStringValueX().toCharArray());
		}
		public int []       getCurrentItemAsDateTime ( )
		{
			checkForRuntimeTypeError (15);
			return LibraryUtilities.parseDateTime( getStringValueX().toCharArray() );
		}
		public int []       getCurrentItemAsDay ( )
		{
			checkForRuntimeTypeError (21);
			return LibraryUtilities.parseGDay(getStringValueX().toCharArray());
		}
		public int []       getCurrentItemAsMonth ( )
		{
			checkForRuntimeTypeError (22);
			return LibraryUtilities.parseGMonth( getStringValueX().toCharArray());
		}
		public int []       getCurrentItemAsMonthDay ( )
		{
			checkForRuntimeTypeError (20);
			return LibraryUtilities.parseGMonthDay(  getStringValueX().toCharArray() );
		}
		public int []       getCurrentItemAsDuration ( )
		{
			checkForRuntimeTypeError (14);
			return LibraryUtilities.parseDuration( getStringValueX().toCharArray() );
		}
		public int []    getCurrentItemAsDayTimeDuration ()
		{
			int intParts[];
			checkForRuntimeTypeError (24);			
			intParts = LibraryUtilities.parseDayTimeDuration( getStringValueX().toCharArray() );
			return intParts;
		}
		public byte []      getCurrentItemAsHexBinary ( )
		{
			checkForRuntimeTypeError (7);			
			return LibraryUtilities.parseHexBinary( getStringValueX().toCharArray() );
		}
		public QName        getCurrentItemAsQName () 
		{
			checkForRuntimeTypeError (12);
			return getQNameOrNotationValue();
		}
		public QName        getCurrentItemAsNotation ()
		{
			checkForRuntimeTypeError (13);
			return getQNameOrNotationValue();
		}
		/**
		 * Helper for {@link #getCurrentItemAsNotation()} and
		 * {@link #getCurrentItemAsQName()} which are identical
		 */
		protected QName getQNameOrNotationValue() 
		{
			String rawValue = this.getStringValueX();
			
			// The prefix is resolved against the namespaces in scope at this node.
			
			String strQName = rawValue;
			String prefix = Util.getPrefix(strQName);
			String localName = Util.getLocalName(strQName);
			String namespace = XDMCursorDTM.lookupNamespaceURI(this, prefix);
			
			// javax.xml.namespace.QName takes namespace, local name and prefix in that order.
			QName qName = new QName(namespace, localName, prefix);
			return qName;
		}
		public int []       getCurrentItemAsTime ( )
		{
			checkForRuntimeTypeError (16);
			return LibraryUtilities.parseTime(  getStringValueX().toCharArray() );
		}
		/**
		 * A malformed URI is reported as TypeError instead of the URI exception.
		 */
		public URI          getCurrentItemAsURI () 
		{ 
			checkForRuntimeTypeError (11);
			
			try
			{
				return new URI(getStringValueX());
			}
			catch (URI.MalformedURIException ex)
			{
				throw new TypeError();
			} 
		}
		public int []       getCurrentItemAsYear ( )
		{ 
			checkForRuntimeTypeError (19);
			return LibraryUtilities.parseGYear( getStringValueX().toCharArray() );
		}
		public int []       getCurrentItemAsYearMonth ( )
		{ 
			checkForRuntimeTypeError (18);
			return LibraryUtilities.parseGYearMonth(  getStringValueX().toCharArray() );
		}
		public int []       getCurrentItemAsYearMonthDuration ( )
		{ 
			checkForRuntimeTypeError (23);
			return LibraryUtilities.parseYearMonthDuration(getStringValueX().toCharArray() );
		}
		
		// Compatibility primitives:
		
		public int        getDocNumber ()
		{
			// Delegates to the node base, so cursors report the DTM's shared document number.
			return super.getDocNumber();
		}
    }
}
