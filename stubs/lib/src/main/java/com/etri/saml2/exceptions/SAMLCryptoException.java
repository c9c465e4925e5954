/* Stand-in for the com.etri.saml2 library (not served by any registry): only the members this project calls. */
package com.etri.saml2.exceptions;

/** Checked SAML library error. */
public class SAMLCryptoException extends Exception {

	public SAMLCryptoException() {
	}

	public SAMLCryptoException(String message) {
		super(message);
	}
}
