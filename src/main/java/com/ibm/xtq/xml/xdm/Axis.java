package com.ibm.xtq.xml.xdm;

/**
 * Axis numbers of the data model.
 */
public final class Axis {
	private Axis() {
	}

	public static final int ANCESTOR = 0, ANCESTORORSELF = 1, ATTRIBUTE = 2, CHILD = 3, DESCENDANT = 4,
			DESCENDANTORSELF = 5, FOLLOWING = 6, FOLLOWINGSIBLING = 7, NAMESPACEDECLS = 8, NAMESPACE = 9,
			PARENT = 10, PRECEDING = 11, PRECEDINGSIBLING = 12, SELF = 13, ROOT = 19, OTHER = 20, EMPTY = 21,
			NAMESPACENOXMLDECL = 22, NAMESPACEWITHINELEMENT = 99;

	private static final String[] NAMES = { "ancestor", "ancestor-or-self", "attribute", "child", "descendant",
			"descendant-or-self", "following", "following-sibling", "namespace-decls", "namespace", "parent",
			"preceding", "preceding-sibling", "self", "all-from-node", "preceding-and-ancestor", "all",
			"descendants-from-root", "descendants-or-self-from-root", "root", "filtered-list", "empty",
			"namespace-no-xml-decl" };

	public static String getName(int axis) {
		if (axis == NAMESPACEWITHINELEMENT) return "namespace-within-element";
		return axis >= 0 && axis < NAMES.length ? NAMES[axis] : "axis " + axis;
	}
}
