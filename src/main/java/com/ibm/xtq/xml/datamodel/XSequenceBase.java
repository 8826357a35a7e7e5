/*
 * Gives sequence implementations shared behaviour built on an iteration cursor: next() advances
 * it, resetIteration() rewinds it and getCurrentItem() reads it. isSingleton steps the cursor and
 * rewinds it, and typeMatches walks every item before rewinding. Conversions of the current item
 * to string, numbers, boolean and typed values go through TypeLibrary. Calendar, binary, QName,
 * NOTATION, URI and int conversions throw TypeError unless a subclass overrides them. getLength
 * and getCurrentPos return 0 here, so a subclass that does not override getLength is always
 * treated as empty.
 */
package com.ibm.xtq.xml.datamodel;

import org.apache.xml.utils.URI;
import com.ibm.xtq.xml.types.ItemType;
import com.ibm.xtq.xml.types.TypeError;
import com.ibm.xtq.xml.xdm.XDMNode;
import com.ibm.xtq.xml.xdm.res.XMLMessages;

import java.math.BigDecimal;
import java.math.BigInteger;

import javax.xml.namespace.QName;

public abstract class XSequenceBase implements XSequence {
	
	public boolean isEmpty() { 
		return (getLength() == 0);
	}
	
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	/**
	 * Returns this sequence unchanged.
	 * 
	 * @return XSequence
	 */
	public XSequence setAtomized() {
		return this;
	}
	
	/**
	 * Assumes the cursor sits on the first item: once getLength() is above 0, one successful
	 * next() proves that a second item exists. Both non-empty paths rewind before returning.
	 */
	public boolean isSingleton() {
		if (isEmpty())	return false;
		
		if (next()) { // a further item means more than one
			resetIteration();
			return false;
		}
		
		resetIteration();
		return true;
	}
	
	/**
	 * Sets the current position of the iterator.
	 * 
	 * @param pos the 1-based position to move to
	 * @return Boolean, true if succeed, else false.
	 */
	public boolean setCurrentPos(int pos) {
		// Example: at position 5, asking for 3 rewinds and calls next() twice. At position 2,
		// asking for 5 calls next() three times and returns false if any of those calls fails.
		if(pos < 1) return false;
		
		int curPos = getCurrentPos();
		if (curPos > pos) {
			resetIteration();
			for (int i=1; i<pos; i++)	next();
		} else if (curPos < pos) {
			for (int i=curPos; i<pos; i++) {
				if (! next()) return false;
			}
		}
		
		return true;
	}

	public byte[] getCurrentItemAsBase64Binary() {
		throw new TypeError();
	}
	
	public int[] getCurrentItemAsDate() {
		throw new TypeError();
	}
	
	public int[] getCurrentItemAsDateTime() {
		throw new TypeError();
	}

	public int[] getCurrentItemAsDay() {
		throw new TypeError();
	}

	public int[] getCurrentItemAsDuration() {
		throw new TypeError();
	}

	public int[] getCurrentItemAsDayTimeDuration() {
		throw new TypeError();
	}

	public byte[] getCurrentItemAsHexBinary() {
		throw new TypeError();
	}


	public int[] getCurrentItemAsMonth() {
		throw new TypeError();
	}
	
	public int[] getCurrentItemAsMonthDay() {
		throw new TypeError();
	}
	
	public QName getCurrentItemAsQName() {
		throw new TypeError();
	}
	
	public QName getCurrentItemAsNotation() {
		throw new TypeError();
	}

	public int[] getCurrentItemAsTime() {
		throw new TypeError();
	}
	
	public int getCurrentItemAsInt() {
		throw new TypeError();
	}
	 
	public URI getCurrentItemAsURI(){
		throw new TypeError();
	}

	public int[] getCurrentItemAsYear(){
		throw new TypeError();
	}
	
	public int[] getCurrentItemAsYearMonth(){
		throw new TypeError();
	}

	public int[] getCurrentItemAsYearMonthDuration(){
		throw new TypeError();
	}
	
	public int getCurrentPos() {
		return 0;
	}
	
	public int getLength() {
		return 0;
	}
	
	public ItemType getCurrentItemType() {
		XItem CI = getCurrentItem();
		return CI.getType();
	}
	
	/**
	 * A lone item is returned. An empty sequence gives null only when allowEmpty is true. An empty
	 * sequence with allowEmpty false, or two or more items, throws TypeError with the
	 * NOT_SINGLETON message.
	 */
	public XItem getSingleton(boolean allowEmpty) throws TypeError {
		// single
		if(isSingleton()){
			return getCurrentItem();
		}else if(allowEmpty && isEmpty()
		){
			return null;
		}
		// error
		throw new TypeError(XMLMessages.createXMLMessage("NOT_SINGLETON", new Object[0]));
	}
	
	public String getCurrentItemAsString() throws TypeError {
		return TypeLibrary.asString(getCurrentItem());
	}
	
	public BigInteger getCurrentItemAsInteger() throws TypeError {
		return TypeLibrary.asInteger(getCurrentItem());
	}
	
	public BigDecimal getCurrentItemAsDecimal() throws TypeError {
		return TypeLibrary.asDecimal(getCurrentItem());
	}
	
	public float getCurrentItemAsFloat() throws TypeError {
		return TypeLibrary.asFloat(getCurrentItem());
	}
	
	public double getCurrentItemAsDouble() throws TypeError {
		return TypeLibrary.asDouble(getCurrentItem());
	}
	
	public boolean getCurrentItemAsBoolean() throws TypeError {
		return TypeLibrary.asBoolean(getCurrentItem());
	}
	
	/**
	 * Only XNode items convert; any other item throws TypeError.
	 */
	public XDMNode getCurrentItemAsNode() throws TypeError {
		XItem I = getCurrentItem();
		if (I instanceof XNode) {
			XNode N = (XNode) I;
			return N.getCurrentItemAsNode();			
		}
		throw new TypeError();
	}

	public XItem getCurrentItemAsTypedValue(ItemType type) throws TypeError {	
		 
		return TypeLibrary.asTypedValue(getCurrentItem(), type, false);
	}

	
	/**
	 * A promotion result of 2 is treated the same as 0; 1, 3 and any other value pass through
	 * unchanged.
	 */
	private int getTypeMatchesResult(ItemType type1, ItemType type2){
		int result = type1.typeMatchesWithPromotion(type2);

		return (result == 0 || result == 2) ? 0 : result;
	}
	
	/**
	 * In the default branch, items scoring 1, 3 and 1 give 3, and the first item scoring 0 returns
	 * 0 at once, before resetIteration is reached. An empty sequence gives 1 only when expectR is
	 * 2. Branch 4 accepts an empty sequence, and branch 1 does not.
	 */
	public int typeMatches(ItemType expectT, int expectR){

		switch(expectR){
		case 1:{
			return isSingleton() ? getTypeMatchesResult(getCurrentItemType(), expectT) : 0;
		}
		case 4:{
			if(isSingleton()){
				return getTypeMatchesResult(getCurrentItemType(), expectT);
			} else{
				return isEmpty() ? 1 : 0;
			}
		}
		default:{
			if(isEmpty()){
				return expectR == 2 ? 1 : 0;
			} else{
				// every item must match; a result of 3 from any item is kept
				int rst2IO = 1;
				do{
					int tmp = getTypeMatchesResult(getCurrentItemType(), expectT);

					if(tmp == 0) return 0;
					
					if(tmp == 3) rst2IO = tmp;
				} while (next());
				
				resetIteration();
			
				return rst2IO;
			}
		}
		}//end-of-switch//
	}
}
