/* Stand-in for the com.etri.saml2 library (not served by any registry): only the members this project calls. */
package com.etri.saml2.protocol.profiles;

import com.etri.saml2.common.KeyConfig;
import com.etri.saml2.configure.ConfigureDescriptor;
import com.etri.saml2.metadata.EntityDescriptor;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide protocol settings, all static (shared by every thread). Instances carry nothing
 * and are only handed to the request and response classes.
 */
public class SAMLProtocolContext {

	public static String IDP_SSOPROC_LOCATION;
	public static String SP_SSORETURN_LOCATION;
	public static String SP_SSORETURN_PAOS_LOCATION;
	public static String IPD_SERVICE_LOCATION;
	public static String SP_IPDRETURN_LOCATION;
	public static String SP_AQSERVICE_LOCATION;

	private static final Map<String, String> params = new HashMap<String, String>();
	private static boolean assertionEncryption, subjectNameEncryption, includeConditionsInSPRequest;
	private static boolean nameIDPolicySPNameQualifier, nameIDPolicyAllowCreate, issueSignedResponse;
	private static String nameIDPolicyFormat;
	private static int defaultAssertionConsumerServiceIndex;
	private static ConfigureDescriptor selfEntity;
	private static EntityDescriptor relyingParty, assertionIssuer;
	private static PrivateKey selfPrivateKey;
	private static X509Certificate selfCertificate;

	private static synchronized void put(String name, String value) {
		params.put(name, value);
	}

	private static synchronized String get(String name) {
		return params.get(name);
	}

	/* Request parameters (from gpin.properties); a missing one reads as null. */
	public static void setREQ_PARAM_IDP_ID(String v) { put("REQ_PARAM_IDP_ID", v); }
	public static void setREQ_PARAM_ISSUER_ID(String v) { put("REQ_PARAM_ISSUER_ID", v); }
	public static void setREQ_PARAM_SP_ID(String v) { put("REQ_PARAM_SP_ID", v); }
	public static void setREQ_PARAM_FORCEAUTHN(String v) { put("REQ_PARAM_FORCEAUTHN", v); }
	public static void setREQ_PARAM_ISPASSIVE(String v) { put("REQ_PARAM_ISPASSIVE", v); }
	public static void setREQ_PARAM_AUTHN_CONTEXT_CLASS_REF(String v) { put("REQ_PARAM_AUTHN_CONTEXT_CLASS_REF", v); }
	public static void setREQ_PARAM_RELAY_STATE(String v) { put("REQ_PARAM_RELAY_STATE", v); }
	public static void setREQ_PARAM_USER_ID(String v) { put("REQ_PARAM_USER_ID", v); }
	public static void setREQ_PARAM_SUCCESS_PAGE(String v) { put("REQ_PARAM_SUCCESS_PAGE", v); }
	public static void setREQ_PARAM_FAILURE_PAGE(String v) { put("REQ_PARAM_FAILURE_PAGE", v); }
	public static void setREQ_PARAM_ASSERTION_CONSUMER_SERVICE_URL(String v) { put("REQ_PARAM_ASSERTION_CONSUMER_SERVICE_URL", v); }
	public static void setREQ_PARAM_AUTHN_REQUEST_BINDING(String v) { put("REQ_PARAM_AUTHN_REQUEST_BINDING", v); }
	public static void setREQ_PARAM_ATTRIBUTE_QUERY_BINDING(String v) { put("REQ_PARAM_ATTRIBUTE_QUERY_BINDING", v); }
	public static void setREQ_PARAM_ASSERTION_BINDING(String v) { put("REQ_PARAM_ASSERTION_BINDING", v); }
	public static void setREQ_PARAM_DO_FEDERATION(String v) { put("REQ_PARAM_DO_FEDERATION", v); }
	public static void setREQ_PARAM_DO_ANONYMOUS(String v) { put("REQ_PARAM_DO_ANONYMOUS", v); }
	public static void setREQ_PARAM_PROXYING_IDP(String v) { put("REQ_PARAM_PROXYING_IDP", v); }
	public static void setREQ_PARAM_ACCLASS_COMP(String v) { put("REQ_PARAM_ACCLASS_COMP", v); }
	public static void setREQ_PARAM_TARGET_NAMESPACE(String v) { put("REQ_PARAM_TARGET_NAMESPACE", v); }
	public static void setREQ_PARAM_CONSENT(String v) { put("REQ_PARAM_CONSENT", v); }
	public static void setREQ_PARAM_UNSOLICITED_SSO(String v) { put("REQ_PARAM_UNSOLICITED_SSO", v); }
	public static void setREQ_PARAM_NIM_NAME_ID(String v) { put("REQ_PARAM_NIM_NAME_ID", v); }
	public static void setREQ_PARAM_NIM_FORMAT(String v) { put("REQ_PARAM_NIM_FORMAT", v); }
	public static void setREQ_PARAM_NIM_ENCRYPTED_ID(String v) { put("REQ_PARAM_NIM_ENCRYPTED_ID", v); }
	public static void setREQ_PARAM_NIM_ACTION(String v) { put("REQ_PARAM_NIM_ACTION", v); }
	public static void setREQ_PARAM_NIM_TERMINATE(String v) { put("REQ_PARAM_NIM_TERMINATE", v); }
	public static void setREQ_PARAM_DO_AFFILIATIONS(String v) { put("REQ_PARAM_DO_AFFILIATIONS", v); }
	public static void setPEQ_PARAM_AFFILIATION_ID(String v) { put("PEQ_PARAM_AFFILIATION_ID", v); }
	public static void setREQ_PARAM_RESTRICT_ONLY_LOCAL(String v) { put("REQ_PARAM_RESTRICT_ONLY_LOCAL", v); }

	public static String getREQ_PARAM_ISSUER_ID() { return get("REQ_PARAM_ISSUER_ID"); }
	public static String getREQ_PARAM_FORCEAUTHN() { return get("REQ_PARAM_FORCEAUTHN"); }
	public static String getREQ_PARAM_ISPASSIVE() { return get("REQ_PARAM_ISPASSIVE"); }
	public static String getREQ_PARAM_AUTHN_CONTEXT_CLASS_REF() { return get("REQ_PARAM_AUTHN_CONTEXT_CLASS_REF"); }
	public static String getREQ_PARAM_ASSERTION_CONSUMER_SERVICE_URL() { return get("REQ_PARAM_ASSERTION_CONSUMER_SERVICE_URL"); }
	public static String getREQ_PARAM_AUTHN_REQUEST_BINDING() { return get("REQ_PARAM_AUTHN_REQUEST_BINDING"); }
	public static String getREQ_PARAM_ATTRIBUTE_QUERY_BINDING() { return get("REQ_PARAM_ATTRIBUTE_QUERY_BINDING"); }
	public static String getREQ_PARAM_DO_FEDERATION() { return get("REQ_PARAM_DO_FEDERATION"); }
	public static String getREQ_PARAM_NIM_FORMAT() { return get("REQ_PARAM_NIM_FORMAT"); }
	public static String getREQ_PARAM_DO_AFFILIATIONS() { return get("REQ_PARAM_DO_AFFILIATIONS"); }
	public static String getPEQ_PARAM_AFFILIATION_ID() { return get("PEQ_PARAM_AFFILIATION_ID"); }
	public static String getREQ_PARAM_ACCLASS_COMP() { return get("REQ_PARAM_ACCLASS_COMP"); }
	public static String getREQ_PARAM_RESTRICT_ONLY_LOCAL() { return get("REQ_PARAM_RESTRICT_ONLY_LOCAL"); }

	/* Plain stored flags. */
	public static void setAssertionEncryption(boolean flag) { assertionEncryption = flag; }
	public static void setSubjectNameEncryption(boolean flag) { subjectNameEncryption = flag; }
	public static boolean isSubjectNameEncryption() { return subjectNameEncryption; }
	public static void setIncludeConditionsInSPRequest(boolean flag) { includeConditionsInSPRequest = flag; }
	public static void setNameIDPolicyFormat(String format) { nameIDPolicyFormat = format; }
	public static void setNameIDPolicySPNameQualifier(boolean flag) { nameIDPolicySPNameQualifier = flag; }
	public static void setNameIDPolicyAllowCreate(boolean flag) { nameIDPolicyAllowCreate = flag; }
	public static void setDefaultAssertionConsumerServiceIndex(int index) { defaultAssertionConsumerServiceIndex = index; }
	public static void setIssueSignedResponse(boolean flag) { issueSignedResponse = flag; }

	/* Entities: this side, the peer whose signing certificate checks responses, the assertion issuer. */
	public static void setSelfEntity(ConfigureDescriptor entity) { selfEntity = entity; }
	public static ConfigureDescriptor getSelfEntity() { return selfEntity; }
	public static void setRelyingParty(EntityDescriptor entity) { relyingParty = entity; }
	public static EntityDescriptor getRelyingParty() { return relyingParty; }
	public static void setAssertionIssuer(EntityDescriptor entity) { assertionIssuer = entity; }

	/** Loads this side's signing key and certificate; a failure throws IllegalStateException. */
	public static void setPKICertificatesAndKeys(String keyStorePath, String keyStorePassword, String keyAlias,
			String keyPassword) {
		try {
			KeyStore.PrivateKeyEntry entry = new KeyConfig(keyStorePath, keyStorePassword, keyAlias, keyPassword)
					.getPrivateKeyEntry();
			selfPrivateKey = entry.getPrivateKey();
			selfCertificate = (X509Certificate) entry.getCertificate();
		} catch (Exception e) {
			throw new IllegalStateException("Cannot load the signing key '" + keyAlias + "' from " + keyStorePath + ": " + e, e);
		}
	}

	/** The certificate loaded by setPKICertificatesAndKeys. */
	public static X509Certificate getSelfCertificateForSignature() {
		return selfCertificate;
	}

	/** The private key loaded by setPKICertificatesAndKeys. */
	public static PrivateKey getSelfPrivateKeyForSignature() {
		return selfPrivateKey;
	}
}
