package com.ibm.zertjsse;

import java.util.Arrays;
import java.util.List;

/*
 * Maps a negotiated cipher suite name (for example "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384")
 * to the zERT attributes:
 *
 * secattriTlsNegCipher (the negotiated cipher suite)
 * secattriTlsCSEncAlg (bulk encryption algorithm)
 * secattriTlsCSMsgAuth (message authentication)
 * secattriTlsCSKexAlg (key exchange)
 *
 * A value of 0 means the algorithm is unknown and 1 means NULL (none), as in
 * ZERTSignatureInformation.
 */
class ZERTCipherInformation {
	private static Debug debug = Debug.getInstance("zertjsse");
	private static final String className = "com.ibm.zertjsse.ZERTCipherInformation";

	// The code of each name is its index; index 0 stands for unknown.
	private static final List<String> ENC_ALGS = Arrays.asList(null, "NULL", "RC4_128", "DES_CBC",
			"3DES_EDE_CBC", "AES_128_CBC", "AES_256_CBC", "AES_128_GCM", "AES_256_GCM",
			"CHACHA20_POLY1305");

	// AEAD: the cipher authenticates the records itself; the name's last part is then only the
	// hash of the key derivation.
	private static final List<String> MSG_AUTHS = Arrays.asList(null, "NULL", "MD5", "SHA",
			"SHA256", "SHA384", "AEAD");

	private static final List<String> KEX_ALGS = Arrays.asList(null, "NULL", "RSA", "DHE_RSA",
			"DHE_DSS", "ECDHE_RSA", "ECDHE_ECDSA", "DH_anon", "ECDH_anon", "ECDH_RSA", "ECDH_ECDSA");

	// Negotiated cipher suite
	protected String secattriTlsNegCipher = "";

	// Bulk encryption algorithm
	protected short secattriTlsCSEncAlg = 0;

	// Message authentication
	protected short secattriTlsCSMsgAuth = 0;

	// Key exchange algorithm
	protected short secattriTlsCSKexAlg = 0;

	/*
	 * Creates an instance with all attributes unknown.
	 */
	protected ZERTCipherInformation() {
		final String methodName = "ZERTCipherInformation";
		if (debug != null) {
			Debug.traceEntry(debug, className, methodName);
			Debug.traceExit(debug, className, methodName);
		}
	}

	/*
	 * Sets the attributes from a cipher suite name of the form
	 * <TLS|SSL>_<key exchange>_WITH_<encryption>_<hash>, or <TLS>_<encryption>_<hash> for the
	 * TLS 1.3 suites, which leave the key exchange to a separate negotiation (it stays 0).
	 */
	protected ZERTCipherInformation(String cipherSuiteName) {
		final String methodName = "ZERTCipherInformation";
		if (debug != null) {
			Debug.traceEntry(debug, className, methodName, cipherSuiteName);
		}

		try {
			// A null name throws here, and all codes stay 0.
			secattriTlsNegCipher = cipherSuiteName;
			String rest = cipherSuiteName.substring(4);

			int index = rest.indexOf("_WITH_");
			if (index >= 0) {
				secattriTlsCSKexAlg = (short) Math.max(0, KEX_ALGS.indexOf(rest.substring(0, index)));
				rest = rest.substring(index + "_WITH_".length());
			}

			index = rest.lastIndexOf('_');
			String encAlg = rest.substring(0, index);
			String msgAuth = rest.substring(index + 1);
			if (encAlg.endsWith("_GCM") || encAlg.endsWith("_POLY1305")) {
				msgAuth = "AEAD";
			}
			secattriTlsCSEncAlg = (short) Math.max(0, ENC_ALGS.indexOf(encAlg));
			secattriTlsCSMsgAuth = (short) Math.max(0, MSG_AUTHS.indexOf(msgAuth));
		} catch (Exception e) {
			if (debug != null) {
				Debug.traceText(debug, className, methodName, "There was an issue trying to obtain cipher suite information for zERT");
				Debug.traceException(debug, className, methodName, e);
			}
		}

		if (debug != null) {
			Debug.traceText(debug, className, methodName,
					"secattriTlsCSEncAlg: " + secattriTlsCSEncAlg +
					", secattriTlsCSMsgAuth: " + secattriTlsCSMsgAuth +
					", secattriTlsCSKexAlg: " + secattriTlsCSKexAlg);
			Debug.traceExit(debug, className, methodName);
		}
	}
}
