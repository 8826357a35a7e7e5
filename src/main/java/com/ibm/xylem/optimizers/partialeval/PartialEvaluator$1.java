/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.ibm.xylem.optimizers.partialeval;

class PartialEvaluator$1 {
}
