/* Stand-in for the com.etri.saml2 library (not served by any registry): only the members this project calls. */
package com.etri.saml2.metadata;

import com.etri.saml2.utility.Utility;
import com.etri.saml2.utility.XMLHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * An IDPSSODescriptor or SPSSODescriptor: its endpoints (child elements with a Location),
 * grouped by element local name. A missing endpoint is returned as null.
 */
public class SSODescriptor {

	private final Map<String, List<Endpoint>> endpoints = new HashMap<String, List<Endpoint>>();

	public SSODescriptor(Element descriptor) {
		for (Element e : XMLHelper.getChildren(descriptor, null)) {
			if (!e.hasAttribute("Location"))
				continue;
			List<Endpoint> l = endpoints.get(e.getLocalName());
			if (l == null)
				endpoints.put(e.getLocalName(), l = new ArrayList<Endpoint>());
			l.add(new Endpoint(e));
		}
	}

	/** By position among the SingleSignOnService elements. */
	public Endpoint getSingleSignOnService(int position) {
		return at("SingleSignOnService", position);
	}

	/** The first SingleSignOnService with that Binding. */
	public Endpoint getSingleSignOnService(String binding) {
		return byBinding("SingleSignOnService", binding);
	}

	/** By position among the AttributeQueryService elements. */
	public Endpoint getAttributeQueryService(int position) {
		return at("AttributeQueryService", position);
	}

	/** The first AttributeQueryService with that Binding. */
	public Endpoint getAttributeQueryService(String binding) {
		return byBinding("AttributeQueryService", binding);
	}

	/** By the index attribute. */
	public Endpoint getArtifactResolutionServiceByIndex(int index) {
		return byIndex("ArtifactResolutionService", index);
	}

	/** By the index attribute, else by position. */
	public Endpoint getAssertionConsumerService(int index) {
		Endpoint e = byIndex("AssertionConsumerService", index);
		return e != null ? e : at("AssertionConsumerService", index);
	}

	private Endpoint at(String name, int position) {
		List<Endpoint> l = endpoints.get(name);
		return l != null && position >= 0 && position < l.size() ? l.get(position) : null;
	}

	private Endpoint byBinding(String name, String binding) {
		List<Endpoint> l = endpoints.get(name);
		for (int i = 0; l != null && i < l.size(); i++) {
			if (Utility.safeCompare(binding, l.get(i).getBinding()))
				return l.get(i);
		}
		return null;
	}

	private Endpoint byIndex(String name, int index) {
		List<Endpoint> l = endpoints.get(name);
		for (int i = 0; l != null && i < l.size(); i++) {
			if (String.valueOf(index).equals(l.get(i).index))
				return l.get(i);
		}
		return null;
	}
}
