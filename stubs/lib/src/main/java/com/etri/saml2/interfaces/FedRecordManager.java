/* Stand-in for the com.etri.saml2 library (not served by any registry): only the members this project calls. */
package com.etri.saml2.interfaces;

/** Marker type; the project calls no member of it. */
public interface FedRecordManager {
}
