/* Stand-in for the com.etri.saml2 library (not served by any registry): only the members this project calls. */
package com.etri.saml2.metadata;

import com.etri.saml2.utility.XMLHelper;

import org.w3c.dom.Element;

/** A service endpoint of a metadata or config descriptor. */
public class Endpoint {

	private final String binding, location;
	final String index;

	Endpoint(Element e) {
		binding = XMLHelper.attr(e, "Binding");
		location = XMLHelper.attr(e, "Location");
		index = XMLHelper.attr(e, "index");
	}

	public String getLocation() {
		return location;
	}

	public String getBinding() {
		return binding;
	}
}
