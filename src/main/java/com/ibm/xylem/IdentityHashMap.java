package com.ibm.xylem;

/**
 * A map whose keys are told apart by identity, not by equals: for instructions and match arms
 * that are equal in value but distinct in the tree.
 */
public class IdentityHashMap extends java.util.IdentityHashMap {
    private static final long serialVersionUID = 1L;
}
