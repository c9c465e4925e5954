/* Stand-in for the com.etri.saml2 library (not served by any registry): only the members this project calls. */
package com.etri.saml2.common;

import java.security.SecureRandom;
import java.util.Base64;

/** Fresh random identifiers, valid as xs:ID. */
public class SAMLIdentifier {

	private static final SecureRandom RANDOM = new SecureRandom();

	private final String id = createBase64Nonce();

	/** Returns "_" and 160 random bits in URL-safe Base64 (no padding). */
	public static String createBase64Nonce() {
		byte[] b = new byte[20];
		RANDOM.nextBytes(b);
		return "_" + Base64.getUrlEncoder().withoutPadding().encodeToString(b);
	}

	public String toString() {
		return id;
	}
}
