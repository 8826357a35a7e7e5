/*
 * Reads build and version attributes from the provider's own JAR manifest and writes them to the
 * trace, along with the library path, class path and operating system properties. It also offers a
 * one-shot forced failure for testing recovery code. The three private getters fill four static
 * fields on first use by calling getImplementationVersion, which sets all four in one pass, so the
 * manifest scan normally runs once. traceEnvironment reads implementationLevelHybrid directly and
 * relies on an earlier getter having triggered that scan.
 */
package com.ibm.crypto.ibmjcehybrid.provider;

import com.ibm.misc.Debug;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

class HybridUtils {

	/**
	 * Once getImplementationVersion has run, each of these holds either the attribute text or a
	 * "Not Available In Manifest" message, so none stays null.
	 */
	private static String implementationLevelHybrid = null;
	private static String buildLevelHybrid = null;
	private static String buildFileHybrid = null;
	private static String buildDateHybrid = null;
	
	/**
	 * Only a manifest whose Jar-Recognition-String equals this text exactly is used; manifests
	 * from other JARs are skipped.
	 */
	private static final String HybridManifestRecognitionString = "IBM Java(tm) Hybrid JCE Provider IBMJCEHYBRID";

	private static Debug debug = Debug.getInstance("ibmjcehybrid");
   private static final String hybridClassName = "com.ibm.crypto.ibmjcehybrid.provider.HybridUtils";
   
	
	/**
	 * This method traces the Environment Information about the provider
	 */
	
	protected static void traceEnvironment() throws RuntimeException {
		// Printed for any system property that is not set, so a missing value shows as text
		// instead of null.
		final String PROPERTY_NOT_SET = "Property NOT Set" ;
		
		// Returning here when tracing is off also means no manifest is read.
		if (null == debug) { 
			return; 
		}

		// Java evaluates the concatenation left to right, so getBuildLevelHybrid runs first and
		// fills implementationLevelHybrid before it is read; putting that field ahead of the
		// getters would print null on the first call.
		String environment = "\n" + "ibmjcehybrid.jar Build-Level: " + getBuildLevelHybrid()
				+ "\n" + "ibmjcehybrid.jar Build-Date:  " + getBuildDateHybrid()
				+ "\n" + "ibmjcehybrid.jar Build-File:  " + getBuildFileHybrid()
				+ "\n" + "ibmjcehybrid.jar Implementation-Version: " 
    				+ implementationLevelHybrid
                + "\n" + "Hybrid com.ibm.oti.vm.bootstrap.library.path: " 
    				+ System.getProperty("com.ibm.oti.vm.bootstrap.library.path", PROPERTY_NOT_SET)
				+ "\n" + "Hybrid java.library.path: "  
    				+ System.getProperty("java.library.path", PROPERTY_NOT_SET)
				+ "\n" + "Hybrid java.class.path:   "  
    				+ System.getProperty("java.class.path", PROPERTY_NOT_SET)
				+ "\n" + "Hybrid os.name:    "         
    				+ System.getProperty("os.name", PROPERTY_NOT_SET)
				+ "\n" + "Hybrid os.version: "         
    				+ System.getProperty("os.version", PROPERTY_NOT_SET)
				+ "\n" + "Hybrid os.arch:    "         
    				+ System.getProperty("os.arch", PROPERTY_NOT_SET) 
				+ "\n";

		debug.text(8192L, hybridClassName, "traceEnvironment", environment);
	}

	/**
	 * Each getter rescans only while its own field is null; because one scan sets all four fields,
	 * the first getter call serves the others.
	 */
	private static String getBuildDateHybrid() {
		if (null == buildDateHybrid) {
			getImplementationVersion(HybridUtils.class);
		}
		return buildDateHybrid;
	}

	private static String getBuildLevelHybrid() {
		if (null == buildLevelHybrid) {
			getImplementationVersion(HybridUtils.class);
		}
		return buildLevelHybrid;
	}

	private static String getBuildFileHybrid() {
		if (null == buildFileHybrid) {
			getImplementationVersion(HybridUtils.class);
		}
		return buildFileHybrid;
	}

	/**
	 *  This method reads the Implementation Version from the hybrid manifest
	 */
	
	private static String getImplementationVersion( Class theClass) {

		// recogString and implementationTitle are overwritten for each manifest and only feed the
		// trace; the four build values are set only from the matching one.
		Manifest manifest = null;
		String recogString = null;			// attribute from MANIFEST.MF
		String implementationVersion = null;
		String buildLevel = null;
      String buildFile = null;
      String buildDate = null;
      String implementationTitle = null;
		
		boolean StillLooking = true;

		try {
	    // Lists every META-INF/MANIFEST.MF resource visible to the class loader of theClass, in
	    // the order the loader returns them.
	    Enumeration<URL> resEnum = theClass.getClassLoader().getResources("META-INF/MANIFEST.MF");

	    // The loop stops at the first matching manifest, so if two resources carry the same
	    // recognition string the earlier one wins.
	    while (resEnum.hasMoreElements() && StillLooking ) {
	        try {
	            URL url = resEnum.nextElement();
	  
	            try (InputStream manifestStream = url.openStream()) {
	                manifest = new Manifest(manifestStream);
	            }
	            
				Attributes attributes = manifest.getMainAttributes();

				implementationTitle = attributes.getValue("Implementation-Title");
				recogString = attributes.getValue("Jar-Recognition-String");


				if (debug != null) {
					debug.text(8192L, hybridClassName, "getImplementationVersion",
							"this manifest:  RecognitionString = " + recogString 
							+ "  ImplementationTitle = " + implementationTitle);
				}

				// To make sure we get the correct Manifest, we check for a matching JAR
				// recognition string.  It doesn't matter what Title we get in a manifest here.

				if (HybridManifestRecognitionString.equals(recogString)) {
					if (debug != null) {
						debug.text(8192L, hybridClassName, "getImplementationVersion",
						"ibmjcehybrid manifest found");
					}	
					// this is the correct Manifest, get the Implementation-Version
					StillLooking = false;
					implementationVersion = attributes.getValue("Implementation-Version");
					buildLevel = attributes.getValue("Build-Level");
					buildFile = attributes.getValue("Build-File");
					buildDate = attributes.getValue("Build-Date");
				}

			} catch (IOException E) {
				// An unreadable manifest is traced and skipped, and the loop goes on to the next
				// resource.
				if (debug != null) {
							debug.text(8192L, hybridClassName, "getImplementationVersion",
							"IOException reading a manifest file.");
							debug.exception(8192L, hybridClassName, "getImplementationVersion",
										  E);
				}
			}
		}
	  } catch (Exception e) {
	 	// Any other failure, such as one from getResources, ends the whole scan; the fields below
	 	// still get their fallback messages.
	 	if (debug != null) {
				debug.text(8192L, hybridClassName, "getImplementationVersion",
						"Cannot read manifest file.");
				debug.exception(8192L, hybridClassName, "getImplementationVersion", e);
				}			
	 }
	 
    // Each missing attribute, including every one when no manifest matched, becomes a fixed
    // message, so the getters never return null.
    buildLevelHybrid = (null != buildLevel) 
							? buildLevel : "Build Level Not Available In Manifest";
    buildFileHybrid = (null != buildFile) 
							? buildFile : "Build File Not Available In Manifest";
    buildDateHybrid = (null != buildDate) 
							? buildDate : "Build Date Not Available In Manifest";
			
	 implementationLevelHybrid = (null != implementationVersion) 
							? implementationVersion : "Implementation Version Not Available In Manifest";
 
		if (debug != null) {
			debug.exit(8192L, hybridClassName, "getImplementationVersion", implementationVersion);
		}

		// Returns the raw attribute, which may be null; the callers in this class ignore it and
		// use the cached fields.
		return implementationVersion; 
	}



	  
   /**
    * This Method provides a way to force a failure for testing
    * recovery code.
    * 
    * To test your recovery exception processing just set the System
    * property "fail" to "true" then call this method. The failure is
    * "one shot": once the system property is found set to "true", it is set
    * back to "false", so calling it again will not cause failure. 
    */
	public static void fail() throws RuntimeException {

		if (debug != null) {
			debug.entry(16384L,hybridClassName, "fail");
		}
		String fail = System.getProperties().getProperty("fail");

		if (debug != null) {
			debug.text(16384L, hybridClassName, "fail","The System property fail is set to: " + fail);
		}

		if (fail != null) {
			// The match is case-sensitive, so "TRUE" does not fail; any other value or an unset
			// property falls through to the normal exit.
			if (fail.equals("true")) {
				// The reset comes before the throw, so a caller that catches the exception and
				// retries gets through on the next call.
				System.getProperties().setProperty("fail", "false");
				RuntimeException e = 
					new RuntimeException("Forced failure occurred");
				if (debug != null) {
					debug.text(16384L, 
								  hybridClassName, 
								  "fail",
								  "The System property fail equals true, " +
									"throwing an exception");
					debug.exception(16384L,hybridClassName, "fail", e);
				}
				throw e;
			}
		}

		if (debug != null) {
			debug.exit(16384L, hybridClassName, "fail");
		}
	}
}
