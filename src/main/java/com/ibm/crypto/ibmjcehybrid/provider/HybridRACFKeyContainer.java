/*
 * Holds one RACF key entry as three references: a certificate, its certificate chain and a
 * HybridRACFPrivateKey. They are set through the three-argument constructor or the setters, and
 * read back through the matching getters. Every accessor writes entry and exit trace records, and
 * the two chain methods also trace each certificate, but only when the shared debug instance is
 * not null. toString joins all three parts into one multi-line text for diagnostics.
 */
package com.ibm.crypto.ibmjcehybrid.provider;

import com.ibm.misc.Debug;

import java.security.cert.Certificate;

class HybridRACFKeyContainer {
    private Certificate hybridKeyCertificate = null;
    private Certificate[] hybridKeyCertificateChain = null;
    private HybridRACFPrivateKey hybridPrivateKey = null;
    
    private static Debug debug = Debug.getInstance("ibmjcehybrid");
    private final String hybridClassName = "com.ibm.crypto.ibmjcehybrid.provider.HybridRACFKeyContainer";
    
    /**
     * Calls the three setters in the order certificate, chain, private key, so each value also
     * gets its own setter trace; any argument may be null and is stored as given.
     */
    public HybridRACFKeyContainer(Certificate cert, Certificate[] certChain, HybridRACFPrivateKey privateKey) { 
        if (debug != null) {
            Object[] parms = { cert, certChain, privateKey  };
            debug.entry(16384L,hybridClassName, "HybridRACFKeyContainer", parms );
        }
        setCertificate(cert);
        setCertificateChain(certChain);
        setPrivateKey(privateKey);
        if (debug != null) {
            debug.exit(16384L, hybridClassName, "HybridRACFKeyContainer");
        }
    }
    /**
     * Leaves all three fields null until the setters are called, so the getters return null and
     * toString prints null for each part.
     */
    public HybridRACFKeyContainer() {
        if (debug != null) {
            debug.entry(16384L,hybridClassName, "HybridRACFKeyContainer");
            debug.exit(16384L, hybridClassName, "HybridRACFKeyContainer");
        }
    }       
    public void setPrivateKey(HybridRACFPrivateKey privateKey) {
        if (debug != null) {
            debug.entry(16384L,hybridClassName, "setPrivateKey", privateKey);
        }
        hybridPrivateKey = privateKey;
        if (debug != null) {
            debug.exit(16384L, hybridClassName, "setPrivateKey");
        }
    }
    public HybridRACFPrivateKey getPrivateKey() {
        if (debug != null) {
            debug.entry(16384L,hybridClassName, "getPrivateKey");
            debug.exit(16384L, hybridClassName, "getPrivateKey", hybridPrivateKey);
        }
        return hybridPrivateKey;
    }
    public void setCertificate(Certificate cert) {
        if (debug != null) {
            debug.entry(16384L,hybridClassName, "setCertificate", cert);
        }
        hybridKeyCertificate = cert;
        if (debug != null) {
            debug.exit(16384L, hybridClassName, "setCertificate");
        }
    }
    public Certificate getCertificate() {
        if (debug != null) {
            debug.entry(16384L,hybridClassName, "getCertificate");
            debug.exit(16384L, hybridClassName, "getCertificate", hybridKeyCertificate);
        }
        return hybridKeyCertificate;
    }
    /**
     * The array reference itself is kept, not a copy, so later changes to the caller's array show
     * through getCertificateChain.
     */
    public void setCertificateChain(Certificate[] certChain) {
        if (debug != null) {
            debug.entry(16384L,hybridClassName, "setCertificateChain", certChain);
            // The null check sits in the loop condition, so a null chain traces no elements and
            // goes straight on to the assignment.
            for (int i = 0; certChain != null && i < certChain.length; i++) { 
                debug.text(16384L,hybridClassName, "setCertificateChain", "Certificate[" + i + "]:\n" + certChain[i].toString());
            }
        }
        hybridKeyCertificateChain = certChain;
        if (debug != null) {
            debug.exit(16384L, hybridClassName, "setCertificateChain");
        }
    }
    public Certificate[] getCertificateChain() {
         if (debug != null) {
                debug.entry(16384L,hybridClassName, "getCertificateChain");
                for (int i = 0; hybridKeyCertificateChain != null && i < hybridKeyCertificateChain.length; i++) { 
                    debug.text(16384L,hybridClassName, "getCertificateChain", "Certificate[" + i + "]:\n" + hybridKeyCertificateChain[i].toString());
                }
                debug.exit(16384L, hybridClassName, "getCertificateChain", hybridKeyCertificateChain);
        }
        return hybridKeyCertificateChain;
    }
    @Override
    public String toString() {
        // For a two-element chain the loop builds "\nChain[0]\n" + first + "\n\nChain[1]\n" +
        // second + "\n"; an empty array leaves the text empty.
        String strChain = "";
            if (hybridKeyCertificateChain != null) {
                for (int x=0;x<hybridKeyCertificateChain.length;x++) {
                        strChain += "\nChain[" + x + "]\n" + hybridKeyCertificateChain[x] + "\n";
                }
            }  else { 
                // A null chain comes out as the word null in the concatenation below, which tells
                // it apart from an empty chain that prints nothing.
                strChain = null;
            }
            String str = "\nHybrid RACF Key Container"
            + "\nHybrid RACF Key Container Certificate: \n" + hybridKeyCertificate
            + "\nHybrid RACF Key Container Certificate Chain: \n" + strChain
            + "\nHybrid RACF Private Key\n" + hybridPrivateKey
            + "\n";
            
            return str;  
        }
    }
