package com.ibm.security.auth;

import java.io.Serializable;
import java.security.Principal;

/**
 * A user name, as put into a Subject by JAASLoginModule.
 * Two principals are equal when their names are.
 */
public final class UsernamePrincipal implements Principal, Serializable {
    private static final long serialVersionUID = 1L;

    private final String name;

    public UsernamePrincipal(String name) {
        if (name == null) {
            throw new NullPointerException("name");
        }
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean equals(Object o) {
        return o instanceof UsernamePrincipal && name.equals(((UsernamePrincipal) o).name);
    }

    public int hashCode() {
        return name.hashCode();
    }

    public String toString() {
        return "UsernamePrincipal: " + name;
    }
}
