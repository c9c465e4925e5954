/* Stand-in for the com.etri.saml2 library (not served by any registry): only the members this project calls. */
package com.etri.saml2.common;

/** SAML 2.0 URIs and the library's own key and operation names. */
public class Constant {

	public static final String NameID_entity = "urn:oasis:names:tc:SAML:2.0:nameid-format:entity";
	public static final String NameID_persistent = "urn:oasis:names:tc:SAML:2.0:nameid-format:persistent";

	public static final String Key_Sign = "signing";
	public static final String Key_Encryption = "encryption";

	public static final String Bindings_HTTP_Post = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST";
	public static final String Bindings_HTTP_Artifact = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Artifact";
	public static final String Bindings_SOAP = "urn:oasis:names:tc:SAML:2.0:bindings:SOAP";
	public static final String Bindings_FORWARD = "urn:etri:saml2:bindings:FORWARD";

	public static final String BindingContext_Request_Operation = "Request";
	public static final String BindingContext_Response_Operation = "Response";

	/** Namespaces and the status code the stand-in itself writes and checks. */
	public static final String NS_SAMLP = "urn:oasis:names:tc:SAML:2.0:protocol";
	public static final String NS_SAML = "urn:oasis:names:tc:SAML:2.0:assertion";
	public static final String NS_MD = "urn:oasis:names:tc:SAML:2.0:metadata";
	public static final String Status_Success = "urn:oasis:names:tc:SAML:2.0:status:Success";
}
