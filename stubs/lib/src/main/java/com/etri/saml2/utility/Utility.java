/* Stand-in for the com.etri.saml2 library (not served by any registry): only the members this project calls. */
package com.etri.saml2.utility;

import java.security.MessageDigest;

/** Null-safe comparisons. */
public class Utility {

	/** True when both are null or both hold the same text. */
	public static boolean safeCompare(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	/** True when both are null or both hold the same bytes (constant-time). */
	public static boolean safeCompare(byte[] a, byte[] b) {
		return MessageDigest.isEqual(a, b);
	}
}
