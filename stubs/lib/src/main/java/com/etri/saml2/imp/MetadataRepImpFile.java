/* Stand-in for the com.etri.saml2 library (not served by any registry): only the members this project calls. */
package com.etri.saml2.imp;

import com.etri.saml2.common.Constant;
import com.etri.saml2.exceptions.MetadataException;
import com.etri.saml2.metadata.EntityDescriptor;
import com.etri.saml2.utility.XMLHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

/**
 * Metadata repository over a folder of *.xml files, each holding one md:EntityDescriptor. The
 * folder and the loaded entities are held on the class.
 */
public class MetadataRepImpFile {

	private static final Logger logger = Logger.getLogger(MetadataRepImpFile.class.getName());
	private static volatile Map<String, EntityDescriptor> entities = new LinkedHashMap<String, EntityDescriptor>();

	/** Loads (or reloads) every metadata file of the folder; other files are skipped. */
	public static synchronized void setMetadataDirectory(String dir) throws MetadataException {
		File[] files = new File(dir).listFiles();
		if (files == null)
			throw new MetadataException("Not a metadata folder: " + dir);
		Arrays.sort(files);
		Map<String, EntityDescriptor> map = new LinkedHashMap<String, EntityDescriptor>();
		for (File f : files) {
			if (!f.isFile() || !f.getName().endsWith(".xml"))
				continue;
			try {
				Element root;
				try (InputStream in = new FileInputStream(f)) {
					root = XMLHelper.parse(in).getDocumentElement();
				}
				if (!"EntityDescriptor".equals(root.getLocalName()) || !Constant.NS_MD.equals(root.getNamespaceURI())) {
					logger.debug("Skipped, not SAML 2.0 metadata: " + f);
					continue;
				}
				EntityDescriptor ed = new EntityDescriptor(root);
				map.put(ed.getEntityID(), ed);
				logger.info("Metadata loaded: " + ed.getEntityID() + " from " + f);
			} catch (Exception e) {
				logger.warn("Skipped unreadable metadata file " + f + ": " + e);
			}
		}
		entities = map;
	}

	/** The entity with that ID; an unknown ID throws MetadataException. */
	public EntityDescriptor getEntityDescriptor(String entityID) throws MetadataException {
		EntityDescriptor ed = entities.get(entityID);
		if (ed == null)
			throw new MetadataException("No metadata for entity " + entityID);
		return ed;
	}

	/** IDs of the entities with an IDPSSODescriptor. */
	public Iterator<String> getIDPProviderIDs() {
		return providerIDs(true);
	}

	/** IDs of the entities with an SPSSODescriptor. */
	public Iterator<String> getSPProviderIDs() {
		return providerIDs(false);
	}

	private static Iterator<String> providerIDs(boolean idp) {
		List<String> ids = new ArrayList<String>();
		for (EntityDescriptor ed : entities.values()) {
			if (idp ? ed.isIDPSSODescriptor() : ed.isSPSSODescriptor())
				ids.add(ed.getEntityID());
		}
		return ids.iterator();
	}
}
