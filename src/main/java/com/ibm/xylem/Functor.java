package com.ibm.xylem;

/**
 * A parameterized module held by a module; the module passes its type checking, reduction and
 * printing on to it.
 */
public abstract class Functor {
    public abstract String getName();

    public abstract void typeCheck() throws TypeCheckException;

    public abstract void reduce();

    public abstract void clearTypeInformation();

    public abstract void toString(PrettyPrinter printer, int level);
}
