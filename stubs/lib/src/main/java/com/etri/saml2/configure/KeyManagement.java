/* Stand-in for the com.etri.saml2 library (not served by any registry): only the members this project calls. */
package com.etri.saml2.configure;

/** One KeyManagement entry of the config file (key store path already resolved). */
public class KeyManagement {

	private final String keyStorePath, keyStorePassword, keyAlias, keyPassword;

	KeyManagement(String keyStorePath, String keyStorePassword, String keyAlias, String keyPassword) {
		this.keyStorePath = keyStorePath;
		this.keyStorePassword = keyStorePassword;
		this.keyAlias = keyAlias;
		this.keyPassword = keyPassword;
	}

	public String getKeyStorePath() {
		return keyStorePath;
	}

	public String getKeyStorePassword() {
		return keyStorePassword;
	}

	public String getKeyAlias() {
		return keyAlias;
	}

	public String getKeyPassword() {
		return keyPassword;
	}
}
