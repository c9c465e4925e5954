/* Stand-in for the com.etri.saml2 library (not served by any registry): only the members this project calls. */
package com.etri.saml2.protocol.profiles;

import com.etri.saml2.assertion.Issuer;
import com.etri.saml2.common.Constant;
import com.etri.saml2.protocol.RequestAbstractType;

import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** Builds an unsigned samlp:ArtifactResolve (the SOAP dispatcher signs it). */
public class SAMLArtifactResolve {

	private final SAMLProtocolContext context;
	private String artifact;

	public SAMLArtifactResolve(SAMLProtocolContext context) {
		this.context = context;
	}

	public void setArtifact(String artifact) {
		this.artifact = artifact;
	}

	/** Returns a Document whose root is the ArtifactResolve with Issuer and Artifact. */
	public Document generateRequest(String id, String issuer, Date issueInstant) {
		Element root = RequestAbstractType.newRequest("ArtifactResolve", id, issueInstant, new Issuer(issuer, null, null, null));
		Element a = root.getOwnerDocument().createElementNS(Constant.NS_SAMLP, "samlp:Artifact");
		a.setTextContent(artifact);
		root.appendChild(a);
		return root.getOwnerDocument();
	}
}
