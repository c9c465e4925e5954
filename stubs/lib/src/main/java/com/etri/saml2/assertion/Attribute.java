/* Stand-in for the com.etri.saml2 library (not served by any registry): only the members this project calls. */
package com.etri.saml2.assertion;

import com.etri.saml2.common.Constant;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** A requested saml:Attribute (name only). */
public class Attribute {

	private String name;

	public void setName(String name) {
		this.name = name;
	}

	/** Builds saml:Attribute with its Name. */
	public Element toDOM(Document doc) {
		Element e = doc.createElementNS(Constant.NS_SAML, "saml:Attribute");
		e.setAttribute("Name", name);
		return e;
	}
}
