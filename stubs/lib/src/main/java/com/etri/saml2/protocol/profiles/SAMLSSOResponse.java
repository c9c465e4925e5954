/* Stand-in for the com.etri.saml2 library (not served by any registry): only the members this project calls. */
package com.etri.saml2.protocol.profiles;

import com.etri.saml2.common.Constant;
import com.etri.saml2.common.SAMLSignature;
import com.etri.saml2.exceptions.SAMLProtocolException;
import com.etri.saml2.metadata.EntityDescriptor;
import com.etri.saml2.protocol.Response;
import com.etri.saml2.utility.Utility;

import java.security.cert.X509Certificate;

import org.w3c.dom.Document;

/** Web SSO profile: checks a received samlp:Response. */
public class SAMLSSOResponse {

	private final SAMLProtocolContext context;
	private final Response response;
	private final String deliveredURL;

	/** Wraps the Response document received at deliveredURL. */
	public SAMLSSOResponse(SAMLProtocolContext context, Document doc, String deliveredURL) throws Exception {
		this.context = context;
		this.response = (Response) Response.fromDOM(doc);
		this.deliveredURL = deliveredURL;
	}

	public Response getAuthnResponse() {
		return response;
	}

	/**
	 * Checks the status is Success, the Destination equals the delivered URL and the Response
	 * signature verifies with SAMLProtocolContext.getRelyingParty()'s signing certificate.
	 */
	public void processResponse() throws SAMLProtocolException {
		String status = Response.statusCode(response.getElement());
		if (!Constant.Status_Success.equals(status))
			throw new SAMLProtocolException("Response status is " + status);
		if (!Utility.safeCompare(deliveredURL, response.getDestination()))
			throw new SAMLProtocolException("Response Destination " + response.getDestination()
					+ " is not the delivered URL " + deliveredURL);
		EntityDescriptor party = SAMLProtocolContext.getRelyingParty();
		X509Certificate cert = party == null ? null : party.getSigningCertificate();
		if (cert == null)
			throw new SAMLProtocolException("No signing certificate for the relying party");
		if (!SAMLSignature.verify(response.getElement(), cert))
			throw new SAMLProtocolException("Response signature is missing or invalid (signer " + party.getEntityID() + ")");
	}
}
