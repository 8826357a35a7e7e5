package com.ibm.xylem.annot;

/**
 * The annotation analysis' table of the specialisations of functions and lambdas it has
 * analysed.
 */
public class AnnotationTable
{
    public AnnotationTable()
    {
    }
}
