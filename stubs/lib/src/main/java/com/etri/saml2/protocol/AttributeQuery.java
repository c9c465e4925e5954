/* Stand-in for the com.etri.saml2 library (not served by any registry): only the members this project calls. */
package com.etri.saml2.protocol;

import com.etri.saml2.assertion.Attribute;
import com.etri.saml2.assertion.Subject;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * A samlp:AttributeQuery being built. ProviderName, AssertionConsumerServiceURL and
 * ProtocolBinding are this kit's extension attributes.
 */
public class AttributeQuery extends RequestAbstractType {

	private Subject subject;
	private final List<Attribute> attributes = new ArrayList<Attribute>();

	public void setSubject(Subject subject) {
		this.subject = subject;
	}

	public void addAttribute(Attribute attribute) {
		attributes.add(attribute);
	}

	/** Builds the unsigned query (root of a new Document); children: Issuer, Subject, Attributes. */
	public Element toDOM() {
		Element root = newRequest("AttributeQuery");
		if (subject != null)
			root.appendChild(subject.toDOM(root.getOwnerDocument()));
		for (Attribute a : attributes)
			root.appendChild(a.toDOM(root.getOwnerDocument()));
		return root;
	}
}
