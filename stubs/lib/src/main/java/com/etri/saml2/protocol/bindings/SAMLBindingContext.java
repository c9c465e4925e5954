/* Stand-in for the com.etri.saml2 library (not served by any registry): only the members this project calls. */
package com.etri.saml2.protocol.bindings;

import com.etri.saml2.common.KeyConfig;
import com.etri.saml2.config.IDMSConfig;

/** Settings for one binding exchange. */
public class SAMLBindingContext {

	private String binding, operation, destination;
	private IDMSConfig config;
	private KeyConfig keyInfo;

	public void setBinding(String binding) {
		this.binding = binding;
	}

	public String getBinding() {
		return binding;
	}

	public void setOperation(String operation) {
		this.operation = operation;
	}

	public void setConfig(IDMSConfig config) {
		this.config = config;
	}

	public IDMSConfig getConfig() {
		return config;
	}

	public void setDestination(String destination) {
		this.destination = destination;
	}

	public String getDestination() {
		return destination;
	}

	/** The key the dispatcher signs with. */
	public void setKeyInfo(KeyConfig keyInfo) {
		this.keyInfo = keyInfo;
	}

	public KeyConfig getKeyInfo() {
		return keyInfo;
	}
}
