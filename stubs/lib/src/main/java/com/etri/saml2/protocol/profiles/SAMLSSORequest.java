/* Stand-in for the com.etri.saml2 library (not served by any registry): only the members this project calls. */
package com.etri.saml2.protocol.profiles;

import com.etri.saml2.common.SAMLSignature;
import com.etri.saml2.protocol.AuthnRequest;

import org.w3c.dom.Element;

/** Web SSO profile: builds a signed samlp:AuthnRequest. */
public class SAMLSSORequest {

	private final AuthnRequest authnRequest = new AuthnRequest();
	private SAMLProtocolContext context;

	public AuthnRequest getAuthnRequest() {
		return authnRequest;
	}

	public void setContext(SAMLProtocolContext context) {
		this.context = context;
	}

	/**
	 * Returns a Document whose root is the AuthnRequest, signed with the key set by
	 * SAMLProtocolContext.setPKICertificatesAndKeys; attributes is its AttributeConsumingServiceIndex.
	 */
	public Object generateRequest(int attributes) throws Exception {
		Element root = authnRequest.toDOM(attributes);
		SAMLSignature.sign(root, SAMLProtocolContext.getSelfPrivateKeyForSignature(),
				SAMLProtocolContext.getSelfCertificateForSignature());
		return root.getOwnerDocument();
	}
}
