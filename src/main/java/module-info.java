/**
 * Exports the package and offers ZERTJSSE as a java.security.Provider service.
 */
module zertjsse {
    requires java.base;
    requires java.logging;
    requires EZBCPPMJ;

    exports com.ibm.zertjsse;

    provides java.security.Provider
            with com.ibm.zertjsse.ZERTJSSE;

}
