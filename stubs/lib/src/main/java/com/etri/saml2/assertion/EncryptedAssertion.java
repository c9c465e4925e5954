/* Stand-in for the com.etri.saml2 library (not served by any registry): only the members this project calls. */
package com.etri.saml2.assertion;

import org.w3c.dom.Element;

/** A saml:EncryptedAssertion of a received Response. */
public class EncryptedAssertion {

	private final Element element;

	public EncryptedAssertion(Element element) {
		this.element = element;
	}

	/** The saml:EncryptedAssertion element. */
	public Element getElement() {
		return element;
	}
}
