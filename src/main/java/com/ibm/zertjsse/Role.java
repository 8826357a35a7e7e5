/*
 * Defines the two connection roles, CLIENT and SERVER, as plain enum constants.
 */
package com.ibm.zertjsse;

public enum Role {
    CLIENT, SERVER
}
