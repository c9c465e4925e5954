/* Stand-in for the com.etri.saml2 library (not served by any registry): only the members this project calls. */
package com.etri.saml2.protocol.types;

/** The Comparison attribute of samlp:RequestedAuthnContext. */
public enum AuthnContextComparisonType {

	EXACT("exact");

	private final String value;

	private AuthnContextComparisonType(String value) {
		this.value = value;
	}

	/** The schema value, e.g. "exact". */
	public String toString() {
		return value;
	}
}
