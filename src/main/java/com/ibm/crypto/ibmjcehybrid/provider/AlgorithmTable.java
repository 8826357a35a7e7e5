/*
 * Keeps one static, process-wide table that maps each upper-case "SERVICE.ALGORITHM" key to a
 * TableObject holding the providers registered with java.security.Security for that service and
 * algorithm. The first AlgorithmTable constructed fills the table by running tableInit over
 * fourteen service types, and later constructions leave it unchanged. Because getStateData is
 * static, it returns null for every key until some instance has been built, and providers added
 * after that build are never seen.
 */
package com.ibm.crypto.ibmjcehybrid.provider;

import com.ibm.misc.Debug;

import java.security.Provider;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class AlgorithmTable {

	// Constants
	private static final String SECURERANDOMSVC = new String("SecureRandom");
	private static final String SIGNATURESVC = new String("Signature");
	private static final String CIPHERSVC = new String("Cipher");
	private static final String KEYGENERATORSVC = new String("KeyGenerator");
	private static final String KEYPAIRGENERATORSVC = new String("KeyPairGenerator");
	private static final String MESSAGEDIGESTSVC = new String("MessageDigest");
	private static final String ALGORITHMPARAMETERGENERATORSVC = new String("AlgorithmParameterGenerator");
	private static final String KEYAGREEMENTSVC = new String("KeyAgreement");
	private static final String ALGORITHMPARAMETERSSVC = new String("AlgorithmParameters");
	private static final String KEYFACTORYSVC = new String("KeyFactory");
	private static final String SECRETKEYFACTORYSVC = new String("SecretKeyFactory");
	private static final String MACSVC = new String("Mac");
	private static final String CERTIFICATEFACTORYSVC = new String("CertificateFactory");
	private static final String KEYSTORESVC = new String("KeyStore");

	// Providers per algorithm, keyed by "SERVICE.ALGORITHM" in upper case
	private static Hashtable algorithms = new Hashtable();

	// Debug
	private static Debug debug = Debug.getInstance("ibmjcehybrid");
	private static final String className = "com.ibm.crypto.ibmjcehybrid.provider.AlgorithmTable";

	// Initialization indicator
	private static boolean isInitialized = false;

	// Constructor
	public AlgorithmTable() {
		if (debug != null)
			debug.entry(16384L, className, "AlgorithmTable");

		// The static flag makes the provider scan run once per class load, on the first
		// construction only.
		if (!isInitialized) {
			tableInitAll();
			isInitialized = true;
			if (debug != null)
				debug.text(16384L, className, "AlgorithmTable", "\nAlgorithm table after initialization:\n"
						+ this.toString());
		}

		if (debug != null)
			debug.exit(16384L, className, "AlgorithmTable");
	}

	public static TableObject getStateData(String svcType, String Algorithm) {
		if (debug != null)
			debug.entry(16384L, className, "getStateData", svcType, Algorithm);

		// Example: getStateData("Cipher", "aes") looks up "CIPHER.AES". A miss, whether because no
		// provider offers it or because the table is not yet built, yields null.
		TableObject data = (TableObject) algorithms.get(svcType.toUpperCase() + "." + Algorithm.toUpperCase());

		if (debug != null)
			if (null == data)
				debug.exit(16384L, className, "getStateData", new String(
						"returning null TableObject as state data for " + svcType + "." + Algorithm));
			else
				debug.exit(16384L, className, "getStateData", data.toString());

		return data;
	}

	// tables private initialization routine
	private static final void tableInitAll() {
		if (debug != null)
			debug.entry(16384L, className, "tableInitAll");

		tableInit(SECURERANDOMSVC);
		tableInit(SIGNATURESVC);
		tableInit(CIPHERSVC);
		tableInit(KEYGENERATORSVC);
		tableInit(KEYPAIRGENERATORSVC);
		tableInit(MESSAGEDIGESTSVC);
		tableInit(ALGORITHMPARAMETERGENERATORSVC);
		tableInit(KEYAGREEMENTSVC);
		tableInit(ALGORITHMPARAMETERSSVC);
		tableInit(KEYFACTORYSVC);
		tableInit(SECRETKEYFACTORYSVC);
		tableInit(MACSVC);
		tableInit(CERTIFICATEFACTORYSVC);
		tableInit(KEYSTORESVC);
		
		if (debug != null)
			debug.exit(16384L, className, "tableInitAll");
	}

	// tables private internal initialization routine
	private static final void tableInit(String serviceType) {
		if (debug != null)
			debug.entry(16384L, className, "tableInit", serviceType);

		try {
			Set algs = java.security.Security.getAlgorithms(serviceType);
			Iterator iter = algs.iterator();

			while (iter.hasNext()) {
				String thisAlgorithm = (String) iter.next();
				thisAlgorithm = thisAlgorithm.toUpperCase();
				HashMap filter = new HashMap();
				// An empty value in the filter matches any provider offering
				// serviceType.algorithm, such as "Cipher.AES", whatever its attributes;
				// getProviders returns them in preference order, or null when none match.
				filter.put((new String(serviceType + "." + thisAlgorithm)), "");
				Provider[] providerArray = java.security.Security.getProviders(filter);
				if (null != providerArray && 0 < providerArray.length) {
					if (debug != null)
						debug.entry(16384L, className, "tableInit", new String(serviceType + "."
								+ thisAlgorithm + ": providerArray.length = " + providerArray.length));
				} else {
					if (debug != null)
						debug.entry(16384L, className, "tableInit", new String(serviceType + "."
								+ thisAlgorithm + ": providerArray is NULL"));
					// Algorithms without a provider get no entry, so getStateData returns null for
					// them.
					continue;
				}

				// The array is copied into a synchronized list that keeps the provider preference
				// order, so the entry owns a list that can be shared across threads.
				List providerList = Collections.synchronizedList(new ArrayList());
				for (int idx = 0; idx < providerArray.length; idx++) {
					providerList.add(providerArray[idx]);
				}

				// The entry name keeps the service's own case, e.g. "Cipher.AES", while the map
				// key below is fully upper-case, "CIPHER.AES".
				TableObject entry = new TableObject((serviceType + "." + thisAlgorithm), providerList);

				algorithms.put(serviceType.toUpperCase() + "." + thisAlgorithm.toUpperCase(), entry);
			} // while
		} // try
		catch (Exception ex) {
			if (debug != null)
				debug.exception(8192L, className, "tableInit", ex);
		}

		if (debug != null)
			debug.exit(16384L, className, "tableInit");
	}

	@Override
	public String toString() {
		String result = "";

		// Hashtable enumeration order is unspecified, so the dump is not sorted; each key is
		// followed by its TableObject's string form.
		Enumeration e = algorithms.keys();
		while (e.hasMoreElements()) {
			String algorithm = (String) e.nextElement();
			result += ("\nAlgorithm: " + algorithm + "\n");
			result += ("Value: " + algorithms.get(algorithm) + "\n");
		}

		return result;
	}

}
