/* Stand-in for the com.etri.saml2 library (not served by any registry): only the members this project calls. */
package com.etri.saml2.protocol;

/** Only used as a declared type. */
public class ResponseTypeItem {
}
