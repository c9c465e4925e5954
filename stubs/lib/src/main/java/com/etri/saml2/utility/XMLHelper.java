/* Stand-in for the com.etri.saml2 library (not served by any registry): only the members this project calls. */
package com.etri.saml2.utility;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** DOM helpers; elements are matched by local name. */
public class XMLHelper {

	/** Parses a namespace-aware document. */
	public static Document parse(InputStream in) throws Exception {
		return factory().newDocumentBuilder().parse(in);
	}

	/** A new Document holding a copy of the first element at or under node with that local name. */
	public static Document getDocument(Node node, String localName) throws Exception {
		Element start = node instanceof Document ? ((Document) node).getDocumentElement() : (Element) node;
		if (localName.equals(start.getLocalName()))
			return copy(start);
		NodeList l = start.getElementsByTagNameNS("*", localName);
		if (l.getLength() == 0)
			throw new Exception("No " + localName + " element found");
		return copy((Element) l.item(0));
	}

	/** An empty namespace-aware Document. */
	public static Document newDocument() {
		try {
			return factory().newDocumentBuilder().newDocument();
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * A new Document whose root is a deep copy of e; the namespace declarations in scope at e
	 * are copied onto the root, so the copy reads the same on its own.
	 */
	public static Document copy(Element e) {
		Document doc = newDocument();
		Element root = (Element) doc.importNode(e, true);
		doc.appendChild(root);
		for (Node n = e.getParentNode(); n instanceof Element; n = n.getParentNode()) {
			NamedNodeMap attrs = n.getAttributes();
			for (int i = 0; i < attrs.getLength(); i++) {
				Attr a = (Attr) attrs.item(i);
				if (XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(a.getNamespaceURI())
						&& !root.hasAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, a.getLocalName()))
					root.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, a.getName(), a.getValue());
			}
		}
		return doc;
	}

	/** The child elements of parent with that local name (all children when localName is null). */
	public static List<Element> getChildren(Element parent, String localName) {
		List<Element> list = new ArrayList<Element>();
		for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && (localName == null || localName.equals(n.getLocalName())))
				list.add((Element) n);
		}
		return list;
	}

	/** The first child element of parent with that local name, or null. */
	public static Element getChild(Element parent, String localName) {
		List<Element> l = getChildren(parent, localName);
		return l.isEmpty() ? null : l.get(0);
	}

	/** The attribute value, or null when the attribute is absent. */
	public static String attr(Element e, String name) {
		return e.hasAttribute(name) ? e.getAttribute(name) : null;
	}

	private static DocumentBuilderFactory factory() {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		return f;
	}
}
