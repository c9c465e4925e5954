/* Stand-in for the com.etri.saml2 library (not served by any registry): only the members this project calls. */
package com.etri.saml2.metadata;

import com.etri.saml2.common.Constant;
import com.etri.saml2.utility.XMLHelper;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * One md:EntityDescriptor. The certificates come from md:KeyDescriptor/ds:KeyInfo/ds:X509Data/
 * ds:X509Certificate; a KeyDescriptor without a use attribute serves both uses.
 */
public class EntityDescriptor {

	private final String entityID;
	private final SSODescriptor idp, sp;
	private X509Certificate signing, encryption;

	public EntityDescriptor(Element root) throws CertificateException {
		entityID = XMLHelper.attr(root, "entityID");
		Element e = XMLHelper.getChild(root, "IDPSSODescriptor");
		idp = e == null ? null : new SSODescriptor(e);
		e = XMLHelper.getChild(root, "SPSSODescriptor");
		sp = e == null ? null : new SSODescriptor(e);
		NodeList kds = root.getElementsByTagNameNS(Constant.NS_MD, "KeyDescriptor");
		for (int i = 0; i < kds.getLength(); i++) {
			Element kd = (Element) kds.item(i);
			NodeList certs = kd.getElementsByTagNameNS("*", "X509Certificate");
			if (certs.getLength() == 0)
				continue;
			byte[] der = Base64.getMimeDecoder().decode(certs.item(0).getTextContent().trim());
			X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
					.generateCertificate(new ByteArrayInputStream(der));
			String use = XMLHelper.attr(kd, "use");
			if (signing == null && (use == null || use.equals(Constant.Key_Sign)))
				signing = cert;
			if (encryption == null && (use == null || use.equals(Constant.Key_Encryption)))
				encryption = cert;
		}
	}

	public String getEntityID() {
		return entityID;
	}

	public boolean isIDPSSODescriptor() {
		return idp != null;
	}

	public boolean isSPSSODescriptor() {
		return sp != null;
	}

	public SSODescriptor getIDPSSODescriptor() {
		return idp;
	}

	public SSODescriptor getSPSSODescriptor() {
		return sp;
	}

	public X509Certificate getSigningCertificate() {
		return signing;
	}

	public X509Certificate getEncryptionCertificate() {
		return encryption;
	}
}
