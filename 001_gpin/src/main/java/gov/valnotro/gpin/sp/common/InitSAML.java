/*
 * Bootstraps a SAML 2.0 library once per JVM from files under a web application's WEB-INF
 * directory. The ServletContext overload sets up log4j and reads gpin-config.xml into the
 * IDMSConfig singleton. It then picks file-backed metadata and in-memory session, federation and
 * artifact stores, publishes those stores as ServletContext attributes, turns both encryption
 * flags off, and copies gpin.properties into SAMLProtocolContext static fields. The path-string
 * overload only sets up logging and loads gpin-config.xml. Both overloads share the static loaded
 * flag, so whichever one succeeds first makes every later call to either return at once.
 */
package gov.valnotro.gpin.sp.common;

import com.etri.saml2.config.IDMSConfig;
import com.etri.saml2.imp.MetadataRepImpFile;
import com.etri.saml2.interfaces.AssertionArtifactRepInterface;
import com.etri.saml2.interfaces.FedRecordManager;
import com.etri.saml2.interfaces.SessionManager;
import com.etri.saml2.protocol.profiles.SAMLProtocolContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import javax.servlet.ServletContext;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class InitSAML {
	/**
	 * Set only after every step has succeeded, so a failed initialization leaves it false and the
	 * next call retries from the beginning.
	 */
	private static boolean loaded = false;
	private static Logger logger = Logger.getLogger(InitSAML.class.getName());
	/**
	 * Stays empty until configure runs. If the properties file has no VERSION key, getProperty
	 * returns null and getVersion then yields "SP_RESPONSE_VERSION_null".
	 */
	private static String VERSION = "";
	private static final String VERSION_NAME = "VERSION";
	/**
	 * Both overloads are static synchronized on the same class lock, so when threads make
	 * concurrent first calls, one runs the setup and the others wait, then see loaded as true.
	 */
	public static synchronized void initialize(ServletContext servletContext) throws Exception {
		if (loaded) return;
		// Every file below is resolved under the real path of WEB-INF.
		String strPrefix = servletContext.getRealPath("/WEB-INF");
		logger.debug("strPrefix: " + strPrefix);
		// Runs before the try block, so anything thrown here skips the fatal log line below.
		PropertyConfigurator.configure(strPrefix + File.separator + "log4j.properties");
		try 
		{
			logger.info("SAML v2.0 Library Initializing...");

			IDMSConfig objConfig = IDMSConfig.getInstance();

			String strPath  = strPrefix + File.separator + "gpin-config.xml";
			logger.debug("strPath = " + strPath);
			// Receives both the config file path and the WEB-INF prefix. The configure descriptor
			// queried below for the metadata location is read only after this load, so this call
			// must come first.
			objConfig.loadConfigurator(strPath, strPrefix);
			
			logger.info("Metadata Load...");
			// Each implementation class name is assigned on the singleton just before the matching
			// renew call, so that call sees the chosen class.
			objConfig.m_strMetadataRepImplClass = "com.etri.saml2.imp.MetadataRepImpFile";
			objConfig.renewMetadataRepInterfaceInstance();
			logger.info("MetadataRepInterface: " + objConfig.m_strMetadataRepImplClass);
			String strMetadata = objConfig.getConfigureDescriptor().getMetadataLocation();
			// Metadata files are read from the directory named by the loaded configuration.
			MetadataRepImpFile.setMetadataDirectory(strMetadata);
			logger.info("Session Record Load..");
			objConfig.m_strSessionManagerImplClass = "com.etri.saml2.imp.SessionManagerImp";
			SessionManager sessionManager = objConfig.renewSessionManagerInstance();
			// Other components retrieve these stores by the exact attribute-name strings used
			// here, so any change to a key must be matched on the reading side.
			servletContext.setAttribute("com.etri.saml2.interface.SessionManager", sessionManager);
			logger.info("Federation Record Load..");
			objConfig.m_strFederationRecordRepImplClass = "com.etri.saml2.imp.FederationRecordRepImpMemory";
			// The federation store is created by reflection with its no-arg constructor, not
			// through a renew method. A missing class raises ClassNotFoundException, which the
			// catch below logs and rethrows.
			Class fedRecordClass = Class.forName(objConfig.m_strFederationRecordRepImplClass);
			FedRecordManager instanceFederationRecordRepInterface = (FedRecordManager)fedRecordClass.newInstance();
			servletContext.setAttribute("com.etri.saml2.inteface.FedRecordManager", instanceFederationRecordRepInterface);
			logger.info("Artifact Record Load..");
			objConfig.m_strAssertionArtifactRepImplClass = "com.etri.saml2.imp.AssertionArtifactRepImpMemory";
			// The result is discarded; this only loads and initializes the class, so an absent
			// class fails here before the renew call.
			Class.forName(objConfig.m_strAssertionArtifactRepImplClass);
			AssertionArtifactRepInterface instanceAssertionArtifactRepInterface = objConfig.renewAssertionArtifactInstance();
			servletContext.setAttribute("com.etri.saml2.interface.AssertionArtifactRepInterface", instanceAssertionArtifactRepInterface);
			
			// Both flags are fixed false, so assertion and subject-name encryption start off.
			// SAMLRequestFactory's name-management builder can later switch subject-name
			// encryption on.
			boolean encNameID = false;
			boolean encAssertion = false;
			
			SAMLProtocolContext.setAssertionEncryption(encAssertion);
			SAMLProtocolContext.setSubjectNameEncryption(encNameID);
			
			// Read last, after the stores exist. If the file is missing, FileNotFoundException
			// propagates through the catch and loaded stays false.
			configure(strPrefix + File.separator + "gpin.properties");
			
			logger.info("SAML Library initialize complete");
			loaded = true;
		} catch (Exception e) {
			// Only the exception class and message are logged, and the same exception is rethrown
			// so the caller sees the failure.
			logger.fatal("Exception thrown while performing initialization. " + e.getClass().getName() + " " + e.getMessage());
			throw e;
		}
		
	}
	
	
	/**
	 * Takes a directory path directly and reports progress to standard output instead of log4j. It
	 * builds the config path with "/" but the log4j path with File.separator. It sets up no
	 * stores, encryption flags or gpin.properties values. Because it still sets loaded, a later
	 * ServletContext initialize call returns without doing that work.
	 */
	public static synchronized void initialize(String contextPath) throws Exception {
		if (loaded) return;
		String strPrefix = contextPath;
		System.out.println("strPrefix: " + strPrefix);
		PropertyConfigurator.configure(strPrefix + File.separator + "log4j.properties");
		try 
		{
			System.out.println("SAML v2.0 Library Initializing...");

			IDMSConfig objConfig = IDMSConfig.getInstance();

			String strPath  = strPrefix + "/" + "gpin-config.xml";
			System.out.println("strPath = " + strPath);
			objConfig.loadConfigurator(strPath, strPrefix);
			
			System.out.println("SAML Library initialize complete");
			loaded = true;
		} catch (Exception e) {
			System.out.println("Exception thrown while performing initialization. " + e.getClass().getName() + " " + e.getMessage());
			throw e;
		}
		
	}
	
	/**
	 * Copies gpin.properties into SAMLProtocolContext. A key absent from the file yields null, and
	 * some of these values are later dereferenced with equals or length, so those keys must be
	 * present. The stream is closed once loaded, or when loading fails.
	 */
	private static void configure(String strPath) throws IOException {
		// Opened before the try, so if the constructor throws there is no stream to close.
		FileInputStream fis = new FileInputStream(strPath);
		Properties contextProp = new Properties();
		logger.debug("Properties Load..");
		try {
			contextProp.load(fis);
		} finally {
			fis.close();
		}
		
		// Property names are looked up verbatim, so each key in the file must match these strings
		// exactly.
		SAMLProtocolContext.IDP_SSOPROC_LOCATION = contextProp.getProperty("IDP_SSOPROC_LOCATION");
		SAMLProtocolContext.SP_SSORETURN_LOCATION = contextProp.getProperty("SP_SSORETURN_LOCATION");
		SAMLProtocolContext.SP_SSORETURN_PAOS_LOCATION = contextProp.getProperty("SP_SSORETURN_PAOS_LOCATION");
		SAMLProtocolContext.IPD_SERVICE_LOCATION = contextProp.getProperty("IPD_SERVICE_LOCATION");
		SAMLProtocolContext.SP_IPDRETURN_LOCATION = contextProp.getProperty("SP_IPDRETURN_LOCATION");
		SAMLProtocolContext.SP_AQSERVICE_LOCATION = contextProp.getProperty("SP_AQSERVICE_LOCATION");
		
		SAMLProtocolContext.setREQ_PARAM_IDP_ID( contextProp.getProperty("REQ_PARAM_IDP_ID"));
		SAMLProtocolContext.setREQ_PARAM_ISSUER_ID( contextProp.getProperty("REQ_PARAM_ISSUER_ID"));
		SAMLProtocolContext.setREQ_PARAM_SP_ID( contextProp.getProperty("REQ_PARAM_SP_ID"));
		SAMLProtocolContext.setREQ_PARAM_FORCEAUTHN( contextProp.getProperty("REQ_PARAM_FORCEAUTHN"));
		SAMLProtocolContext.setREQ_PARAM_ISPASSIVE( contextProp.getProperty("REQ_PARAM_ISPASSIVE"));
		SAMLProtocolContext.setREQ_PARAM_AUTHN_CONTEXT_CLASS_REF(contextProp.getProperty("REQ_PARAM_AUTHN_CONTEXT_CLASS_REF"));
		SAMLProtocolContext.setREQ_PARAM_RELAY_STATE( contextProp.getProperty("REQ_PARAM_RELAY_STATE"));
		SAMLProtocolContext.setREQ_PARAM_USER_ID( contextProp.getProperty("REQ_PARAM_USER_ID"));
		SAMLProtocolContext.setREQ_PARAM_SUCCESS_PAGE( contextProp.getProperty("REQ_PARAM_SUCCESS_PAGE"));
		SAMLProtocolContext.setREQ_PARAM_FAILURE_PAGE( contextProp.getProperty("REQ_PARAM_FAILURE_PAGE"));
		SAMLProtocolContext.setREQ_PARAM_ASSERTION_CONSUMER_SERVICE_URL( contextProp.getProperty("REQ_PARAM_ASSERTION_CONSUMER_SERVICE_URL"));
		SAMLProtocolContext.setREQ_PARAM_AUTHN_REQUEST_BINDING( contextProp.getProperty("REQ_PARAM_AUTHN_REQUEST_BINDING"));
		SAMLProtocolContext.setREQ_PARAM_ATTRIBUTE_QUERY_BINDING( contextProp.getProperty("REQ_PARAM_ATTRIBUTE_QUERY_BINDING"));
		SAMLProtocolContext.setREQ_PARAM_ASSERTION_BINDING( contextProp.getProperty("REQ_PARAM_ASSERTION_BINDING"));
		SAMLProtocolContext.setREQ_PARAM_DO_FEDERATION(contextProp.getProperty("REQ_PARAM_DO_FEDERATION"));
		SAMLProtocolContext.setREQ_PARAM_DO_ANONYMOUS( contextProp.getProperty("REQ_PARAM_DO_ANONYMOUS"));
		SAMLProtocolContext.setREQ_PARAM_PROXYING_IDP( contextProp.getProperty("REQ_PARAM_PROXYING_IDP"));
		SAMLProtocolContext.setREQ_PARAM_ACCLASS_COMP( contextProp.getProperty("REQ_PARAM_ACCLASS_COMP"));
		SAMLProtocolContext.setREQ_PARAM_TARGET_NAMESPACE( contextProp.getProperty("REQ_PARAM_TARGET_NAMESPACE"));
		SAMLProtocolContext.setREQ_PARAM_CONSENT( contextProp.getProperty("REQ_PARAM_CONSENT"));
		SAMLProtocolContext.setREQ_PARAM_UNSOLICITED_SSO( contextProp.getProperty("REQ_PARAM_UNSOLICITED_SSO"));
		SAMLProtocolContext.setREQ_PARAM_NIM_NAME_ID( contextProp.getProperty("REQ_PARAM_NIM_NAME_ID"));
		SAMLProtocolContext.setREQ_PARAM_NIM_FORMAT( contextProp.getProperty("REQ_PARAM_NIM_FORMAT"));
		SAMLProtocolContext.setREQ_PARAM_NIM_ENCRYPTED_ID( contextProp.getProperty("REQ_PARAM_NIM_ENCRYPTED_ID"));
		SAMLProtocolContext.setREQ_PARAM_NIM_ACTION( contextProp.getProperty("REQ_PARAM_NIM_ACTION"));
		SAMLProtocolContext.setREQ_PARAM_NIM_TERMINATE( contextProp.getProperty("REQ_PARAM_NIM_TERMINATE"));
		SAMLProtocolContext.setREQ_PARAM_DO_AFFILIATIONS( contextProp.getProperty("REQ_PARAM_DO_AFFILIATIONS"));
		SAMLProtocolContext.setPEQ_PARAM_AFFILIATION_ID( contextProp.getProperty("PEQ_PARAM_AFFILIATION_ID"));
		SAMLProtocolContext.setREQ_PARAM_RESTRICT_ONLY_LOCAL( contextProp.getProperty("REQ_PARAM_RESTRICT_ONLY_LOCAL"));
		
		VERSION =  contextProp.getProperty(VERSION_NAME);
		
		logger.info("Properties Load Done. version "+VERSION);

	}

	/**
	 * Prefixes the loaded version; for example, VERSION=3 gives "SP_RESPONSE_VERSION_3".
	 */
	public static String getVersion() {
		return "SP_RESPONSE_VERSION_"+VERSION;
	}
	
}
