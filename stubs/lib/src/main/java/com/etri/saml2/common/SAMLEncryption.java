/* Stand-in for the com.etri.saml2 library (not served by any registry): only the members this project calls. */
package com.etri.saml2.common;

import com.etri.saml2.assertion.EncryptedAssertion;
import com.etri.saml2.exceptions.SAMLProtocolException;
import com.etri.saml2.utility.XMLHelper;

import org.apache.xml.security.Init;
import org.apache.xml.security.encryption.XMLCipher;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** Decrypts saml:EncryptedAssertion (xenc:EncryptedData with the key in xenc:EncryptedKey). */
public class SAMLEncryption {

	/** Returns a new Document whose root is the decrypted saml:Assertion. */
	public static Document decryptAssertion(SAMLSecurityContext ctx, EncryptedAssertion ea) throws SAMLProtocolException {
		Init.init();
		Document doc = XMLHelper.copy(ea.getElement());
		Element data = XMLHelper.getChild(doc.getDocumentElement(), "EncryptedData");
		if (data == null)
			throw new SAMLProtocolException("EncryptedAssertion holds no EncryptedData");
		try {
			XMLCipher cipher = XMLCipher.getInstance();
			cipher.init(XMLCipher.DECRYPT_MODE, null);
			cipher.setKEK(ctx.getPrivateKey());
			cipher.doFinal(doc, data);
		} catch (Exception e) {
			throw new SAMLProtocolException("Assertion decryption failed: " + e);
		}
		Element assertion = XMLHelper.getChild(doc.getDocumentElement(), "Assertion");
		if (assertion == null)
			throw new SAMLProtocolException("The decrypted EncryptedAssertion holds no Assertion");
		return XMLHelper.copy(assertion);
	}
}
