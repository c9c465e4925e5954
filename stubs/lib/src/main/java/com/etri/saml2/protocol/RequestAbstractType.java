/* Stand-in for the com.etri.saml2 library (not served by any registry): only the members this project calls. */
package com.etri.saml2.protocol;

import com.etri.saml2.assertion.Issuer;
import com.etri.saml2.common.Constant;
import com.etri.saml2.common.SAMLIdentifier;
import com.etri.saml2.utility.XMLHelper;

import java.time.temporal.ChronoUnit;
import java.util.Date;

import javax.xml.XMLConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** Fields shared by AuthnRequest and AttributeQuery, and the common request header. */
public abstract class RequestAbstractType {

	private Issuer issuer;
	private String providerName, assertionConsumerServiceURL, protocolBinding;

	public void setIssuer(String value, String format, String nameQualifier, String spNameQualifier) {
		issuer = new Issuer(value, format, nameQualifier, spNameQualifier);
	}

	public void setProviderName(String providerName) {
		this.providerName = providerName;
	}

	public String getProviderName() {
		return providerName;
	}

	public void setAssertionConsumerServiceURL(String url) {
		assertionConsumerServiceURL = url;
	}

	public void setProtocolBinding(String binding) {
		protocolBinding = binding;
	}

	/**
	 * Starts a new Document whose root is samlp:localName with ID, Version, IssueInstant (UTC)
	 * and a saml:Issuer child (when issuer is not null).
	 */
	public static Element newRequest(String localName, String id, Date issueInstant, Issuer issuer) {
		Document doc = XMLHelper.newDocument();
		Element root = doc.createElementNS(Constant.NS_SAMLP, "samlp:" + localName);
		root.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:samlp", Constant.NS_SAMLP);
		root.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:saml", Constant.NS_SAML);
		root.setAttribute("ID", id);
		root.setAttribute("Version", "2.0");
		root.setAttribute("IssueInstant", issueInstant.toInstant().truncatedTo(ChronoUnit.SECONDS).toString());
		doc.appendChild(root);
		if (issuer != null)
			root.appendChild(issuer.toDOM(doc));
		return root;
	}

	/** The header with a fresh ID, the current time and the attributes set here. */
	protected Element newRequest(String localName) {
		Element root = newRequest(localName, new SAMLIdentifier().toString(), new Date(), issuer);
		if (providerName != null)
			root.setAttribute("ProviderName", providerName);
		if (assertionConsumerServiceURL != null)
			root.setAttribute("AssertionConsumerServiceURL", assertionConsumerServiceURL);
		if (protocolBinding != null)
			root.setAttribute("ProtocolBinding", protocolBinding);
		return root;
	}
}
