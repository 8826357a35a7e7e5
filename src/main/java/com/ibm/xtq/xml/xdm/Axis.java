package com.ibm.xtq.xml.xdm;

/**
 * Axis numbers of the data model: 0 to 13 in the order of NAMES (0 ancestor ... 13 self), 19 root,
 * 20 a filtered list, 21 empty, 22 namespace without the xml declaration.
 */
public final class Axis {
	private Axis() {
	}

	private static final String[] NAMES = { "ancestor", "ancestor-or-self", "attribute", "child", "descendant",
			"descendant-or-self", "following", "following-sibling", "namespace-decls", "namespace", "parent",
			"preceding", "preceding-sibling", "self", "all-from-node", "preceding-and-ancestor", "all",
			"descendants-from-root", "descendants-or-self-from-root", "root", "filtered-list", "empty",
			"namespace-no-xml-decl" };

	/** The axis name; 99 is the namespace declarations of the element itself. */
	public static String getName(int axis) {
		if (axis == 99) return "namespace-within-element";
		return axis >= 0 && axis < NAMES.length ? NAMES[axis] : "axis " + axis;
	}
}
