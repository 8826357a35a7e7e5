package com.ibm.security.auth;

import java.io.Serializable;
import java.security.Principal;

/**
 * An OS/390 user id, as put into a Subject by OS390LoginModule.
 * Two principals are equal when their names are.
 */
public final class OS390UserPrincipal implements Principal, Serializable {
    private static final long serialVersionUID = 1L;

    private final String name;

    public OS390UserPrincipal(String name) {
        if (name == null) {
            throw new NullPointerException("name");
        }
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean equals(Object o) {
        return o instanceof OS390UserPrincipal && name.equals(((OS390UserPrincipal) o).name);
    }

    public int hashCode() {
        return name.hashCode();
    }

    public String toString() {
        return "OS390UserPrincipal: " + name;
    }
}
