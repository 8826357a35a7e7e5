/*
 * Checks how a best-provider table picks a provider from an ordered list. It skips the
 * IBMJCEHYBRID entry and any provider invalidated by its exact name. It drops its invalidations on
 * doReset or after a run of lookups.
 */
package com.ibm.crypto.ibmjcehybrid.provider;

import static org.junit.jupiter.api.Assertions.*;

import java.security.Provider;
import java.util.List;
import org.junit.jupiter.api.Test;

/** The failover rules of the best-provider table: order, invalidation, reset. */
class TableObjectTest {

    /**
     * Provider's constructors are protected, so an empty anonymous subclass is the shortest way to
     * get a provider with just a name.
     */
    static Provider p(String name) {
        return new Provider(name, "1", "") { };
    }

    @Test
    void bestProviderFollowsOrderSkippingHybridAndInvalidated() {
        TableObject t = new TableObject("Cipher.AES", List.of(p("IBMJCEHYBRID"), p("IBMJCECCA"), p("IBMJCE")));
        assertEquals("IBMJCECCA", t.getBestProvider());
        t.invalidateProvider("ibmjcecca"); // names of failures match case-sensitively
        assertEquals("IBMJCECCA", t.getBestProvider());
        t.invalidateProvider("IBMJCECCA");
        assertEquals("IBMJCE", t.getBestProvider());
        t.invalidateProvider("IBMJCE");
        // With every non-hybrid provider invalidated, the current best is null; the hybrid entry
        // is never a fallback.
        assertNull(t.getCurrentBestProvider());
        t.doReset();
        assertEquals("IBMJCECCA", t.getCurrentBestProvider());
    }

    @Test
    void everyFifthLookupForgetsFailures() {
        TableObject t = new TableObject("MessageDigest.SHA2", List.of(p("IBMJCECCA"), p("IBMJCE")));
        t.invalidateProvider("IBMJCECCA");
        for (int call = 1; call <= 4; call++) {
            assertEquals("IBMJCE", t.getBestProvider(), "call " + call);
        }
        // On this fifth lookup the invalidation has been forgotten, so the first provider in list
        // order is chosen again.
        assertEquals("IBMJCECCA", t.getBestProvider());
    }
}
