/* Stand-in for the com.etri.saml2 library (not served by any registry): only the members this project calls. */
package com.etri.saml2.assertion;

import com.etri.saml2.utility.XMLHelper;

import org.w3c.dom.Element;

/** A plain saml:Assertion of a received Response. */
public class Assertion {

	private final Element element;

	public Assertion(Element element) {
		this.element = element;
	}

	/** The assertion's issuer, or null. */
	public Issuer getIssuer() {
		Element e = XMLHelper.getChild(element, "Issuer");
		return e == null ? null : new Issuer(e.getTextContent().trim(), XMLHelper.attr(e, "Format"), null, null);
	}
}
