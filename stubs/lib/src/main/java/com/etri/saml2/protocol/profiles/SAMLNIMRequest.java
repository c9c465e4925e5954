/* Stand-in for the com.etri.saml2 library (not served by any registry): only the members this project calls. */
package com.etri.saml2.protocol.profiles;

/** Name ID management request; only filled, never generated. */
public class SAMLNIMRequest {

	private String newID;
	private boolean terminate;

	public void setNewID(String newID) {
		this.newID = newID;
	}

	public void setTerminate() {
		terminate = true;
	}
}
