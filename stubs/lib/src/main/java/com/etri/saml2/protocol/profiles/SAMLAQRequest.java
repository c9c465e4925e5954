/* Stand-in for the com.etri.saml2 library (not served by any registry): only the members this project calls. */
package com.etri.saml2.protocol.profiles;

import com.etri.saml2.common.SAMLSignature;
import com.etri.saml2.protocol.AttributeQuery;

import org.w3c.dom.Element;

/** Attribute query profile: builds a signed samlp:AttributeQuery. */
public class SAMLAQRequest {

	private final AttributeQuery attributeQuery = new AttributeQuery();
	private SAMLProtocolContext context;

	public AttributeQuery getAttributeQuery() {
		return attributeQuery;
	}

	public void setContext(SAMLProtocolContext context) {
		this.context = context;
	}

	/** Returns a Document whose root is the AttributeQuery, signed like SAMLSSORequest's. */
	public Object generateRequest() throws Exception {
		Element root = attributeQuery.toDOM();
		SAMLSignature.sign(root, SAMLProtocolContext.getSelfPrivateKeyForSignature(),
				SAMLProtocolContext.getSelfCertificateForSignature());
		return root.getOwnerDocument();
	}
}
