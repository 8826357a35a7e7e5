/*
 * Moves a cursor over a sequence with next, resetIteration and setCurrentPos, and reads the item
 * under it as an XItem or, through the getCurrentItemAs methods, as a Java value. Date and time
 * fields come back as int arrays. Because XItem extends this interface, a single item is also a
 * sequence whose accessors read the item itself, as XAnyURI.getCurrentItemAsString and
 * XBoolean.getCurrentItemAsBoolean do. TypeLibrary reads values through these accessors.
 */
package com.ibm.xtq.xml.datamodel;

import org.apache.xml.utils.URI;
import com.ibm.xtq.xml.types.ItemType;
import com.ibm.xtq.xml.types.TypeError;
import com.ibm.xtq.xml.xdm.XDMNode;

import java.math.BigDecimal;
import java.math.BigInteger;

import javax.xml.namespace.QName;

/**
 * An XDM sequence seen as an iteration over its items; the getCurrentItemAs* accessors read the
 * current item as a Java value of the named type. Positions count from 1.
 */
public interface XSequence extends Cloneable {
	boolean isEmpty();
	boolean isSingleton();
	int getLength();
	boolean next();
	void resetIteration();
	int getCurrentPos();
	boolean setCurrentPos(int pos);
	XItem getCurrentItem();
	ItemType getCurrentItemType();
	XItem getSingleton(boolean allowEmpty) throws TypeError;
	int typeMatches(ItemType type, int occurrence);
	XSequence setAtomized();
	/**
	 * Redeclared here so callers can clone through the interface, since Object.clone is protected.
	 */
	Object clone() throws CloneNotSupportedException;

	String getCurrentItemAsString() throws TypeError;
	boolean getCurrentItemAsBoolean() throws TypeError;
	BigInteger getCurrentItemAsInteger() throws TypeError;
	BigDecimal getCurrentItemAsDecimal() throws TypeError;
	float getCurrentItemAsFloat() throws TypeError;
	double getCurrentItemAsDouble() throws TypeError;
	XDMNode getCurrentItemAsNode() throws TypeError;
	/**
	 * TypeLibrary.asTypedValue calls this after wrapping a node's string value in an
	 * XUntypedAtomic.
	 */
	XItem getCurrentItemAsTypedValue(ItemType type) throws TypeError;
	byte[] getCurrentItemAsBase64Binary();
	int[] getCurrentItemAsDate();
	int[] getCurrentItemAsDateTime();
	int[] getCurrentItemAsDay();
	int[] getCurrentItemAsDuration();
	int[] getCurrentItemAsDayTimeDuration();
	byte[] getCurrentItemAsHexBinary();
	int[] getCurrentItemAsMonth();
	int[] getCurrentItemAsMonthDay();
	QName getCurrentItemAsQName();
	QName getCurrentItemAsNotation();
	int[] getCurrentItemAsTime();
	int getCurrentItemAsInt();
	URI getCurrentItemAsURI();
	int[] getCurrentItemAsYear();
	int[] getCurrentItemAsYearMonth();
	int[] getCurrentItemAsYearMonthDuration();
}
