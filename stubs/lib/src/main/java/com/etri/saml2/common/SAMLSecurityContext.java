/* Stand-in for the com.etri.saml2 library (not served by any registry): only the members this project calls. */
package com.etri.saml2.common;

import com.etri.saml2.exceptions.SAMLProtocolException;

import java.security.PrivateKey;

/** The decryption key of the receiving entity. */
public class SAMLSecurityContext {

	private final PrivateKey privateKey;
	private String recipient;

	private SAMLSecurityContext(PrivateKey privateKey) {
		this.privateKey = privateKey;
	}

	/** Loads the private key from the key store. */
	public static SAMLSecurityContext createSAMLSecurityContext(String keyStorePath, String keyStorePassword,
			String keyAlias, String keyPassword) throws SAMLProtocolException {
		try {
			return new SAMLSecurityContext(
					new KeyConfig(keyStorePath, keyStorePassword, keyAlias, keyPassword).getPrivateKeyEntry().getPrivateKey());
		} catch (Exception e) {
			throw new SAMLProtocolException("Cannot load the decryption key '" + keyAlias + "' from " + keyStorePath + ": " + e);
		}
	}

	/** Stored only. */
	public void setRecipient(String recipient) {
		this.recipient = recipient;
	}

	PrivateKey getPrivateKey() {
		return privateKey;
	}
}
