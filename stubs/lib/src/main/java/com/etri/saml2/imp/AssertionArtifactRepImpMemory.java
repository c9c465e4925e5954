/* Stand-in for the com.etri.saml2 library (not served by any registry): only the members this project calls. */
package com.etri.saml2.imp;

import com.etri.saml2.interfaces.AssertionArtifactRepInterface;

/** Empty implementation, created by reflection. */
public class AssertionArtifactRepImpMemory implements AssertionArtifactRepInterface {
}
