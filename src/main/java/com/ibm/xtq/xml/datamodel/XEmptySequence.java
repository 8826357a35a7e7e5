/*
 * Represents the empty sequence as one shared XSequence that has no items. Iteration never
 * advances, position setters fail, and the current item and its type are null. Each typed accessor
 * throws TypeError because there is no item to convert. getSingleton returns null only when the
 * caller allows an absent value. clone and setAtomized hand back this same object.
 */
package com.ibm.xtq.xml.datamodel;

import org.apache.xml.utils.URI;
import com.ibm.xtq.xml.types.ItemType;
import com.ibm.xtq.xml.types.TypeError;
import com.ibm.xtq.xml.xdm.XDMNode;

import java.math.BigDecimal;
import java.math.BigInteger;

import javax.xml.namespace.QName;

public final class XEmptySequence
	implements XSequence
{

	/**
	 * Created once at class load; getInstance returns this object.
	 */
	public static final XEmptySequence m_instance = new XEmptySequence();


	/**
	 * Protected on a final class, so only code in this package can create another instance.
	 */
	protected XEmptySequence()
	{
	}


	public static XEmptySequence getInstance()
	{
		return m_instance;
	}
	
	public boolean isEmpty()
	{
		return true;
	}
	
	public int getLength()
	{
		return 0;
	}


	public Object clone()
		throws CloneNotSupportedException
	{
		return this;
	}


	public XSequence setAtomized()
	{
		return this;
	}


	public boolean isSingleton()
	{
		return false;
	}


	/**
	 * Always false, so a loop driven by next() runs its body zero times.
	 */
	public boolean next()
	{
		return false;
	}


	public void resetIteration()
	{
	}


	public int getCurrentPos()
	{
		return 0;
	}


	/**
	 * No position is valid, so each request fails and getCurrentPos stays 0.
	 */
	public boolean setCurrentPos(int pos)
	{
		return false;
	}


	public XItem getCurrentItem()
	{
		return null;
	}


	public ItemType getCurrentItemType()
	{
		return null;
	}


	public XItem getSingleton(boolean optional)
		throws TypeError
	{
		// An optional singleton may be absent, so null stands for no item. A required one fails
		// with a TypeError that has no message.
		if (optional)
			return null;
		throw new TypeError();
	}
	
	public String getCurrentItemAsString()
	    throws TypeError
	{
	    throw new TypeError(); 
	}
	
	public BigInteger getCurrentItemAsInteger()
	    throws TypeError
	{
	    throw new TypeError(); 
	}
	
	public BigDecimal getCurrentItemAsDecimal()
	    throws TypeError
	{
	    throw new TypeError(); 
	}

	public float getCurrentItemAsFloat()
	    throws TypeError
	{
	    throw new TypeError(); 
	}
	
	public double getCurrentItemAsDouble()
	    throws TypeError
	{
	    throw new TypeError(); 
	}

	public boolean getCurrentItemAsBoolean()
	    throws TypeError
	{
	    throw new TypeError(); 
	}

	public XDMNode getCurrentItemAsNode()
	    throws TypeError
	{
	    throw new TypeError(); 
	}
	
	public XItem getCurrentItemAsTypedValue(ItemType returnedType)
	    throws TypeError
	{
	    throw new TypeError(); 
	}	


	public int typeMatches(ItemType type, int pass)
	{
		//empty sequence matches only in passes 2 and 4
		return (pass == 2 || pass == 4) ? 1 : 0;
	}
    //toJava APIs
	public byte[] getCurrentItemAsBase64Binary(){
	    // These accessors declare no exception, so TypeError must be unchecked. Like the accessors
	    // above, each throws because there is no current item.
	    throw new TypeError(); 
	}
	public int[] getCurrentItemAsDate(){
	    throw new TypeError(); 
	}
	public int[] getCurrentItemAsDateTime(){
	    throw new TypeError(); 
	}
	public int[] getCurrentItemAsDay(){
	    throw new TypeError(); 
	}
	public int[] getCurrentItemAsDuration(){
	    throw new TypeError(); 
	}
	public int[] getCurrentItemAsDayTimeDuration(){
	    throw new TypeError(); 
	}
	public byte[] getCurrentItemAsHexBinary(){
	    throw new TypeError(); 
	}
	public int[] getCurrentItemAsMonth(){
	    throw new TypeError(); 
	}
	public int[] getCurrentItemAsMonthDay(){
	    throw new TypeError(); 
	}
	public QName getCurrentItemAsQName(){
	    throw new TypeError(); 
	}
	public QName getCurrentItemAsNotation(){
	    throw new TypeError(); 
	}
	public int[] getCurrentItemAsTime(){
	    throw new TypeError(); 
	}
	public int getCurrentItemAsInt(){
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
}
