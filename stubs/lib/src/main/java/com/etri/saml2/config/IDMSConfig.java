/* Stand-in for the com.etri.saml2 library (not served by any registry): only the members this project calls. */
package com.etri.saml2.config;

import com.etri.saml2.configure.ConfigureDescriptor;
import com.etri.saml2.imp.MetadataRepImpFile;
import com.etri.saml2.interfaces.AssertionArtifactRepInterface;
import com.etri.saml2.interfaces.SessionManager;

import java.io.File;

/** The library configuration (singleton): the parsed config file and the repository classes. */
public class IDMSConfig {

	private static final IDMSConfig instance = new IDMSConfig();

	public String m_strMetadataRepImplClass;
	public String m_strSessionManagerImplClass;
	public String m_strFederationRecordRepImplClass;
	public String m_strAssertionArtifactRepImplClass;
	public MetadataRepImpFile m_instanceMetadataRepInterface;

	private ConfigureDescriptor descriptor;

	public static IDMSConfig getInstance() {
		return instance;
	}

	/** Parses the config file; relative paths in it resolve against its folder. */
	public void loadConfigurator(String path) throws Exception {
		descriptor = new ConfigureDescriptor(new File(path));
	}

	/** As loadConfigurator(path); the prefix is the config folder and is not needed. */
	public void loadConfigurator(String path, String prefix) throws Exception {
		loadConfigurator(path);
	}

	public ConfigureDescriptor getConfigureDescriptor() {
		return descriptor;
	}

	/** Creates m_strMetadataRepImplClass into m_instanceMetadataRepInterface. */
	public void renewMetadataRepInterfaceInstance() throws Exception {
		m_instanceMetadataRepInterface = (MetadataRepImpFile) create(m_strMetadataRepImplClass);
	}

	/** Creates a new m_strSessionManagerImplClass. */
	public SessionManager renewSessionManagerInstance() throws Exception {
		return (SessionManager) create(m_strSessionManagerImplClass);
	}

	/** Creates a new m_strAssertionArtifactRepImplClass. */
	public AssertionArtifactRepInterface renewAssertionArtifactInstance() throws Exception {
		return (AssertionArtifactRepInterface) create(m_strAssertionArtifactRepImplClass);
	}

	private static Object create(String className) throws Exception {
		return Class.forName(className).getDeclaredConstructor().newInstance();
	}
}
