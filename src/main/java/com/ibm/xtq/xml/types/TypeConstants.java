package com.ibm.xtq.xml.types;

/**
 * Marker for classes that work with the primitive type ids of {@link Type}.
 */
public interface TypeConstants {
}
