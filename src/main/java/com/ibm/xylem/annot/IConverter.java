package com.ibm.xylem.annot;

/**
 * An annotation that converts the instructions computing the values it annotates (see
 * meta.MetaAnnotation).
 */
public interface IConverter
{
}
