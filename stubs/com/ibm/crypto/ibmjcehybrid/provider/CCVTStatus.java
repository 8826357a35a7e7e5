// Stand-in for the crypto-card status service (a native library) that TableObject asks which crypto
// cards and assists are present. No card is present here, so it leaves every flag as it is (false).
package com.ibm.crypto.ibmjcehybrid.provider;

class CCVTStatus {

    CCVTStatus() {
    }

    /** Would set TableObject's Is*Present flags from the cards found; with no cards, none is set. */
    void SetupCardInformation(TableObject tableObject) {
    }
}
