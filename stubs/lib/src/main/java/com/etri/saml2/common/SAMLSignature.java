/* Stand-in for the com.etri.saml2 library (not served by any registry): only the members this project calls. */
package com.etri.saml2.common;

import com.etri.saml2.utility.XMLHelper;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.apache.xml.security.Init;
import org.apache.xml.security.algorithms.MessageDigestAlgorithm;
import org.apache.xml.security.c14n.Canonicalizer;
import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.signature.SignedInfo;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.transforms.Transforms;
import org.apache.xml.security.utils.Constants;
import org.w3c.dom.Element;

/**
 * Enveloped XML signatures over a whole SAML message: RSA-SHA256, exclusive c14n, SHA-256
 * digest, Reference URI "#" + the root's ID, certificate in KeyInfo.
 */
public class SAMLSignature {

	/**
	 * Signs root and puts the ds:Signature right after its saml:Issuer (first, when there is none).
	 * A failure is thrown as IllegalStateException.
	 */
	public static void sign(Element root, PrivateKey key, X509Certificate cert) {
		Init.init();
		root.setIdAttributeNS(null, "ID", true);
		try {
			XMLSignature sig = new XMLSignature(root.getOwnerDocument(), "", XMLSignature.ALGO_ID_SIGNATURE_RSA_SHA256,
					Canonicalizer.ALGO_ID_C14N_EXCL_OMIT_COMMENTS);
			Element issuer = XMLHelper.getChild(root, "Issuer");
			root.insertBefore(sig.getElement(), issuer == null ? root.getFirstChild() : issuer.getNextSibling());
			Transforms transforms = new Transforms(root.getOwnerDocument());
			transforms.addTransform(Transforms.TRANSFORM_ENVELOPED_SIGNATURE);
			transforms.addTransform(Transforms.TRANSFORM_C14N_EXCL_OMIT_COMMENTS);
			sig.addDocument("#" + root.getAttribute("ID"), transforms, MessageDigestAlgorithm.ALGO_ID_DIGEST_SHA256);
			sig.addKeyInfo(cert);
			sig.sign(key);
		} catch (XMLSecurityException e) {
			throw new IllegalStateException("XML signing failed: " + e.getMessage(), e);
		}
	}

	/**
	 * True when root has a ds:Signature child whose only Reference is "#" + root's ID and whose
	 * value checks with cert.
	 */
	public static boolean verify(Element root, X509Certificate cert) {
		Init.init();
		Element sigElement = XMLHelper.getChild(root, "Signature");
		String id = root.getAttribute("ID");
		if (sigElement == null || !Constants.SignatureSpecNS.equals(sigElement.getNamespaceURI()) || cert == null
				|| id.length() == 0)
			return false;
		root.setIdAttributeNS(null, "ID", true);
		try {
			XMLSignature sig = new XMLSignature(sigElement, "");
			SignedInfo si = sig.getSignedInfo();
			return si.getLength() == 1 && ("#" + id).equals(si.item(0).getURI()) && sig.checkSignatureValue(cert);
		} catch (XMLSecurityException e) {
			return false;
		}
	}
}
