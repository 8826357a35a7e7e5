package com.ibm.xtq.xml.types;

/**
 * An XDM item type. The id of an atomic type is its primitive id (0 xs:untypedAtomic ... 22
 * xs:NOTATION, as XItemBase.toType numbers them); node kinds have ids from 50 on. Each type knows
 * the type it derives from.
 */
public class ItemType {
	/** The type of the empty sequence. */
	public static final ItemType EMPTY = new ItemType(-1, "empty-sequence()", null);

	private final int m_id;
	private final String m_name;
	private final ItemType m_base;

	ItemType(int id, String name, ItemType base) {
		m_id = id;
		m_name = name;
		m_base = base;
	}

	public int getId() {
		return m_id;
	}

	/**
	 * True when this type is other or derives from it.
	 */
	public boolean isDerivedFrom(ItemType other) {
		for (ItemType t = this; t != null; t = t.m_base)
			if (t == other) return true;
		return false;
	}

	/**
	 * 1 when this type matches expected as is, 3 when it matches after numeric promotion
	 * (integer or decimal to float or double, float to double), 2 when only a subtype of this type
	 * can match expected, 0 when it cannot match.
	 */
	public int typeMatchesWithPromotion(ItemType expected) {
		if (isDerivedFrom(expected)) return 1;
		if ((expected == Type.DOUBLE && (isDerivedFrom(Type.DECIMAL) || this == Type.FLOAT))
				|| (expected == Type.FLOAT && isDerivedFrom(Type.DECIMAL)))
			return 3;
		if (expected.isDerivedFrom(this)) return 2;
		return 0;
	}

	public String toString() {
		return m_name;
	}
}
