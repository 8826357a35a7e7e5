package com.ibm.xylem;

/**
 * Makes fresh binding names, for renaming bindings while copying code.
 */
public interface INewNameGenerator {
    Object getNewName();
}
