package com.ibm.xylem.interpreter;

/**
 * A stream of tagged values (elements of a tag type).
 */
public class TagStream extends ListStream {
}
