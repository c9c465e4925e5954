/* Stand-in for the com.etri.saml2 library (not served by any registry): only the members this project calls. */
package com.etri.saml2.protocol;

import com.etri.saml2.common.Constant;
import com.etri.saml2.protocol.types.AuthnContextComparisonType;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** The samlp:RequestedAuthnContext of an AuthnRequest. */
public class RequestedAuthnContext {

	private final List<String> classRefs = new ArrayList<String>();
	private AuthnContextComparisonType comparison = AuthnContextComparisonType.EXACT;

	public void addAuthnContextClassRef(String classRef) {
		classRefs.add(classRef);
	}

	public void setComparison(AuthnContextComparisonType comparison) {
		this.comparison = comparison;
	}

	Element toDOM(Document doc) {
		Element e = doc.createElementNS(Constant.NS_SAMLP, "samlp:RequestedAuthnContext");
		e.setAttribute("Comparison", comparison.toString());
		for (String ref : classRefs) {
			Element r = doc.createElementNS(Constant.NS_SAML, "saml:AuthnContextClassRef");
			r.setTextContent(ref);
			e.appendChild(r);
		}
		return e;
	}
}
