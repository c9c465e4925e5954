/* Stand-in for the com.etri.saml2 library (not served by any registry): only the members this project calls. */
package com.etri.saml2.protocol.bindings;

import com.etri.saml2.common.Constant;
import com.etri.saml2.common.SAMLSignature;
import com.etri.saml2.exceptions.SAMLCryptoException;
import com.etri.saml2.exceptions.SAMLProtocolException;
import com.etri.saml2.exceptions.SAMLSOAPBindingException;
import com.etri.saml2.utility.XMLHelper;
import com.etri.saml2.utility.XMLStringWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.xml.XMLConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** Sends a request over the binding of its context (only the SOAP binding is supported). */
public class SAMLBindingDispatcher {

	private static final String NS_SOAP = "http://schemas.xmlsoap.org/soap/envelope/";

	private final SAMLBindingContext context;

	public SAMLBindingDispatcher(SAMLBindingContext context) {
		this.context = context;
	}

	/**
	 * Signs the document's root with the context's key, POSTs it in a SOAP 1.1 envelope to the
	 * context's destination and returns the reply body as a String.
	 */
	public Object generateBinding(Document doc) throws SAMLSOAPBindingException, SAMLCryptoException, IOException,
			SAMLProtocolException {
		if (!Constant.Bindings_SOAP.equals(context.getBinding()))
			throw new SAMLProtocolException("Unsupported binding " + context.getBinding());
		if (context.getDestination() == null)
			throw new SAMLSOAPBindingException("No SOAP destination");
		try {
			KeyStore.PrivateKeyEntry key = context.getKeyInfo().getPrivateKeyEntry();
			SAMLSignature.sign(doc.getDocumentElement(), key.getPrivateKey(), (X509Certificate) key.getCertificate());
		} catch (Exception e) {
			throw new SAMLCryptoException("Cannot sign the SOAP request: " + e);
		}
		Document envelope = XMLHelper.newDocument();
		Element env = envelope.createElementNS(NS_SOAP, "soap:Envelope");
		env.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:soap", NS_SOAP);
		Element body = envelope.createElementNS(NS_SOAP, "soap:Body");
		envelope.appendChild(env).appendChild(body).appendChild(envelope.importNode(doc.getDocumentElement(), true));
		byte[] out = new XMLStringWriter().write(envelope).getBytes(StandardCharsets.UTF_8);
		HttpURLConnection c = (HttpURLConnection) new URL(context.getDestination()).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
		c.setRequestProperty("SOAPAction", "http://www.oasis-open.org/committees/security");
		try (OutputStream os = c.getOutputStream()) {
			os.write(out);
		}
		int code = c.getResponseCode();
		String reply = "";
		try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) {
			if (in != null)
				reply = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		if (code != HttpURLConnection.HTTP_OK)
			throw new SAMLSOAPBindingException("SOAP endpoint " + context.getDestination() + " answered HTTP " + code + ": " + reply);
		return reply;
	}
}
