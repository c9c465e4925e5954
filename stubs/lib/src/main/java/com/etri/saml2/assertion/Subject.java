/* Stand-in for the com.etri.saml2 library (not served by any registry): only the members this project calls. */
package com.etri.saml2.assertion;

import com.etri.saml2.common.Constant;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** A saml:Subject holding one saml:NameID. */
public class Subject {

	private Issuer nameID;

	/** Sets the NameID (same fields as an Issuer, which is also a NameIDType). */
	public void setNameID(String nameQualifier, String spNameQualifier, String format, String value) {
		nameID = new Issuer(value, format, nameQualifier, spNameQualifier);
	}

	/** Builds saml:Subject/saml:NameID. */
	public Element toDOM(Document doc) {
		Element subject = doc.createElementNS(Constant.NS_SAML, "saml:Subject");
		if (nameID != null)
			subject.appendChild(doc.renameNode(nameID.toDOM(doc), Constant.NS_SAML, "saml:NameID"));
		return subject;
	}
}
