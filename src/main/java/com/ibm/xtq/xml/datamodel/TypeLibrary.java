package com.ibm.xtq.xml.datamodel;

import com.ibm.xtq.xml.types.ItemType;
import com.ibm.xtq.xml.types.TypeError;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Reads an item as the Java value of a required type; a node is read through its string value.
 */
public final class TypeLibrary {
	private TypeLibrary() {
	}

	public static String asString(XItem item) throws TypeError {
		if (item instanceof XNode) return item.getCurrentItemAsNode().getStringValueX();
		return item.getCurrentItemAsString();
	}

	public static BigInteger asInteger(XItem item) throws TypeError {
		return item.getCurrentItemAsInteger();
	}

	public static BigDecimal asDecimal(XItem item) throws TypeError {
		return item.getCurrentItemAsDecimal();
	}

	public static float asFloat(XItem item) throws TypeError {
		return item.getCurrentItemAsFloat();
	}

	public static double asDouble(XItem item) throws TypeError {
		return item.getCurrentItemAsDouble();
	}

	public static boolean asBoolean(XItem item) throws TypeError {
		return item.getCurrentItemAsBoolean();
	}

	/** The item as a value of type; a node is atomized first (untyped). */
	public static XItem asTypedValue(XItem item, ItemType type, boolean allowEmpty) throws TypeError {
		if (item == null) {
			if (allowEmpty) return null;
			throw new TypeError();
		}
		if (item instanceof XNode) item = new XUntypedAtomic(asString(item));
		return item.getCurrentItemAsTypedValue(type);
	}
}
