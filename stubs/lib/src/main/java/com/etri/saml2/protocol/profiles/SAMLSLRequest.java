/* Stand-in for the com.etri.saml2 library (not served by any registry): only the members this project calls. */
package com.etri.saml2.protocol.profiles;

import com.etri.saml2.protocol.LogoutRequest;

/** Single logout request; only filled, never generated. */
public class SAMLSLRequest {

	private final LogoutRequest logoutRequest = new LogoutRequest();

	public LogoutRequest getLogoutRequest() {
		return logoutRequest;
	}
}
