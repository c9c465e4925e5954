/*
 * Stand-in for the identity provider g-pin.go.kr (a plain localhost stand-in, not the real service):
 * builds the SAML messages the stand-in sends.
 */
package gov.valnotro.gpin.stub.idp;

import com.etri.saml2.common.Constant;
import com.etri.saml2.common.SAMLIdentifier;
import com.etri.saml2.common.SAMLSignature;
import com.etri.saml2.utility.XMLHelper;
import com.etri.saml2.utility.XMLStringWriter;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.Map;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.xml.XMLConstants;

import org.apache.xml.security.Init;
import org.apache.xml.security.encryption.EncryptedKey;
import org.apache.xml.security.encryption.XMLCipher;
import org.apache.xml.security.keys.KeyInfo;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The samlp:Response (assertion encrypted for the SP, Response signed with the IdP key) and the
 * SOAP-wrapped samlp:ArtifactResponse. The samlp and saml namespaces are declared on every message
 * root and on the assertion, so each still reads (and verifies) when cut out of its parent.
 */
final class IdPMessages {

	static final String IDP_ID = "g-pin.go.kr";
	static final String SAMLP = Constant.NS_SAMLP, SAML = Constant.NS_SAML;
	static final String SOAP = "http://schemas.xmlsoap.org/soap/envelope/";
	private static final String XMLNS = XMLConstants.XMLNS_ATTRIBUTE_NS_URI;
	private static final String STATUS = "urn:oasis:names:tc:SAML:2.0:status:";

	private final PrivateKey key;
	private final X509Certificate cert;

	IdPMessages(PrivateKey key, X509Certificate cert) {
		this.key = key;
		this.cert = cert;
		Init.init();
	}

	/**
	 * A signed Response to dest. With attrs, status Success and an encrypted assertion about nameId;
	 * without (null), status Requester with the second-level code sub and no assertion.
	 */
	Document response(String sp, X509Certificate encCert, String dest, String inResp, String nameId,
			Map<String, String> attrs, String sub, String message) throws Exception {
		Document d = XMLHelper.newDocument();
		Element r = message(d, d, "Response", inResp);
		r.setAttribute("Destination", dest);
		if (attrs == null) {
			status(d, r, "Requester", sub, message);
		} else {
			status(d, r, "Success", null, null);
			Element ea = add(d, r, SAML, "saml:EncryptedAssertion");
			encrypt(d, assertion(d, ea, sp, nameId, attrs), encCert);
		}
		SAMLSignature.sign(r, key, cert);
		return d;
	}

	/** A SOAP envelope holding a signed ArtifactResponse: the kept Response, or status Requester when there is none. */
	Document artifactResponse(String inResp, Document kept) {
		Document d = XMLHelper.newDocument();
		Element env = add(d, d, SOAP, "soap:Envelope");
		env.setAttributeNS(XMLNS, "xmlns:soap", SOAP);
		Element ar = message(d, add(d, env, SOAP, "soap:Body"), "ArtifactResponse", inResp);
		if (kept == null) {
			status(d, ar, "Requester", null, "unknown or already resolved artifact");
		} else {
			status(d, ar, "Success", null, null);
			ar.appendChild(d.importNode(kept.getDocumentElement(), true));
		}
		SAMLSignature.sign(ar, key, cert);
		return d;
	}

	static String toBase64(Document d) {
		return Base64.getEncoder().encodeToString(new XMLStringWriter().write(d).getBytes(StandardCharsets.UTF_8));
	}

	/** Parses Base64 XML; line breaks are ignored and spaces read as '+' (a form-decoded '+'). */
	static Document parse(String b64) throws Exception {
		return XMLHelper.parse(new ByteArrayInputStream(Base64.getMimeDecoder().decode(b64.replace(' ', '+'))));
	}

	private Element message(Document d, Node parent, String name, String inResp) {
		Element m = add(d, parent, SAMLP, "samlp:" + name);
		m.setAttributeNS(XMLNS, "xmlns:samlp", SAMLP);
		m.setAttributeNS(XMLNS, "xmlns:saml", SAML);
		m.setAttribute("ID", new SAMLIdentifier().toString());
		if (inResp != null && inResp.length() > 0)
			m.setAttribute("InResponseTo", inResp);
		m.setAttribute("Version", "2.0");
		m.setAttribute("IssueInstant", time(0));
		add(d, m, SAML, "saml:Issuer").setTextContent(IDP_ID);
		return m;
	}

	private static void status(Document d, Element parent, String code, String sub, String message) {
		Element s = add(d, parent, SAMLP, "samlp:Status");
		Element c = add(d, s, SAMLP, "samlp:StatusCode");
		c.setAttribute("Value", STATUS + code);
		if (sub != null)
			add(d, c, SAMLP, "samlp:StatusCode").setAttribute("Value", STATUS + sub);
		if (message != null)
			add(d, s, SAMLP, "samlp:StatusMessage").setTextContent(message);
	}

	private static Element assertion(Document d, Element parent, String sp, String nameId, Map<String, String> attrs) {
		Element a = add(d, parent, SAML, "saml:Assertion");
		a.setAttributeNS(XMLNS, "xmlns:saml", SAML);
		String id = new SAMLIdentifier().toString();
		a.setAttribute("ID", id);
		a.setAttribute("Version", "2.0");
		a.setAttribute("IssueInstant", time(0));
		add(d, a, SAML, "saml:Issuer").setTextContent(IDP_ID);
		Element s = add(d, a, SAML, "saml:Subject");
		Element n = add(d, s, SAML, "saml:NameID");
		n.setAttribute("Format", Constant.NameID_persistent);
		n.setAttribute("NameQualifier", IDP_ID);
		n.setAttribute("SPNameQualifier", sp);
		n.setTextContent(nameId);
		Element c = add(d, a, SAML, "saml:Conditions");
		c.setAttribute("NotBefore", time(-60));
		c.setAttribute("NotOnOrAfter", time(600));
		add(d, add(d, c, SAML, "saml:AudienceRestriction"), SAML, "saml:Audience").setTextContent(sp);
		Element as = add(d, a, SAML, "saml:AuthnStatement");
		as.setAttribute("AuthnInstant", time(0));
		as.setAttribute("SessionIndex", id);
		add(d, add(d, as, SAML, "saml:AuthnContext"), SAML, "saml:AuthnContextClassRef")
				.setTextContent("urn:oasis:names:tc:SAML:2.0:ac:classes:PasswordProtectedTransport");
		Element st = add(d, a, SAML, "saml:AttributeStatement");
		for (Map.Entry<String, String> e : attrs.entrySet()) {
			// no prefix: the SP looks these up with getElementsByTagName("Attribute" / "AttributeValue")
			Element at = add(d, st, SAML, "Attribute");
			at.setAttributeNS(XMLNS, "xmlns", SAML);
			at.setAttribute("Name", e.getKey());
			add(d, at, SAML, "AttributeValue").setTextContent(e.getValue() == null ? "" : e.getValue());
		}
		return a;
	}

	/** Replaces the assertion by xenc:EncryptedData (AES-128-CBC), the key wrapped by RSA-OAEP for the SP. */
	private static void encrypt(Document d, Element assertion, X509Certificate to) throws Exception {
		KeyGenerator kg = KeyGenerator.getInstance("AES");
		kg.init(128);
		SecretKey aes = kg.generateKey();
		XMLCipher wrap = XMLCipher.getInstance(XMLCipher.RSA_OAEP);
		wrap.init(XMLCipher.WRAP_MODE, to.getPublicKey());
		EncryptedKey ek = wrap.encryptKey(d, aes);
		XMLCipher c = XMLCipher.getInstance(XMLCipher.AES_128);
		c.init(XMLCipher.ENCRYPT_MODE, aes);
		KeyInfo ki = new KeyInfo(d);
		ki.add(ek);
		c.getEncryptedData().setKeyInfo(ki);
		c.doFinal(d, assertion, false);
	}

	private static Element add(Document d, Node parent, String ns, String qname) {
		return (Element) parent.appendChild(d.createElementNS(ns, qname));
	}

	private static String time(int seconds) {
		return Instant.now().plusSeconds(seconds).truncatedTo(ChronoUnit.SECONDS).toString();
	}
}
