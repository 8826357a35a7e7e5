package com.ibm.xylem;

/**
 * Marks an instruction with an effect (evaluated once, or assigning), which optimizers must not
 * duplicate or drop.
 */
public interface IImperativeInstruction {
}
