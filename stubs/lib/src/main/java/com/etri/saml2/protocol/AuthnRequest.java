/* Stand-in for the com.etri.saml2 library (not served by any registry): only the members this project calls. */
package com.etri.saml2.protocol;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** A samlp:AuthnRequest being built. */
public class AuthnRequest extends RequestAbstractType {

	private boolean forceAuthn, isPassive;
	private NameIDPolicy nameIDPolicy;
	private RequestedAuthnContext requestedAuthnContext;

	public void setForceAuthn(boolean forceAuthn) {
		this.forceAuthn = forceAuthn;
	}

	public void setIsPassive(boolean isPassive) {
		this.isPassive = isPassive;
	}

	public void setRequestedAuthnContext(RequestedAuthnContext requestedAuthnContext) {
		this.requestedAuthnContext = requestedAuthnContext;
	}

	public void setNameIDPolicy(String format, String spNameQualifier, boolean allowCreate) {
		nameIDPolicy = new NameIDPolicy(format, spNameQualifier, allowCreate);
	}

	/** The policy set by setNameIDPolicy, or null. */
	public NameIDPolicy getNameIDPolicy() {
		return nameIDPolicy;
	}

	/**
	 * Builds the unsigned request (root of a new Document) with that AttributeConsumingServiceIndex;
	 * children: Issuer, NameIDPolicy, RequestedAuthnContext.
	 */
	public Element toDOM(int attributeConsumingServiceIndex) {
		Element root = newRequest("AuthnRequest");
		Document doc = root.getOwnerDocument();
		root.setAttribute("ForceAuthn", String.valueOf(forceAuthn));
		root.setAttribute("IsPassive", String.valueOf(isPassive));
		root.setAttribute("AttributeConsumingServiceIndex", String.valueOf(attributeConsumingServiceIndex));
		if (nameIDPolicy != null)
			root.appendChild(nameIDPolicy.toDOM(doc));
		if (requestedAuthnContext != null)
			root.appendChild(requestedAuthnContext.toDOM(doc));
		return root;
	}
}
