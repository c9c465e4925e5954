/* Stand-in for the com.etri.saml2 library (not served by any registry): only the members this project calls. */
package com.etri.saml2.configure;

import com.etri.saml2.metadata.SSODescriptor;
import com.etri.saml2.utility.XMLHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * The parsed IDMSConfig file. Relative paths in it resolve against the folder holding the file;
 * elements are matched by local name.
 */
public class ConfigureDescriptor {

	private final String entityID;
	private final String metadataLocation;
	private final Map<String, KeyManagement> keys = new HashMap<String, KeyManagement>();
	private SSODescriptor spDescriptor;
	private boolean idp;

	/** Reads the config file. */
	public ConfigureDescriptor(File file) throws Exception {
		Element root;
		try (InputStream in = new FileInputStream(file)) {
			root = XMLHelper.parse(in).getDocumentElement();
		}
		File dir = file.getAbsoluteFile().getParentFile();
		entityID = XMLHelper.attr(root, "entityID");
		String md = resolve(dir, XMLHelper.attr(root, "metadataLocation"));
		metadataLocation = md == null || md.endsWith(File.separator) ? md : md + File.separator;
		for (Element e : XMLHelper.getChildren(root, null)) {
			if ("KeyManagement".equals(e.getLocalName())) {
				keys.put(e.getAttribute("use"), new KeyManagement(resolve(dir, XMLHelper.attr(e, "keyStorePath")),
						XMLHelper.attr(e, "keyStorePassword"), XMLHelper.attr(e, "keyAlias"), XMLHelper.attr(e, "keyPassword")));
			} else if ("SPSSODescriptor".equals(e.getLocalName())) {
				spDescriptor = new SSODescriptor(e);
			} else if ("IDPSSODescriptor".equals(e.getLocalName())) {
				idp = true;
			}
		}
	}

	private static String resolve(File dir, String path) {
		if (path == null)
			return null;
		File f = new File(path);
		return (f.isAbsolute() ? f : new File(dir, path)).toPath().normalize().toString();
	}

	public String getEntityID() {
		return entityID;
	}

	/** The metadata folder, ending with a separator. */
	public String getMetadataLocation() {
		return metadataLocation;
	}

	/** The entry for Constant.Key_Sign or Constant.Key_Encryption, or null. */
	public KeyManagement getKeyManagement(String use) {
		return keys.get(use);
	}

	public SSODescriptor getSPSSODescriptor() {
		return spDescriptor;
	}

	public boolean isIDPSSODescriptor() {
		return idp;
	}

	public boolean isSPSSODescriptor() {
		return spDescriptor != null;
	}
}
