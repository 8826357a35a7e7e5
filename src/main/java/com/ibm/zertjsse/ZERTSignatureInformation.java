/*
 * Turns a certificate signature algorithm name into three zERT codes. The digest code comes from
 * the text before "WITH" and the encryption code from the text after it. The signature-method code
 * is then picked from that pair, so the order of the three switches matters: the last one reads
 * the two codes set just before it. The no-argument constructor leaves every code at 0, and a
 * parse failure is caught, so codes not yet set stay 0.
 */
package com.ibm.zertjsse;

/*
 * Maps a certificate signature algorithm name (for example "SHA256withRSA")
 * to the zERT attributes:
 *
 * secattriTlsCertSignatureMethod (digital signature)
 * secattriTlsCertEncMethod (public key)
 * secattriTlsCertDigestAlg (hashing algorithm)
 *
 * A value of 0 means the algorithm is unknown.
 */
class ZERTSignatureInformation {
	/**
	 * Every trace call below first checks this for null, so tracing is skipped when it is null.
	 */
	private static Debug debug = Debug.getInstance("zertjsse");
	private static final String className = "com.ibm.zertjsse.ZERTSignatureInformation";
	
	// Digital signature method
	protected short secattriTlsCertSignatureMethod = 0;
	
	// Public key encryption method
	protected short secattriTlsCertEncMethod = 0;
	
	// Hashing algorithm
	protected short secattriTlsCertDigestAlg = 0;
	
	

	
	/*
	 * Creates an instance with all attributes unknown.
	 */
	protected ZERTSignatureInformation() {

		final String methodName = "ZERTSignatureInformation";
		if (debug != null) {
			Debug.traceEntry(debug, className, methodName);			
		}
		
		if (debug != null) {
				Debug.traceExit(debug, className, methodName);
		} 

	}
	
	
	
	
	/*
	 * Sets the attributes from a signature algorithm name of the form <digest>WITH<encryption>.
	 */
	protected ZERTSignatureInformation(String sigAlgName) {

		final String methodName = "ZERTSignatureInformation";
		if (debug != null) {
			Debug.traceEntry(debug, className, methodName, sigAlgName);			
		}
						
		try {
			String mdAlg = "";
			String encAlg = "";

			int index = -1;
			// Upper-casing makes the matching case-insensitive, e.g. "sha256withRSA" becomes
			// "SHA256WITHRSA". A null name throws here, and the catch below leaves all three codes
			// at 0.
			String sigAlgNameUpper = sigAlgName.toUpperCase();
			
			// Check to see if this sigAlgName has a "AND" in it and remove it.
			index = sigAlgNameUpper.indexOf("AND");
			
			// Only an "AND" after the first character is cut, and everything from it onward is
			// dropped, e.g. "SHA256WITHRSAANDMGF1" becomes "SHA256WITHRSA".
			if(index > 0) {
				sigAlgNameUpper = sigAlgNameUpper.substring(0, index);
				
				if(debug != null) {
					Debug.traceText(debug, className, methodName, "Parsed out the 'AND', sigAlgNameUpper: " + sigAlgNameUpper);
				}
			}
			
            // Check to see if we have a "WITH"
            index = sigAlgNameUpper.indexOf("WITH");
            
            // With no "WITH" the index is -1 and this substring throws, so the catch leaves all
            // three codes at 0.
            mdAlg = sigAlgNameUpper.substring(0, index);
            if(debug != null) {
                Debug.traceText(debug, className, methodName, "Parsed out the 'WITH', mdAlg: " + mdAlg);
            }
            
            // Skipping the four characters of "WITH" leaves the encryption part, e.g. in
            // "SHA256WITHRSA" the index is 6, so encAlg is "RSA" and mdAlg is "SHA256".
            encAlg = sigAlgNameUpper.substring(index + "WITH".length());
            if(debug != null) {
                Debug.traceText(debug, className, methodName, "Parsed out the 'WITH', encAlg: " + encAlg);
            }
				
			// Digest codes run from 1 to 8, and the spellings with and without a hyphen share one
			// code. Any other text, including an empty digest part, keeps the unknown value 0.
			switch(mdAlg) {
				case "NONE":
					secattriTlsCertDigestAlg = 1;
				break;

				case "MD2":
					secattriTlsCertDigestAlg = 2;
				break;
				
				case "MD5":
					secattriTlsCertDigestAlg = 3;
				break;

				case "SHA":
				case "SHA1":
				case "SHA11":
					secattriTlsCertDigestAlg = 4;
				break;

				case "SHA-224":
				case "SHA224":
					secattriTlsCertDigestAlg = 5;
				break;

				case "SHA-256":
				case "SHA256":
					secattriTlsCertDigestAlg = 6;
				break;

				case "SHA-384":
				case "SHA384":
					secattriTlsCertDigestAlg = 7;
				break;

				case "SHA-512":
				case "SHA512":
					secattriTlsCertDigestAlg = 8;
				break;

				default:
					if(debug != null) {
						Debug.traceText(debug, className, methodName, "Unable to find digest algorithm for zERT, using default unknown value");
					}

				// We keep 0
			}
			
			
			
			// Encryption codes run from 1 to 4, and anything unmatched keeps 0.
			switch(encAlg) {
				case "NONE":
					secattriTlsCertEncMethod = 1;
				break;

				case "RSA":
					secattriTlsCertEncMethod = 2;
				break;

				case "DSA":
					secattriTlsCertEncMethod = 3;
				break;

				case "ECDSA":
					secattriTlsCertEncMethod = 4;
				break;

				default:
					if(debug != null) {
						Debug.traceText(debug, className, methodName, "Unable to find encryption algorithm for zERT, using default unknown value");
					}

				// We keep 0 here
			}
			
			
			// A signature code is set only for RSA, ECDSA or DSA paired with one of the digests
			// listed under each. Any other pair keeps 0, e.g. "NONEwithRSA" or "SHA384withDSA". As
			// an example, "SHA256withECDSA" gives digest 6 and encryption 4, so the code becomes
			// 12.
			switch(secattriTlsCertEncMethod) {
				case 2: // RSA
					switch(secattriTlsCertDigestAlg) {
						case 2: // MD2
							secattriTlsCertSignatureMethod = 2;
						break;
						
						case 3: // MD5
							secattriTlsCertSignatureMethod = 3;
						break;
						
						case 4: // SHA1
							secattriTlsCertSignatureMethod = 4;
						break;
						
						case 5: // SHA224
							secattriTlsCertSignatureMethod = 6;
						break;
						
						case 6: // SHA256
							secattriTlsCertSignatureMethod = 7;
						break;
						
						case 7: // SHA384
							secattriTlsCertSignatureMethod = 8;
						break;
						
						case 8: // SHA512
							secattriTlsCertSignatureMethod = 9;
						break;
					}
				break;

				case 4: // ECDSA
					switch(secattriTlsCertDigestAlg) {
						case 4: // SHA1
							secattriTlsCertSignatureMethod = 10;
						break;
						
						case 5: // SHA224
							secattriTlsCertSignatureMethod = 11;
						break;
						
						case 6: // SHA256
							secattriTlsCertSignatureMethod = 12;
						break;
						
						case 7: // SHA384
							secattriTlsCertSignatureMethod = 13;
						break;
						
						case 8: // SHA512
							secattriTlsCertSignatureMethod = 14;
						break;
					}
				break;

				case 3: // DSA
					switch(secattriTlsCertDigestAlg) {
						case 4: // SHA1
							secattriTlsCertSignatureMethod = 5;
						break;
						
						case 5: // SHA224
							secattriTlsCertSignatureMethod = 15;
						break;
						
						case 6: // SHA256
							secattriTlsCertSignatureMethod = 16;
						break;
					}
				break;
			}
			
		} catch (Exception e) {
			// Codes set before the exception keep their values, and the later ones stay 0.
			if (debug != null) {
				Debug.traceText(debug, className, methodName, "There was an issue trying to obtain certificate information for zERT");
				Debug.traceException(debug, className, methodName, e);
			}
		}

		// This runs after a caught exception as well, so the trace always shows the final codes.
		if (debug != null) {
			Debug.traceText(debug, className, "ZERTSignatureInformation", 
		                                  "secattriTlsCertSignatureMethod: " + secattriTlsCertSignatureMethod + 
		                                  ", secattriTlsCertEncMethod: " + secattriTlsCertEncMethod + 
		                                  ", secattriTlsCertDigestAlg: " + secattriTlsCertDigestAlg);
			Debug.traceExit(debug, className, methodName);
		} 
	} // protected ZERTSignatureInformation(String sigAlgName)
} // class ZERTSignatureInformation
