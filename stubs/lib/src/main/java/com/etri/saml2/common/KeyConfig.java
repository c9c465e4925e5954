/* Stand-in for the com.etri.saml2 library (not served by any registry): only the members this project calls. */
package com.etri.saml2.common;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;

/** Names a private key in a key store file (JKS or PKCS#12). */
public class KeyConfig {

	private final String keyStorePath, keyStorePassword, keyAlias, keyPassword;

	public KeyConfig(String keyStorePath, String keyStorePassword, String keyAlias, String keyPassword) {
		this.keyStorePath = keyStorePath;
		this.keyStorePassword = keyStorePassword;
		this.keyAlias = keyAlias;
		this.keyPassword = keyPassword;
	}

	/** Loads the key store and returns the private key with its certificate. */
	public KeyStore.PrivateKeyEntry getPrivateKeyEntry() throws GeneralSecurityException, IOException {
		KeyStore ks = KeyStore.getInstance(new File(keyStorePath), keyStorePassword.toCharArray());
		KeyStore.Entry entry = ks.getEntry(keyAlias, new KeyStore.PasswordProtection(keyPassword.toCharArray()));
		if (!(entry instanceof KeyStore.PrivateKeyEntry))
			throw new KeyStoreException("No private key '" + keyAlias + "' in " + keyStorePath);
		return (KeyStore.PrivateKeyEntry) entry;
	}
}
