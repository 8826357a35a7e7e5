/*
 * Builds the fixed item-type tree: item() is the root, with xs:anyAtomicType and node() under it,
 * the atomic primitives under anyAtomicType and the node kinds under node().
 * ItemType.isDerivedFrom and typeMatchesWithPromotion walk these base links, so where a type hangs
 * decides how it matches. Each base is declared above its subtypes, because static fields
 * initialize in textual order.
 */
package com.ibm.xtq.xml.types;

/**
 * The item types of the data model.
 */
public final class Type {
	/**
	 * Holds constants only, so it has no instances.
	 */
	private Type() {
	}

	public static final ItemType ITEM = new ItemType(60, "item()", null);
	public static final ItemType ANYATOMICTYPE = new ItemType(59, "xs:anyAtomicType", ITEM);
	/**
	 * A sibling of xs:string, not a subtype: UNTYPEDATOMIC.typeMatchesWithPromotion(STRING) gives
	 * 0.
	 */
	public static final ItemType UNTYPEDATOMIC = new ItemType(0, "xs:untypedAtomic", ANYATOMICTYPE);
	public static final ItemType STRING = new ItemType(1, "xs:string", ANYATOMICTYPE);
	public static final ItemType FLOAT = new ItemType(2, "xs:float", ANYATOMICTYPE);
	public static final ItemType DOUBLE = new ItemType(3, "xs:double", ANYATOMICTYPE);
	public static final ItemType DECIMAL = new ItemType(4, "xs:decimal", ANYATOMICTYPE);
	/**
	 * Sits under DECIMAL, so INTEGER matches DECIMAL as 1 and DOUBLE or FLOAT as 3, while DECIMAL
	 * against INTEGER gives 2.
	 */
	public static final ItemType INTEGER = new ItemType(5, "xs:integer", DECIMAL);
	public static final ItemType DURATION = new ItemType(6, "xs:duration", ANYATOMICTYPE);
	/**
	 * Both duration subtypes match DURATION as 1, and neither matches the other.
	 */
	public static final ItemType YEARMONTHDURATION = new ItemType(7, "xs:yearMonthDuration", DURATION);
	public static final ItemType DAYTIMEDURATION = new ItemType(8, "xs:dayTimeDuration", DURATION);
	public static final ItemType DATETIME = new ItemType(9, "xs:dateTime", ANYATOMICTYPE);
	public static final ItemType TIME = new ItemType(10, "xs:time", ANYATOMICTYPE);
	public static final ItemType DATE = new ItemType(11, "xs:date", ANYATOMICTYPE);
	public static final ItemType GYEARMONTH = new ItemType(12, "xs:gYearMonth", ANYATOMICTYPE);
	public static final ItemType GYEAR = new ItemType(13, "xs:gYear", ANYATOMICTYPE);
	public static final ItemType GMONTHDAY = new ItemType(14, "xs:gMonthDay", ANYATOMICTYPE);
	public static final ItemType GDAY = new ItemType(15, "xs:gDay", ANYATOMICTYPE);
	public static final ItemType GMONTH = new ItemType(16, "xs:gMonth", ANYATOMICTYPE);
	public static final ItemType BOOLEAN = new ItemType(17, "xs:boolean", ANYATOMICTYPE);
	public static final ItemType BASE64BINARY = new ItemType(18, "xs:base64Binary", ANYATOMICTYPE);
	public static final ItemType HEXBINARY = new ItemType(19, "xs:hexBinary", ANYATOMICTYPE);
	public static final ItemType ANYURI = new ItemType(20, "xs:anyURI", ANYATOMICTYPE);
	public static final ItemType QNAME = new ItemType(21, "xs:QName", ANYATOMICTYPE);
	public static final ItemType NOTATION = new ItemType(22, "xs:NOTATION", ANYATOMICTYPE);

	/**
	 * Node ids 52 to 58 differ from the node kind numbers of XDMNode, where an element is 1.
	 */
	public static final ItemType NODE = new ItemType(52, "node()", ITEM);
	public static final ItemType DOCUMENT = new ItemType(53, "document-node()", NODE);
	public static final ItemType ELEMENT = new ItemType(54, "element()", NODE);
	public static final ItemType ATTRIBUTE = new ItemType(55, "attribute()", NODE);
	public static final ItemType TEXT = new ItemType(56, "text()", NODE);
	public static final ItemType PI = new ItemType(57, "processing-instruction()", NODE);
	public static final ItemType COMMENT = new ItemType(58, "comment()", NODE);
}
