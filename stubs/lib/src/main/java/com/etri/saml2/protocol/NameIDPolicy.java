/* Stand-in for the com.etri.saml2 library (not served by any registry): only the members this project calls. */
package com.etri.saml2.protocol;

import com.etri.saml2.common.Constant;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** The samlp:NameIDPolicy of an AuthnRequest. */
public class NameIDPolicy {

	private String format, spNameQualifier;
	private final boolean allowCreate;

	NameIDPolicy(String format, String spNameQualifier, boolean allowCreate) {
		this.format = format;
		this.spNameQualifier = spNameQualifier;
		this.allowCreate = allowCreate;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public void setSPNameQualifier(String spNameQualifier) {
		this.spNameQualifier = spNameQualifier;
	}

	Element toDOM(Document doc) {
		Element e = doc.createElementNS(Constant.NS_SAMLP, "samlp:NameIDPolicy");
		if (format != null)
			e.setAttribute("Format", format);
		if (spNameQualifier != null)
			e.setAttribute("SPNameQualifier", spNameQualifier);
		e.setAttribute("AllowCreate", String.valueOf(allowCreate));
		return e;
	}
}
