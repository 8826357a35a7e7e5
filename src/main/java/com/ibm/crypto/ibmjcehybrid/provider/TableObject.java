package com.ibm.crypto.ibmjcehybrid.provider;

import com.ibm.misc.Debug;

import java.security.Provider;

/**
 * This class represents the Best Provider Table.
 */
class TableObject {

    //Debugging Utility instance
    private static Debug debug = Debug.getInstance("ibmjcehybrid");

    //Class Name for this class
    private static final String className = "com.ibm.crypto.ibmjcehybrid.provider.TableObject";

    //local copy of the status object to access the communication driver
    private CCVTStatus status = null;
    private String algorithm = null;
    private java.util.List<Provider> providerList = null;
    private int resetCounter = 0;
    private String bestProvider = null;
    private java.util.List<String> failureList = new java.util.ArrayList<String>();
    /**
     * Every fifth getBestProvider call clears the failure list. The check is an equality test, so
     * the counter must only ever grow by one between resets.
     */
    private int NUMFAILURES_OR_SUCCESSES = 5;

    /**
     * These are per-instance snapshots of the static flags below. They let a change since the last
     * call be detected.
     */
    private boolean PrevIsPCICAPresent = false;
    private boolean PrevIsPCIXCCPresent = false;
    private boolean PrevIsPCICCPresent = false;
    private boolean PrevIsCryptoAssistPresent = false;
    private boolean PrevIsDESCryptoAssistPresent = false;
    private boolean PrevIs3DESCryptoAssistPresent = false;
    private boolean PrevIsSHACryptoAssistPresent = false;
    private boolean PrevIsICSFPresent = false;

    public static boolean IsAvailable = false;
    private static boolean IsPCICAPresent = false;
    private static boolean IsPCIXCCPresent = false;
    private static boolean IsPCICCPresent = false;
    private static boolean IsCryptoAssistPresent = false;
    private static boolean IsDESCryptoAssistPresent = false;
    private static boolean Is3DESCryptoAssistPresent = false;
    private static boolean IsSHACryptoAssistPresent = false;
    private static boolean IsICSFPresent = false;

    static {
        // Throwable is caught because a load failure is an Error. The class still initialises,
        // with IsAvailable left false.
        try {
            System.loadLibrary("status");
            IsAvailable = true;
        } catch (Throwable e) {
            IsAvailable = false;
            if (debug != null) debug.exception (16384L, className, "status", e);
        }
    }

    /**
     * Standard constructor, will create a new TableObject instance for the table
     * of best providers for an algorithm.
     *
     * @param algorithm java.lang.String name of the algorithm this object represents
     * @param providerList java.util.List list of the supported providers
     */
    public TableObject(String algorithm, java.util.List<Provider> providerList) {
        // className is a compile-time constant and therefore an interned string. Every TableObject
        // locks the same object, so all instances share one lock.
        synchronized (className) {
            status = new CCVTStatus();
            this.algorithm = algorithm;
            this.providerList = providerList;
            status.SetupCardInformation( this);

            // The snapshot is taken right after SetupCardInformation, so the first lookup resets
            // only on a change since construction.
            PrevIsPCICAPresent = IsPCICAPresent;
            PrevIsPCIXCCPresent = IsPCIXCCPresent;
            PrevIsPCICCPresent = IsPCICCPresent;
            PrevIsCryptoAssistPresent = IsCryptoAssistPresent;
            PrevIsDESCryptoAssistPresent = IsDESCryptoAssistPresent;
            PrevIs3DESCryptoAssistPresent = Is3DESCryptoAssistPresent;
            PrevIsSHACryptoAssistPresent = IsSHACryptoAssistPresent;
            PrevIsICSFPresent = IsICSFPresent;
        }
    }

    /**
     * This method will return the name of the best provider available.
     */
    public String getBestProvider() {
        if (debug != null) debug.entry (49152L, className, "getBestProvider");

        synchronized (className) {
            // The counter is incremented before the check. Calls 1 to 4 keep past failures; call 5
            // clears them and sets the counter back to 0.
            resetCounter += 1;//increase the reset counter
            doResetIfNeeded();

            java.util.Iterator<Provider> iter = this.providerList.iterator();

            while (iter.hasNext()) {
                Provider provider = iter.next();
                // The own provider is skipped, case-insensitively, so that it is never chosen as
                // its own delegate.
                if (provider.getName().equalsIgnoreCase("IBMJCEHYBRID"))
                    continue; //skip over our provider
                // Failure names are matched with equals, which is case-sensitive. An empty list,
                // or one where every provider is skipped, returns null.
                if (failureList.contains(provider.getName()))
                    continue; //skip over the providers which recently failed
                bestProvider = provider.getName();
                if (debug != null) debug.exit (49152L, className, "getBestProvider", bestProvider);
                return bestProvider;
            }
        }
        if (debug != null) debug.exit (49152L, className, "getBestProvider", null);
        return null;
    }

    /**
     * This uses the same selection as getBestProvider but neither advances the reset counter nor
     * refreshes the hardware state.
     */
    protected String getCurrentBestProvider()
    {
        if (debug != null) debug.entry (49152L, className, "getCurrentBestProvider");

        synchronized (className) {
            java.util.Iterator<Provider> iter = this.providerList.iterator();

            while (iter.hasNext()) {
                Provider provider = iter.next();
                if (provider.getName().equalsIgnoreCase("IBMJCEHYBRID"))
                    continue; //skip over our provider
                if (failureList.contains(provider.getName()))
                    continue; //skip over the providers which recently failed
                bestProvider = provider.getName();
                if (debug != null) debug.exit (49152L, className, "getBestProvider", bestProvider);
                return bestProvider;
            }
        }
        if (debug != null) debug.exit (49152L, className, "getCurrentBestProvider", null);
        return null;
    }

    /**
     * This method will cause the TableObject to forget all past failures and restart
     * using the full list of providers from highest priority to lowest priority.
     */
    public void doReset() {
        // Zeroing the counter here restarts the five-call cycle, including when the reset comes
        // from a hardware change.
        resetCounter = 0;
        failureList.clear();
    }

    private void doResetIfNeeded() {
        synchronized (className) {
            if (resetCounter == NUMFAILURES_OR_SUCCESSES)
                doReset();

            status.SetupCardInformation( this);

            // A flag changing in either direction forgets past failures, so providers skipped
            // earlier are tried again.
            if ((PrevIsPCICAPresent != IsPCICAPresent)
                    || (PrevIsPCIXCCPresent != IsPCIXCCPresent)
                    || (PrevIsPCICCPresent != IsPCICCPresent)
                    || (PrevIsCryptoAssistPresent != IsCryptoAssistPresent)
                    || (PrevIsDESCryptoAssistPresent != IsDESCryptoAssistPresent)
                    || (PrevIs3DESCryptoAssistPresent != Is3DESCryptoAssistPresent)
                    || (PrevIsSHACryptoAssistPresent != IsSHACryptoAssistPresent)
                    || (PrevIsICSFPresent != IsICSFPresent)) {
                doReset();
            }

            // The flags are copied after the comparison, so a single change triggers only one
            // reset.
            PrevIsPCICAPresent = IsPCICAPresent;
            PrevIsPCIXCCPresent = IsPCIXCCPresent;
            PrevIsPCICCPresent = IsPCICCPresent;
            PrevIsCryptoAssistPresent = IsCryptoAssistPresent;
            PrevIsDESCryptoAssistPresent = IsDESCryptoAssistPresent;
            PrevIs3DESCryptoAssistPresent = Is3DESCryptoAssistPresent;
            PrevIsSHACryptoAssistPresent = IsSHACryptoAssistPresent;
            PrevIsICSFPresent = IsICSFPresent;
        }
    }

    /**
     * This method will cause the TableObject to forget about the named provider
     * in all future operations until the next reset.
     */
    public void invalidateProvider(String provider) {
        synchronized (className) {
            // Duplicates are allowed; the list is only searched with contains.
            failureList.add(provider);
        }
    }

    /**
     * Debugging only.
     */
    public String toString() {
        return "Algorithm: " + algorithm +
               "\nSupported Providers: " + providerList +
               "\nReset Counter: " + resetCounter +
               "\nBest Provider: " + bestProvider;
    }
}
