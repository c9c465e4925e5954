/* Stand-in for the com.etri.saml2 library (not served by any registry): only the members this project calls. */
package com.etri.saml2.protocol;

import com.etri.saml2.assertion.Assertion;
import com.etri.saml2.assertion.EncryptedAssertion;
import com.etri.saml2.assertion.Issuer;
import com.etri.saml2.common.Constant;
import com.etri.saml2.exceptions.SAMLProtocolException;
import com.etri.saml2.utility.XMLHelper;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** A received samlp:Response (a view over its DOM). */
public class Response {

	private final Element element;

	private Response(Element element) {
		this.element = element;
	}

	/** Wraps the document's samlp:Response root; a null or other document throws. */
	public static Object fromDOM(Document doc) throws Exception {
		Element root = doc == null ? null : doc.getDocumentElement();
		if (root == null)
			throw new SAMLProtocolException("No Response document");
		if (!"Response".equals(root.getLocalName()) || !Constant.NS_SAMLP.equals(root.getNamespaceURI()))
			throw new SAMLProtocolException("Not a samlp:Response: " + root.getNodeName());
		return new Response(root);
	}

	/** The Response's own issuer, or null. */
	public Issuer getIssuer() {
		Element e = XMLHelper.getChild(element, "Issuer");
		return e == null ? null : new Issuer(e.getTextContent().trim(), XMLHelper.attr(e, "Format"), null, null);
	}

	/** The plain assertion, or null. */
	public Assertion getAssertion() {
		Element e = XMLHelper.getChild(element, "Assertion");
		return e == null ? null : new Assertion(e);
	}

	public boolean hasEncryptedAssertion() {
		return XMLHelper.getChild(element, "EncryptedAssertion") != null;
	}

	/** The encrypted assertion, or null. */
	public EncryptedAssertion getEncryptedAssertion() {
		Element e = XMLHelper.getChild(element, "EncryptedAssertion");
		return e == null ? null : new EncryptedAssertion(e);
	}

	/** The Destination attribute, or null. */
	public String getDestination() {
		return XMLHelper.attr(element, "Destination");
	}

	/** The samlp:Response element. */
	public Element getElement() {
		return element;
	}

	/** The Value of message/samlp:Status/samlp:StatusCode, or null. */
	public static String statusCode(Element message) {
		Element code = XMLHelper.getChild(XMLHelper.getChild(message, "Status"), "StatusCode");
		return code == null ? null : XMLHelper.attr(code, "Value");
	}
}
