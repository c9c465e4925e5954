/* Stand-in for the com.etri.saml2 library (not served by any registry): only the members this project calls. */
package com.etri.saml2.protocol;

import java.util.Date;

/** A samlp:LogoutRequest; only filled, never generated. */
public class LogoutRequest {

	private Date notOnOrAfter;

	public void setNotOnOrAfter(Date notOnOrAfter) {
		this.notOnOrAfter = notOnOrAfter;
	}
}
