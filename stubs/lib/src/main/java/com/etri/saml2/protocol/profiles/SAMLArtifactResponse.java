/* Stand-in for the com.etri.saml2 library (not served by any registry): only the members this project calls. */
package com.etri.saml2.protocol.profiles;

import com.etri.saml2.common.Constant;
import com.etri.saml2.exceptions.SAMLProtocolException;
import com.etri.saml2.protocol.Response;
import com.etri.saml2.utility.XMLHelper;
import com.etri.saml2.utility.XMLStringWriter;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** Takes the samlp:Response out of a SOAP-wrapped samlp:ArtifactResponse. */
public class SAMLArtifactResponse {

	private final SAMLProtocolContext context;

	public SAMLArtifactResponse(SAMLProtocolContext context) {
		this.context = context;
	}

	/**
	 * Checks the ArtifactResponse status is Success and returns a new Document whose first child
	 * is the inner Response, re-parsed with its in-scope namespace declarations.
	 */
	public Document processResponse(Document soapDoc) throws SAMLProtocolException {
		NodeList l = soapDoc == null ? null : soapDoc.getElementsByTagNameNS(Constant.NS_SAMLP, "ArtifactResponse");
		if (l == null || l.getLength() == 0)
			throw new SAMLProtocolException("No samlp:ArtifactResponse in the SOAP reply");
		Element artifactResponse = (Element) l.item(0);
		String status = Response.statusCode(artifactResponse);
		if (!Constant.Status_Success.equals(status))
			throw new SAMLProtocolException("ArtifactResponse status is " + status);
		Element response = XMLHelper.getChild(artifactResponse, "Response");
		if (response == null)
			throw new SAMLProtocolException("ArtifactResponse holds no Response");
		String xml = new XMLStringWriter().write(XMLHelper.copy(response));
		try {
			return XMLHelper.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new SAMLProtocolException("Cannot re-parse the Response: " + e);
		}
	}
}
