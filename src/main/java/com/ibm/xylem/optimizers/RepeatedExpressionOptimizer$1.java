/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.ibm.xylem.optimizers;

class RepeatedExpressionOptimizer$1 {
}
