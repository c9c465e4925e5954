/*
 * Sets up the SAML library once, when the container loads this servlet, and then fills the shared
 * static SAMLProtocolContext with settings from gpin.properties. init reads log4j.properties,
 * gpin-config.xml and gpin.properties from the WEB-INF directory on disk. It loads the IDMSConfig
 * singleton and picks the metadata, session, federation-record and artifact implementations by
 * class name. It places three of these objects in the ServletContext under fixed string keys, so
 * other components can look them up. It then calls configure. Any failure during setup stops
 * initialization with a ServletException.
 */
package gov.valnotro.gpin.connect.servlet;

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

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.apache.xml.security.Init;

/**
 * 
 * <pre>
 * 1. 개요 : 
 *     - 초기화 서블릿.
 *
 * 2. 처리내용 : 
 *     A. log4j.properties 설정
 *     B. 초기화 파라미터 - local-session-remove-attribute
 *     C. org.apache.xml.security.Init.init()
 *     D. IDMSConfig의 loadConfigurator 로 gpin-config.xml 로딩
 *     E. 메타데이타, 세션, 연합, 아티팩트 저장소 초기화
 *     F. gpin.properties 설정 로딩 : configure(...)
 * </pre>
 */
public class Initialize extends HttpServlet {

	Logger logger = Logger.getLogger(Initialize.class.getName());

	@Override
	public void init(ServletConfig config) throws ServletException {

		// super.init must run first: GenericServlet keeps the config it receives, and
		// getServletContext and getInitParameter below depend on it.
		super.init(config);
		
		// log4j.properties, gpin-config.xml and gpin.properties are all read from the real path of
		// WEB-INF.
		String strPrefix = getServletContext().getRealPath("WEB-INF");

		logger.debug("strPrefix: " + strPrefix);

		PropertyConfigurator.configure(strPrefix
				+ File.separator + "log4j.properties");

		// getInitParameter returns null when web.xml declares no such parameter.
		String strLSRA = getInitParameter("local-session-remove-attribute");
		logger.debug("local-session-remove-attribute(strLSRA): " + strLSRA);
		// All of the library setup is in one try block, so the first step that throws skips every
		// later step and goes straight to the catch below.
		try {
			/*
			 * Initialize the apache security library.
			 */
			Init.init();

			logger.info("SAML v2.0 Library Initializing...");

			/*
			 * Load Configuration file gpin-config.xml.
			 */

			IDMSConfig objConfig = IDMSConfig.getInstance();

			// loadConfigurator must run before getConfigureDescriptor is called further down,
			// because the metadata location comes from this file.
			String strPath = strPrefix + File.separator + "gpin-config.xml";
			logger.debug("strPath = " + strPath);
			objConfig.loadConfigurator(strPath);

			/*
			 * init MetadataRepInterface
			 */
			
			logger.info("Metadata Load...");
			// The class name is assigned right before renewMetadataRepInterfaceInstance is called,
			// so that call runs with this name already in the field.
			objConfig.m_strMetadataRepImplClass = "com.etri.saml2.imp.MetadataRepImpFile";
			objConfig.renewMetadataRepInterfaceInstance();
			logger.info("MetadataRepInterface: "
					+ objConfig.m_strMetadataRepImplClass);

			String strMetadata = objConfig.getConfigureDescriptor()
					.getMetadataLocation();
			// The directory is set through a static method, so it applies to every user of
			// MetadataRepImpFile in this class loader.
			MetadataRepImpFile.setMetadataDirectory(strMetadata);

			/*
			 * init SessionManager
			 */
			logger.info("Session Record Load..");

			objConfig.m_strSessionManagerImplClass = "com.etri.saml2.imp.SessionManagerImp";
			SessionManager sessionManager = objConfig.renewSessionManagerInstance();
			// Other code can only retrieve this object from the ServletContext by using exactly
			// the same attribute key string.
			getServletContext().setAttribute(
					"com.etri.saml2.interface.SessionManager", sessionManager);

			/* load FederationRecordRepInterface */

			logger.info("Federation Record Load..");
			objConfig.m_strFederationRecordRepImplClass = "com.etri.saml2.imp.FederationRecordRepImpMemory";

			// This implementation is created by reflection through its no-argument constructor,
			// not through an IDMSConfig renew method. ClassNotFoundException,
			// InstantiationException and IllegalAccessException all end up in the catch below.
			Class federationRecordClass = Class
					.forName(objConfig.m_strFederationRecordRepImplClass);

			FedRecordManager instanceFederationRecordRepInterface = 
					(FedRecordManager) federationRecordClass
					.newInstance();
			getServletContext().setAttribute(
					"com.etri.saml2.inteface.FedRecordManager",
					instanceFederationRecordRepInterface);

			/* load AssertionArtifactRepInterface */

			logger.info("Artifact Record Load..");
			objConfig.m_strAssertionArtifactRepImplClass = "com.etri.saml2.imp.AssertionArtifactRepImpMemory";

			Class.forName(objConfig.m_strAssertionArtifactRepImplClass);
			AssertionArtifactRepInterface instanceAssertionArtifactRepInterface =

			objConfig.renewAssertionArtifactInstance();

			// The artifact repository is published under its own attribute key, alongside the
			// session manager and the federation-record manager.
			getServletContext()
					.setAttribute(
							"com.etri.saml2.interface.AssertionArtifactRepInterface",
							instanceAssertionArtifactRepInterface);

			/* Set Encryption Flag */

			boolean encNameID = false;
			boolean encAssertion = false;

			// Both encryption flags are static and start as false. They remain in force for later
			// requests until something changes them, as SAMLRequestFactory does for subject-name
			// encryption.
			SAMLProtocolContext.setAssertionEncryption(encAssertion);
			SAMLProtocolContext.setSubjectNameEncryption(encNameID);

			/* Configure... */
			configure(strPrefix + File.separator + "gpin.properties");
			// This line is reached only after configure has read gpin.properties without throwing,
			// for example without a missing file.
			logger.info("SAML Library initialize complete");

		} catch (Exception e) {

			// The log message and the exception message have the same text. A ServletException
			// thrown from init means the container does not put this servlet into service.
			logger.fatal("Exception thrown while performing initialization. "
					+ e.getClass().getName() + " " + e.getMessage());

			throw new ServletException(
					"Exception thrown while performing initialization. "
							+ e.getClass().getName() + " " + e.getMessage());
		}
	}

	/**
	 * 
	 * <pre>
	 * 1. 개요 : 
	 *     - gpin.properties 설정 파일을 로딩.
	 *
	 * 2. 처리내용 : 
	 *    1. 설정파일에 있는 내용 SAMLProtocolContext 에 프로퍼티 별로 셋팅.
	 * </pre>
	 * @param strResourceName
	 *          - 설정파일 경로
	 * @throws IOException
	 */
	public void configure (String strResourceName) throws IOException{
	

		// Read Properties..
		FileInputStream fis = new FileInputStream(strResourceName);

		Properties contextProp = new Properties();
		// The FileInputStream constructor runs before the try, so a missing file throws
		// FileNotFoundException with no stream to close. Once the stream is open, finally closes
		// it even if load fails.
		try {
			logger.debug("HardCord Properties Load..");
			contextProp.load(fis); //설정파일.
		} finally {
			fis.close();
		}
	
			// {{ Protocol Relative Properties.
			//설정파일 url 셋팅.
			SAMLProtocolContext.IDP_SSOPROC_LOCATION = contextProp.getProperty("IDP_SSOPROC_LOCATION"); 
			// Properties.getProperty returns null for an absent key, so each public static field
			// set here is null when its key is missing from the file.
			logger.debug("  IDP's SSOProcLocation : " + SAMLProtocolContext.IDP_SSOPROC_LOCATION);
			SAMLProtocolContext.SP_SSORETURN_LOCATION = contextProp.getProperty("SP_SSORETURN_LOCATION");
			logger.debug("  SP's Main Page : " + SAMLProtocolContext.SP_SSORETURN_LOCATION);
			SAMLProtocolContext.SP_SSORETURN_PAOS_LOCATION = contextProp.getProperty("SP_SSORETURN_PAOS_LOCATION");
			logger.debug("  SP's Main Page : " + SAMLProtocolContext.SP_SSORETURN_PAOS_LOCATION);
	
			SAMLProtocolContext.IPD_SERVICE_LOCATION = contextProp.getProperty("IPD_SERVICE_LOCATION");
			logger.debug("  IDP Service's Location : " + SAMLProtocolContext.IPD_SERVICE_LOCATION);
			SAMLProtocolContext.SP_IPDRETURN_LOCATION = contextProp.getProperty("SP_IPDRETURN_LOCATION");
			logger.debug("  SP's SSOServiceLocation : " + SAMLProtocolContext.SP_IPDRETURN_LOCATION);
			SAMLProtocolContext.SP_AQSERVICE_LOCATION = contextProp.getProperty("SP_AQSERVICE_LOCATION");
			logger.debug("  SP Service's Location : " + SAMLProtocolContext.SP_AQSERVICE_LOCATION);
			// }}
	
			// {{ Request Param
			SAMLProtocolContext.setREQ_PARAM_IDP_ID(contextProp.getProperty("REQ_PARAM_IDP_ID"));
			// SAMLRequestFactory builds every request from these stored values and not from the
			// HTTP request. A change to gpin.properties takes effect only after init runs again.
			SAMLProtocolContext.setREQ_PARAM_ISSUER_ID(contextProp.getProperty("REQ_PARAM_ISSUER_ID"));
			SAMLProtocolContext.setREQ_PARAM_SP_ID(contextProp.getProperty("REQ_PARAM_SP_ID"));
			SAMLProtocolContext.setREQ_PARAM_FORCEAUTHN(contextProp.getProperty("REQ_PARAM_FORCEAUTHN"));
			SAMLProtocolContext.setREQ_PARAM_ISPASSIVE(contextProp.getProperty("REQ_PARAM_ISPASSIVE"));
			SAMLProtocolContext.setREQ_PARAM_AUTHN_CONTEXT_CLASS_REF(contextProp.getProperty("REQ_PARAM_AUTHN_CONTEXT_CLASS_REF"));
	
			SAMLProtocolContext.setREQ_PARAM_RELAY_STATE(contextProp.getProperty("REQ_PARAM_RELAY_STATE"));
			SAMLProtocolContext.setREQ_PARAM_USER_ID(contextProp.getProperty("REQ_PARAM_USER_ID"));
			SAMLProtocolContext.setREQ_PARAM_SUCCESS_PAGE(contextProp.getProperty("REQ_PARAM_SUCCESS_PAGE"));
			SAMLProtocolContext.setREQ_PARAM_FAILURE_PAGE(contextProp.getProperty("REQ_PARAM_FAILURE_PAGE"));
	
			// Authn
			SAMLProtocolContext.setREQ_PARAM_ASSERTION_CONSUMER_SERVICE_URL(contextProp.getProperty("REQ_PARAM_ASSERTION_CONSUMER_SERVICE_URL"));
			SAMLProtocolContext.setREQ_PARAM_AUTHN_REQUEST_BINDING(contextProp.getProperty("REQ_PARAM_AUTHN_REQUEST_BINDING"));
	
			// AttributeQuery
			SAMLProtocolContext.setREQ_PARAM_ATTRIBUTE_QUERY_BINDING(contextProp.getProperty("REQ_PARAM_ATTRIBUTE_QUERY_BINDING"));
	
			// Assertion Artifact
			SAMLProtocolContext.setREQ_PARAM_ASSERTION_BINDING(contextProp.getProperty("REQ_PARAM_ASSERTION_BINDING"));
	
			// Attribute request.
			SAMLProtocolContext.setREQ_PARAM_DO_FEDERATION(contextProp.getProperty("REQ_PARAM_DO_FEDERATION"));
			SAMLProtocolContext.setREQ_PARAM_DO_ANONYMOUS(contextProp.getProperty("REQ_PARAM_DO_ANONYMOUS"));
			SAMLProtocolContext.setREQ_PARAM_PROXYING_IDP(contextProp.getProperty("REQ_PARAM_PROXYING_IDP"));
			SAMLProtocolContext.setREQ_PARAM_ACCLASS_COMP(contextProp.getProperty("REQ_PARAM_ACCLASS_COMP"));
	
			// etri extension -attr recipient..
			SAMLProtocolContext.setREQ_PARAM_TARGET_NAMESPACE(contextProp.getProperty("REQ_PARAM_TARGET_NAMESPACE"));
			SAMLProtocolContext.setREQ_PARAM_CONSENT(contextProp.getProperty("REQ_PARAM_CONSENT"));
			SAMLProtocolContext.setREQ_PARAM_UNSOLICITED_SSO(contextProp.getProperty("REQ_PARAM_UNSOLICITED_SSO"));
	
			// NameID Mgmt
			SAMLProtocolContext.setREQ_PARAM_NIM_NAME_ID(contextProp.getProperty("REQ_PARAM_NIM_NAME_ID"));
			SAMLProtocolContext.setREQ_PARAM_NIM_FORMAT(contextProp.getProperty("REQ_PARAM_NIM_FORMAT"));
			SAMLProtocolContext.setREQ_PARAM_NIM_ENCRYPTED_ID(contextProp.getProperty("REQ_PARAM_NIM_ENCRYPTED_ID"));
			SAMLProtocolContext.setREQ_PARAM_NIM_ACTION(contextProp.getProperty("REQ_PARAM_NIM_ACTION"));
			SAMLProtocolContext.setREQ_PARAM_NIM_TERMINATE(contextProp.getProperty("REQ_PARAM_NIM_TERMINATE"));
	
			// FMC
			SAMLProtocolContext.setREQ_PARAM_DO_AFFILIATIONS(contextProp.getProperty("REQ_PARAM_DO_AFFILIATIONS"));
			// The key looked up here is PEQ_PARAM_AFFILIATION_ID, so gpin.properties has to use
			// that exact spelling.
			SAMLProtocolContext.setPEQ_PARAM_AFFILIATION_ID(contextProp.getProperty("PEQ_PARAM_AFFILIATION_ID"));
	
			// etri extension.
			SAMLProtocolContext.setREQ_PARAM_RESTRICT_ONLY_LOCAL(contextProp.getProperty("REQ_PARAM_RESTRICT_ONLY_LOCAL"));
	}

	/**
	 * destroy only delegates to the superclass. The static SAMLProtocolContext state and the
	 * ServletContext attributes set in init are left in place.
	 */
	@Override
	public void destroy() {

		super.destroy();
	}
}
