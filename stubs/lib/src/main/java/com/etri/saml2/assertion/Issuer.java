/* Stand-in for the com.etri.saml2 library (not served by any registry): only the members this project calls. */
package com.etri.saml2.assertion;

import com.etri.saml2.common.Constant;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** A saml:Issuer: the entity name and its optional qualifiers. */
public class Issuer {

	private final String value, format, nameQualifier, spNameQualifier;

	public Issuer(String value, String format, String nameQualifier, String spNameQualifier) {
		this.value = value;
		this.format = format;
		this.nameQualifier = nameQualifier;
		this.spNameQualifier = spNameQualifier;
	}

	/** The issuer name. */
	public String getContent() {
		return value;
	}

	/** Builds the saml:Issuer element. */
	public Element toDOM(Document doc) {
		Element e = doc.createElementNS(Constant.NS_SAML, "saml:Issuer");
		if (nameQualifier != null)
			e.setAttribute("NameQualifier", nameQualifier);
		if (spNameQualifier != null)
			e.setAttribute("SPNameQualifier", spNameQualifier);
		if (format != null)
			e.setAttribute("Format", format);
		e.setTextContent(value);
		return e;
	}
}
