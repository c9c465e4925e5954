/*
 * Runs a local helper servlet that a non-Java web application calls over HTTP POST to take part in
 * SAML 2.0 single sign-on with the g-pin.go.kr identity provider. service() checks the caller,
 * reads the remoteMethod and arg0, arg1, ... parameters, and routes them to the request builders
 * (makeAuthRequest, makeAttrQueryRequest) or to the response readers (parseSAMLResponse,
 * getUserAttributes); the two artifact helpers and decryptAssertion serve only those readers.
 * Every reply is plain text whose first byte is S for success or E for error. All methods share
 * the static configuration m_objCfg and the static settings of SAMLProtocolContext, which each
 * entry point must set before its library calls.
 */
package gov.valnotro.gpin.connect.servlet;

import com.etri.saml2.assertion.Attribute;
import com.etri.saml2.assertion.EncryptedAssertion;
import com.etri.saml2.assertion.Subject;
import com.etri.saml2.common.Constant;
import com.etri.saml2.common.KeyConfig;
import com.etri.saml2.common.SAMLEncryption;
import com.etri.saml2.common.SAMLIdentifier;
import com.etri.saml2.common.SAMLSecurityContext;
import com.etri.saml2.config.IDMSConfig;
import com.etri.saml2.configure.ConfigureDescriptor;
import com.etri.saml2.configure.KeyManagement;
import com.etri.saml2.exceptions.MetadataException;
import com.etri.saml2.exceptions.SAMLCryptoException;
import com.etri.saml2.exceptions.SAMLHTTPBindingException;
import com.etri.saml2.exceptions.SAMLHTTPPostException;
import com.etri.saml2.exceptions.SAMLProtocolException;
import com.etri.saml2.exceptions.SAMLSOAPBindingException;
import com.etri.saml2.metadata.EntityDescriptor;
import com.etri.saml2.protocol.Response;
import com.etri.saml2.protocol.bindings.SAMLBindingContext;
import com.etri.saml2.protocol.bindings.SAMLBindingDispatcher;
import com.etri.saml2.protocol.profiles.SAMLAQRequest;
import com.etri.saml2.protocol.profiles.SAMLArtifactResolve;
import com.etri.saml2.protocol.profiles.SAMLArtifactResponse;
import com.etri.saml2.protocol.profiles.SAMLProtocolContext;
import com.etri.saml2.protocol.profiles.SAMLSSORequest;
import com.etri.saml2.protocol.profiles.SAMLSSOResponse;
import com.etri.saml2.utility.Utility;
import com.etri.saml2.utility.XMLHelper;
import com.etri.saml2.utility.XMLStringWriter;

import gov.valnotro.gpin.sp.sync.SyncResponse;
import gov.valnotro.gpin.sp.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.apache.xml.security.Init;
import org.apache.xml.security.exceptions.Base64DecodingException;
import org.apache.xml.security.utils.Base64;
import org.apache.xml.security.utils.XMLUtils;
import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.ValidationException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SPStub extends HttpServlet {
	private static Logger logger = Logger.getLogger(SPStub.class.getName());

	/**
	 * Configuration shared by every request and every instance, loaded once in the static block
	 * below; it supplies the SP's own descriptor, its key settings and the metadata repository
	 * used to look up IdP and SP entity descriptors.
	 */
	protected static IDMSConfig	m_objCfg;

	static {
		// initialize the XML security library before loading the configuration
		Init.init();
		m_objCfg = IDMSConfig.getInstance();
	}
	
	/**
	 * Overrides service() rather than doPost(), so every HTTP method reaches this code; only POST
	 * is dispatched, and any other method gets a one-line "Test:" echo.
	 */
	public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		// The formatter is created only when info or debug logging is on, because it is used only
		// by the start banner below.
		SimpleDateFormat formatter = null;

		if (logger.isDebugEnabled() || logger.isInfoEnabled()) {
			formatter = new SimpleDateFormat ("yyyy.MM.dd G 'at' hh:mm:ss.SSS");

			logger.info("TTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTT");
			logger.info("TTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTT");
			logger.info("TTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTT");
			logger.info("TTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTT");
			logger.info("TTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTT [SPStub.service()] START - " + formatter.format(new Date()));
		}

		// The output stream is taken before any check so that the access-denied reply and every
		// later reply can be written to it.
		ServletOutputStream ostrm = response.getOutputStream();

		if (logger.isDebugEnabled() ) {
			logger.debug("request.getRemoteAddr() = " + request.getRemoteAddr());
			logger.debug("request.getRemoteHost() = " + request.getRemoteHost());
			logger.debug("request.getHeader(x-forwarded-for) = " + request.getHeader("x-forwarded-for"));
		}

		// use the address of the direct peer
		String requestHost = request.getRemoteAddr();
		if (requestHost != null)
			logger.debug("requestHost :" + requestHost);

		if (SAMLProtocolContext.getREQ_PARAM_RESTRICT_ONLY_LOCAL().equals("true") && (requestHost == null || !requestHost.equals("127.0.0.1"))) {
			logger.error("Access denied");
			ResponseErrorReturn(ostrm, "GPIN_STUB: Access denied:" + requestHost);
			return;
		}

		String method = request.getMethod();
		if (method.equalsIgnoreCase("POST")) {
			try {
				logger.debug("ArgCount:" + request.getParameterMap().size());
				// A missing remoteMethod leaves this null, so the trim() below throws; the catch
				// at the end turns that into an E reply with the exception text.
				String remoteMethod = request.getParameter("remoteMethod");
				logger.debug("remoteMethod:" + remoteMethod + "]");

				// Set before dispatch, so every reply written inside the try, success or error,
				// goes out as UTF-8 plain text.
				response.setContentType( "text/plain; charset=utf-8" );
			
				// all parameters except remoteMethod are arg0, arg1, ...
				int argMax = request.getParameterMap().size() - 1;
				logger.debug("argMax:" + argMax);
				// Sized for every other parameter; a request with remoteMethod plus arg0, arg1 and
				// arg2 has four parameters, so argMax is 3.
				String args[] = new String[argMax];
				int argCount = 0;
				// Reads arg0 upward and stops at the first missing one, so argCount counts only
				// the unbroken run; with arg0 and arg2 but no arg1, argCount is 1 and arg2 is
				// ignored.
				for (int i=0; i<argMax; i++) {
					args[i] = request.getParameter("arg" + i);
					if (args[i] == null) 
						break;
					argCount++;
				}
	
				// Only this comparison trims remoteMethod; the other method names must match
				// exactly, including surrounding spaces.
				if (remoteMethod.trim().equals("requestAuth")) {
						// The optional single argument is the index passed to the SSO request
						// builder; with no argument (or more than one) it stays 0, and a
						// non-numeric value makes parseInt throw, which becomes an E reply.
						int serviceIndex = 0;
						if (argCount == 1)
							serviceIndex = Integer.parseInt(args[0]);
						ResponseSuccReturn(ostrm, makeAuthRequest(serviceIndex));
				}
				else if (remoteMethod.equals("parseSAMLResponse")) {
						// arg0 is the Base64 SAML response and the rest are attribute names; with
						// arg0=response, arg1=name, arg2=birth, attrArgs is [name, birth]. At
						// least arg0 is needed, since argCount 0 gives a negative array size and
						// so an E reply.
						String attrArgs[] = new String[argCount - 1];
						System.arraycopy(args, 1, attrArgs, 0, argCount - 1);
						// The raw parameter map is handed to parseSAMLResponse, which reads only
						// its second and third arguments.
						Map reqMap = request.getParameterMap();
						ResponseSuccReturn(ostrm, parseSAMLResponse(reqMap, args[0], attrArgs));
				}
				else if (remoteMethod.equals("getUserAttributes")) {
						// Same layout as above, but arg0 is the artifact that getUserAttributes
						// resolves over SOAP.
						String attrArgs[] = new String[argCount - 1];
						System.arraycopy(args, 1, attrArgs, 0, argCount - 1);
						ResponseSuccReturn(ostrm, getUserAttributes(args[0], attrArgs));
				}
				else if (remoteMethod.equals("requestAttr")) {
						// arg0 is the persistent identifier to query, the remaining arguments are
						// the attribute names put into the AttributeQuery.
						String attrArgs[] = new String[argCount - 1];
						System.arraycopy(args, 1, attrArgs, 0, argCount - 1);
						ResponseSuccReturn(ostrm, makeAttrQueryRequest(args[0], attrArgs));
				} 
				else if (remoteMethod.equals("decryptGpinSync")) {
					// arg0 is passed straight to SyncResponse and its result is sent as a success
					// reply.
					ResponseSuccReturn(ostrm, SyncResponse.decodeRequestSyncUserInfo(args[0]));
				}
				else if (remoteMethod.equals("makeResponseSyncResponse")) {
					// Needs both arg0 and arg1; with fewer, args[1] is null or out of range and
					// the resulting exception becomes an E reply.
					ResponseSuccReturn(ostrm, SyncResponse.makeResponseSyncResponse(args[0], args[1]));
				}

				else {
					// Unknown method names end here and produce an E reply that carries the name
					// received.
					ResponseErrorReturn(ostrm, "GPIN_STUB: Not found methord - " + remoteMethod);
				}
			} catch (Exception ex) {
				// Every exception thrown by the dispatch or by the called methods is caught here,
				// so the caller always gets a reply body, never a servlet error page.
				ex.printStackTrace();
				ResponseErrorReturn(ostrm, ex);
			}
		} else {
			// A non-POST request skips the access check's parameter handling and gets only this
			// echo line.
			ostrm.println("Test:" + method);
		}
	}

	/**
	 * Writes an array reply as S followed by the values joined with the single byte 0x16;
	 * ["a","b"] becomes S, a, 0x16, b, and an empty array sends only S.
	 */
	private void ResponseSuccReturn(ServletOutputStream ostrm, String [] s) throws IOException {
		// success replies start with 'S'; values are separated by 0x16
		ostrm.write("S".getBytes("utf-8"));
		// Puts the separator before every value but the first, so no separator trails the last
		// value.
		boolean bFirst = true;
		for (int i=0; i<s.length; i++)		{
			if (!bFirst)
			{
				ostrm.write(0x16);
			}
			bFirst = false;
			ostrm.write(s[i].getBytes("utf-8"));
		}
	}

	/**
	 * Single-value success reply: the S marker, then the UTF-8 bytes of the string, with no
	 * terminator.
	 */
	private void ResponseSuccReturn(ServletOutputStream ostrm, String s) throws IOException {
		// success replies start with 'S'
		ostrm.write("S".getBytes("utf-8"));
		ostrm.write(s.getBytes("utf-8"));
	}

	/**
	 * Error reply: E followed by the message bytes; callers read the first byte to tell the two
	 * kinds apart.
	 */
	private void ResponseErrorReturn(ServletOutputStream ostrm, String s) throws IOException {
		// error replies start with 'E'
		ostrm.write("E".getBytes("utf-8"));
		ostrm.write(s.getBytes("utf-8"));
	}

	/**
	 * Uses the exception message, falling back to toString() when the message is null, so a
	 * NullPointerException still yields a non-empty reply such as its class name.
	 */
	private void ResponseErrorReturn(ServletOutputStream ostrm, Exception ex) throws IOException {
		ResponseErrorReturn(ostrm, ex.getMessage() != null ? ex.getMessage() : ex.toString());
	}

	// builds an auto-submitting HTML form that posts the AuthnRequest to the IdP; the builders and
	// the response checks are synchronized, since they share SAMLProtocolContext's relying party
	public synchronized String makeAuthRequest(int attributes) throws Exception {
		// Each call reloads the SP descriptor and sets the static SAMLProtocolContext fields
		// again, because other entry points overwrite the same fields.
		ConfigureDescriptor SPEntity = m_objCfg.getConfigureDescriptor();
		String idpID = "g-pin.go.kr";
		// The signing key from the SP descriptor's key settings is installed as the PKI material
		// for the request built below.
		SAMLProtocolContext.setSelfEntity(SPEntity);
		KeyManagement objKey = SPEntity.getKeyManagement(Constant.Key_Sign);
		SAMLProtocolContext.setPKICertificatesAndKeys( objKey.getKeyStorePath(), objKey.getKeyStorePassword(),
                objKey.getKeyAlias(), objKey.getKeyPassword() );
		// Sets the relying party to the SP's own entity descriptor, looked up by its entity ID
		// from the metadata repository.
		SAMLProtocolContext.setRelyingParty(m_objCfg.m_instanceMetadataRepInterface.getEntityDescriptor(SPEntity.getEntityID()));

		// A fresh protocol context is attached to the new SSO request before it is generated.
		SAMLSSORequest ssoReq = (SAMLSSORequest) SAMLRequestFactory.createNewInstance(SAMLRequestFactory.SSO, null);

		SAMLProtocolContext pContext = new SAMLProtocolContext();
		ssoReq.setContext(pContext);

		// The caller's index from service() is passed into the generated AuthnRequest.
		Document domReq = (Document) ssoReq.generateRequest(attributes);
		// destination URL from the IdP metadata
		EntityDescriptor ProviderEntity = m_objCfg.m_instanceMetadataRepInterface.getEntityDescriptor(idpID);

		// The HTTP-POST SingleSignOnService of the IdP decides where the browser form is posted.
		String strProtocolBinding = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST";
		String strLocation = ProviderEntity.getIDPSSODescriptor().getSingleSignOnService(strProtocolBinding).getLocation();

		ByteArrayOutputStream os = new ByteArrayOutputStream();
		XMLUtils.outputDOM(domReq, os);

		// The serialized request is Base64-encoded; the encoder output can contain line breaks,
		// which would end a JavaScript string literal.
		String reqMsg = Base64.encode(os.toByteArray()); 
		// split the encoded lines into concatenated JavaScript string literals
		reqMsg = reqMsg.replaceAll("\r?\n", "\"\n+\"");
		
		// The page holds the request in a hidden SAMLRequest field and submits it to the IdP as
		// soon as the body loads, while a progress picture is shown.
		StringBuffer reqHtml = new StringBuffer();
		reqHtml.append("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\"\r\n");
		reqHtml.append("<html xmlns=\"http://www.w3.org/1999/xhtml\">\r\n");
		reqHtml.append("<head>\r\n");
		reqHtml.append("    <title>GPIN \uc778\uc99d \uc911</title>\r\n");
		reqHtml.append("<script language=\"javascript\" type=\"text/javascript\">\r\n");
		reqHtml.append("<!--\r\n");
		reqHtml.append("\r\n");
		reqHtml.append("function body_onload() \r\n");
		reqHtml.append("{\r\n");
		// Each line break became quote, newline, plus, quote, so "abc" newline "def" is written as
		// "abc" newline +"def" and JavaScript rejoins it into one string.
		reqHtml.append("    document.reqForm.SAMLRequest.value = \"" + reqMsg + "\";\r\n");
		reqHtml.append("    document.reqForm.submit();\r\n");
		reqHtml.append("}\r\n");
		reqHtml.append("\r\n");
		reqHtml.append("// -->\r\n");
		reqHtml.append("</script>\r\n");
		reqHtml.append("</head>\r\n");
		reqHtml.append("<body onload=\"body_onload()\" style=\"font-family: \uad74\ub9bc\">\r\n");
		// The form action is the location taken from the IdP metadata above.
		reqHtml.append("    <form name=\"reqForm\" id=\"reqForm\" method=\"post\" action=\"" + strLocation + "\">\r\n");
		reqHtml.append("        <input type=\"hidden\" name=\"SAMLRequest\" />\r\n");
		reqHtml.append("    </form>\r\n");
		reqHtml.append("<div id=\"divLogging\" style=\"width: 400; left: 0%; position: absolute; top: 0px; font-size: 10pt; font-family: Arial; text-align: center; vertical-align: middle; z-index: 2; visibility: visible;\">\r\n");
		reqHtml.append("<table border=\"0\" cellspacing=\"1\" cellpadding=\"10\" align=\"center\" bgcolor=\"#dbdee8\">\r\n");
		reqHtml.append("<tr>\r\n");
		reqHtml.append("<td width=\"378\" height=\"93\" align=\"center\" valign=\"top\" background=\"http://www.g-pin.go.kr/common/images/connect/ad_mainbar_back02.gif\">\r\n");
		reqHtml.append("<table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\">\r\n");
		reqHtml.append("<tr>\r\n");
		reqHtml.append("<td width=\"25%\" height=\"30\">&nbsp;</td>\r\n");
		reqHtml.append("<td width=\"75%\">&nbsp;</td>\r\n");
		reqHtml.append("</tr>\r\n");
		reqHtml.append("<tr>\r\n");
		reqHtml.append("<td height=\"30\">&nbsp;</td>\r\n");
		reqHtml.append("<td><img src='http://www.g-pin.go.kr/common/images/connect/progress.gif' width=\"210\" height=\"11\" /></td>\r\n");
		reqHtml.append("</tr>\r\n");
		reqHtml.append("<tr>\r\n");
		reqHtml.append("<td>&nbsp;</td>\r\n");
		reqHtml.append("<td>&nbsp;</td>\r\n");
		reqHtml.append("</tr>\r\n");
		reqHtml.append("</table>\r\n");
		reqHtml.append("</td>\r\n");
		reqHtml.append("</tr>\r\n");
		reqHtml.append("</table>\r\n");
		reqHtml.append("</div>\r\n");
		reqHtml.append("</body>\r\n");
		reqHtml.append("</html>\r\n");
		
		return reqHtml.toString();
	}
	
	// builds an auto-submitting HTML form that posts an AttributeQuery for the given identifier
	public synchronized String makeAttrQueryRequest(String vidn, String [] reqAttributes) throws Exception {
		// Same setup as makeAuthRequest: SP descriptor, signing key and the SP's own descriptor as
		// relying party are set on the shared static context.
		ConfigureDescriptor SPEntity = m_objCfg.getConfigureDescriptor();
		String idpID = "g-pin.go.kr";
		SAMLProtocolContext.setSelfEntity(SPEntity);
		KeyManagement objKey = SPEntity.getKeyManagement(Constant.Key_Sign);
		SAMLProtocolContext.setPKICertificatesAndKeys( objKey.getKeyStorePath(), objKey.getKeyStorePassword(),
                objKey.getKeyAlias(), objKey.getKeyPassword() );
		SAMLProtocolContext.setRelyingParty(m_objCfg.m_instanceMetadataRepInterface.getEntityDescriptor(SPEntity.getEntityID()));
		if (logger.isDebugEnabled())
			logger.debug(">>>>>>>>>>>>>>>>>>>>>>>>>> [SPStub.makeAttrQueryRequest()] \uba54\uc2dc\uc9c0 \uc0dd\uc131");

		SAMLAQRequest aqReq =  (SAMLAQRequest) SAMLRequestFactory.createNewInstance(SAMLRequestFactory.AQ, null);
		SAMLProtocolContext pContext = new SAMLProtocolContext();
		aqReq.setContext(pContext);
		
		// The subject carries the IdP identifier, the SP entity ID, the persistent NameID format
		// and the caller's identifier vidn.
		Subject subject = new Subject();
		subject.setNameID(idpID, SPEntity.getEntityID(), "urn:oasis:names:tc:SAML:2.0:nameid-format:persistent", vidn);
		aqReq.getAttributeQuery().setSubject(subject);

		// Null and empty names are skipped, so blank trailing arguments from service() add no
		// empty Attribute element.
		for (int i=0; i<reqAttributes.length; i++) { 
			if (reqAttributes[i] != null && !reqAttributes[i].equals("")) {
	            Attribute attribute = new Attribute();
	            attribute.setName(reqAttributes[i]);
	            aqReq.getAttributeQuery().addAttribute(attribute);
			}
        }

		// Generated only after the subject and attributes are set, since the request DOM is built
		// from the query at this point.
		Document domReq = (Document) aqReq.generateRequest();
		
		// destination URL from the IdP metadata
		EntityDescriptor ProviderEntity = m_objCfg.m_instanceMetadataRepInterface.getEntityDescriptor(idpID);

		String strProtocolBinding = Constant.Bindings_HTTP_Post;
		// The endpoint comes from the IdP's AttributeQuery service for the binding named by the
		// library setting, not from strProtocolBinding.
		String strLocation = ProviderEntity.getIDPSSODescriptor().getAttributeQueryService(SAMLProtocolContext.getREQ_PARAM_ATTRIBUTE_QUERY_BINDING()).getLocation();

		ByteArrayOutputStream os = new ByteArrayOutputStream();
		XMLUtils.outputDOM(domReq, os);

		// Encoded and split into JavaScript string pieces the same way as in makeAuthRequest, and
		// embedded in the same auto-submitting page.
		String reqMsg = Base64.encode(os.toByteArray());
		// split the encoded lines into concatenated JavaScript string literals
		reqMsg = reqMsg.replaceAll("\r?\n", "\"\n+\"");
		
		StringBuffer reqHtml = new StringBuffer();
		reqHtml.append("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\"\r\n");
		reqHtml.append("<html xmlns=\"http://www.w3.org/1999/xhtml\">\r\n");
		reqHtml.append("<head>\r\n");
		reqHtml.append("    <title>GPIN \uc778\uc99d \uc911</title>\r\n");
		reqHtml.append("<script language=\"javascript\" type=\"text/javascript\">\r\n");
		reqHtml.append("<!--\r\n");
		reqHtml.append("\r\n");
		reqHtml.append("function body_onload() \r\n");
		reqHtml.append("{\r\n");
		reqHtml.append("    document.reqForm.SAMLRequest.value = \"" + reqMsg + "\";\r\n");
		reqHtml.append("    document.reqForm.submit();\r\n");
		reqHtml.append("}\r\n");
		reqHtml.append("\r\n");
		reqHtml.append("// -->\r\n");
		reqHtml.append("</script>\r\n");
		reqHtml.append("</head>\r\n");
		reqHtml.append("<body onload=\"body_onload()\" style=\"font-family: \uad74\ub9bc\">\r\n");
		reqHtml.append("    <form name=\"reqForm\" id=\"reqForm\" method=\"post\" action=\"" + strLocation + "\">\r\n");
		reqHtml.append("        <input type=\"hidden\" name=\"SAMLRequest\" />\r\n");
		reqHtml.append("    </form>\r\n");
		reqHtml.append("<div id=\"divLogging\" style=\"width: 400; left: 0%; position: absolute; top: 0px; font-size: 10pt; font-family: Arial; text-align: center; vertical-align: middle; z-index: 2; visibility: visible;\">\r\n");
		reqHtml.append("<table border=\"0\" cellspacing=\"1\" cellpadding=\"10\" align=\"center\" bgcolor=\"#dbdee8\">\r\n");
		reqHtml.append("<tr>\r\n");
		reqHtml.append("<td width=\"378\" height=\"93\" align=\"center\" valign=\"top\" background=\"http://www.g-pin.go.kr/common/images/connect/ad_mainbar_back02.gif\">\r\n");
		reqHtml.append("<table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\">\r\n");
		reqHtml.append("<tr>\r\n");
		reqHtml.append("<td width=\"25%\" height=\"30\">&nbsp;</td>\r\n");
		reqHtml.append("<td width=\"75%\">&nbsp;</td>\r\n");
		reqHtml.append("</tr>\r\n");
		reqHtml.append("<tr>\r\n");
		reqHtml.append("<td height=\"30\">&nbsp;</td>\r\n");
		reqHtml.append("<td><img src='http://www.g-pin.go.kr/common/images/connect/progress.gif' width=\"210\" height=\"11\" /></td>\r\n");
		reqHtml.append("</tr>\r\n");
		reqHtml.append("<tr>\r\n");
		reqHtml.append("<td>&nbsp;</td>\r\n");
		reqHtml.append("<td>&nbsp;</td>\r\n");
		reqHtml.append("</tr>\r\n");
		reqHtml.append("</table>\r\n");
		reqHtml.append("</td>\r\n");
		reqHtml.append("</tr>\r\n");
		reqHtml.append("</table>\r\n");
		reqHtml.append("</div>\r\n");
		reqHtml.append("</body>\r\n");
		reqHtml.append("</html>\r\n");
		
		return reqHtml.toString();
	}

	// parses a POSTed SAML response and returns the values of the requested attributes
	public synchronized String[] parseSAMLResponse ( Map reqMap, String samlResponse, String [] attributeNames ) throws Exception 
	{
		if (logger.isDebugEnabled())
			logger.debug(">>>>>>>>>>>>>>>>>>>>>>>>>> [SPStub.parseSAMLResponse()] START");

        // The self entity must be set before decryptAssertion runs, because that method reads it
        // back from the static context.
        ConfigureDescriptor SPEntity = m_objCfg.getConfigureDescriptor();
        SAMLProtocolContext.setSelfEntity(SPEntity);

        // These static policy settings are written on every call, so the values from the last
        // caller are the ones in force.
        SAMLProtocolContext.setIncludeConditionsInSPRequest(true);
        SAMLProtocolContext.setNameIDPolicyFormat(Constant.NameID_persistent);
        SAMLProtocolContext.setNameIDPolicySPNameQualifier(true);
        SAMLProtocolContext.setNameIDPolicyAllowCreate(true);
        SAMLProtocolContext.setDefaultAssertionConsumerServiceIndex(0);

        // bContext Setting
       	SAMLBindingContext bContext = new SAMLBindingContext();
        // Marks the context as an HTTP-POST response; the same binding is compared below to choose
        // the signing flag.
        bContext.setBinding(Constant.Bindings_HTTP_Post); 
        bContext.setOperation(Constant.BindingContext_Response_Operation);
       	bContext.setConfig(m_objCfg);

       	if (logger.isDebugEnabled())
       		logger.debug(">>>>>>>>>>>>>>>>>>>>>>>>>> [SPStub.doSSOReturnService()] " + "SAMLBindingContext, ParameterMap \uc218\uc2e0");
		bContext.setConfig(m_objCfg);

       	if (logger.isDebugEnabled())
       		logger.debug(">>>>>>>>>>>>>>>>>>>>>>>>>> [SPStub.doSSOReturnService()] \uc218\uc2e0 Binding \ucc98\ub9ac");
        // The decoded DOM of the whole Response, used for the SSO response object, for
        // Response.fromDOM and for the debug dump.
        Document domResp = null;
		try {
			if (logger.isDebugEnabled())
				logger.debug(">>>>>>>>>>>>>>>>>>>>>>>>>> [SPStub.doSSOReturnService()] samlResponse1 = " + samlResponse);
			// restore '+' characters that arrived as spaces
			samlResponse = StringUtil.sReplace(" ", "+", samlResponse);
			if (logger.isDebugEnabled())
				logger.debug(">>>>>>>>>>>>>>>>>>>>>>>>>> [SPStub.doSSOReturnService()] samlResponse2 = " + samlResponse);
	        // Base64 decode, then XML parse; a decoding or parse failure is printed and rethrown,
	        // so service() returns an E reply.
	        domResp = XMLHelper.parse(new ByteArrayInputStream(Base64.decode(samlResponse)));
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		
       	if (logger.isDebugEnabled())
       		logger.debug(">>>>>>>>>>>>>>>>>>>>>>>>>> [SPStub.parseSAMLResponse()] SAMLSSOResponse \ucd94\ucd9c");

       	if (logger.isDebugEnabled())
       		logger.debug(">>>>>>>>>>>>>>>>>>>>>>>>>> [SPStub.parseSAMLResponse()] bContext.getBinding() = " + bContext.getBinding());
        // The binding set above is compared by reference with Bindings_FORWARD, and the result
        // turns the static issue-signed-response flag on or off.
        if (bContext.getBinding()==Constant.Bindings_FORWARD)
               	SAMLProtocolContext.setIssueSignedResponse(true);
        else
       		SAMLProtocolContext.setIssueSignedResponse(false);

       	SAMLProtocolContext pContext = new SAMLProtocolContext();
        // The first AssertionConsumerService of the SP is given to the SSO response as the URL the
        // response was delivered to.
        String responseDeliveredURL = SPEntity.getSPSSODescriptor().getAssertionConsumerService(0).getLocation();

		if (logger.isDebugEnabled())
			logger.debug(">>>>>>>>>>>>>>>>>>>>>>>>>> [SPStub.parseSAMLResponse()] responseDeliveredURL = " + responseDeliveredURL);
       	SAMLSSOResponse ssoResp = new SAMLSSOResponse(pContext, domResp, responseDeliveredURL);

       	// The issuer of the Response is used; when the Response has none, the issuer of its
       	// assertion is used instead.
       	String strIDP = null;
       	if (ssoResp.getAuthnResponse().getIssuer()==null)
       		strIDP = ssoResp.getAuthnResponse().getAssertion().getIssuer().getContent();
       	else
       		strIDP = ssoResp.getAuthnResponse().getIssuer().getContent();
		if (logger.isDebugEnabled())
			logger.debug("ssoResp strIDP" + strIDP);
		// A metadata lookup failure is rethrown, but the other two catches only log, so processing
		// goes on with whatever relying party was set before.
		try	{
	        // the issuing IdP becomes relying party and assertion issuer
	        SAMLProtocolContext.setRelyingParty(m_objCfg.m_instanceMetadataRepInterface.getEntityDescriptor(strIDP));
	        SAMLProtocolContext.setAssertionIssuer(m_objCfg.m_instanceMetadataRepInterface.getEntityDescriptor(strIDP));
	    } catch (MetadataException e) {
			logger.error("Meet Metadata Exception in the Response");
			e.printStackTrace();
			throw e;
		} catch (ArrayIndexOutOfBoundsException e) {
			logger.error("Meet Error Status in the Response");
		} catch (Exception e) {
			logger.error("Exception while processing Response");
		}
		
		if (logger.isDebugEnabled())
			logger.debug(">>>>>>>>>>>>>>>>>>>>>>>>>> [SPStub.parseSAMLResponse()] AuthnResponse \uac80\uc99d");
    	// Runs the library processing of the SSO response after the relying party and assertion
    	// issuer have been set from the issuer's metadata.
    	ssoResp.processResponse();

    	// The Response is rebuilt from the same DOM to tell whether the assertion arrived
    	// encrypted.
    	Response authnResponse = (Response)Response.fromDOM(domResp);
    	Document decryptedDocument = null;
   		// An encrypted assertion is decrypted with the SP's encryption key; otherwise the
   		// Assertion element is taken out of the response's first child.
   		if (authnResponse.hasEncryptedAssertion())
   			decryptedDocument = this.decryptAssertion(authnResponse.getEncryptedAssertion());
   		else
   			decryptedDocument = XMLHelper.getDocument(domResp.getFirstChild(), "Assertion");

        if (logger.isDebugEnabled()) { 
			XMLStringWriter xmlStringWriter = new XMLStringWriter();
			logger.debug(">>>>>>>>>>>>>>>>>>>>>>>>>> [SPStub.parseSAMLResponse()] ==============");
			logger.debug(">>>>>>>>>>>>>>>>>>>>>>>>>> [SPStub.parseSAMLResponse()] ==============");
			logger.debug(">>>>>>>>>>>>>>>>>>>>>>>>>> [SPStub.parseSAMLResponse()] ==============");
			logger.debug(">>>>>>>>>>>>>>>>>>>>>>>>>> [SPStub.parseSAMLResponse()] RECEIVED ASSERTION Doument = \n");
			logger.debug(xmlStringWriter.write(domResp));
			logger.debug(">>>>>>>>>>>>>>>>>>>>>>>>>> [SPStub.parseSAMLResponse()] ==============");
			logger.debug(">>>>>>>>>>>>>>>>>>>>>>>>>> [SPStub.parseSAMLResponse()] ==============");
			logger.debug(">>>>>>>>>>>>>>>>>>>>>>>>>> [SPStub.parseSAMLResponse()] ==============");
			logger.debug(">>>>>>>>>>>>>>>>>>>>>>>>>> [SPStub.parseSAMLResponse()] DECRYPTED ASSERTION Doument = \n");
			logger.debug(xmlStringWriter.write(decryptedDocument));
			logger.debug(">>>>>>>>>>>>>>>>>>>>>>>>>> [SPStub.parseSAMLResponse()] ==============");
        }

        // getElementsByTagName matches the exact tag name, so only elements written as Attribute
        // without a prefix are found.
        NodeList attrNodes = decryptedDocument.getElementsByTagName("Attribute");
		// The result lines up with attributeNames; for [name, birth] with only name present, the
		// result is [value of name, ""].
		String[] retString = new String[attributeNames.length];
        for (int i=0; i<attributeNames.length; i++) {
       		retString[i] = findAttribute(attrNodes, attributeNames[i]);
        }
        return retString;
	}

	// resolves an artifact and returns the values of the requested attributes
	public String[] getUserAttributes ( String artifact, String [] attributeNames ) throws Exception {
        // Same static setup as parseSAMLResponse, repeated because the two entry points share the
        // static context.
        ConfigureDescriptor SPEntity = m_objCfg.getConfigureDescriptor();
        SAMLProtocolContext.setSelfEntity(SPEntity);

        SAMLProtocolContext.setIncludeConditionsInSPRequest(true);
        SAMLProtocolContext.setNameIDPolicyFormat(Constant.NameID_persistent);
        SAMLProtocolContext.setNameIDPolicySPNameQualifier(true);
        SAMLProtocolContext.setNameIDPolicyAllowCreate(true);
        SAMLProtocolContext.setDefaultAssertionConsumerServiceIndex(0);

        // bContext Setting
       	SAMLBindingContext bContext = new SAMLBindingContext();
        // Starts as the artifact binding; resolutionArtifact switches this same context to SOAP,
        // and that later value is the one compared with Bindings_FORWARD below.
        bContext.setBinding(Constant.Bindings_HTTP_Artifact); 
        bContext.setOperation(Constant.BindingContext_Response_Operation);
       	bContext.setConfig(m_objCfg);

       	// Returns the provider whose SHA-1 matches the artifact's source ID, or throws if none
       	// matches.
       	String strProviderID = this.verifyArtifact(artifact, bContext);
		if (logger.isDebugEnabled()) {
			logger.debug("Artifact strProviderID"+strProviderID);
		}
		// Sends an ArtifactResolve to that provider and returns the Response document carried in
		// its ArtifactResponse.
		Document domResp = this.resolutionArtifact(strProviderID, artifact, bContext);
		
       	if (logger.isDebugEnabled())
       		logger.debug(">>>>>>>>>>>>>>>>>>>>>>>>>> [SPStub.getUserAttributes()] SAMLSSOResponse \ucd94\ucd9c");

       	if (logger.isDebugEnabled())
       		logger.debug(">>>>>>>>>>>>>>>>>>>>>>>>>> [SPStub.getUserAttributes()] bContext.getBinding() = " + bContext.getBinding());
        if (bContext.getBinding()==Constant.Bindings_FORWARD)
               	SAMLProtocolContext.setIssueSignedResponse(true);
        else
       		SAMLProtocolContext.setIssueSignedResponse(false);

       	SAMLProtocolContext pContext = new SAMLProtocolContext();
        String responseDeliveredURL = SPEntity.getSPSSODescriptor().getAssertionConsumerService(0).getLocation();

		if (logger.isDebugEnabled())
			logger.debug(">>>>>>>>>>>>>>>>>>>>>>>>>> [SPStub.getUserAttributes()] responseDeliveredURL = " + responseDeliveredURL);
       	// From here on the steps mirror parseSAMLResponse, starting from the resolved document
       	// instead of a POSTed one.
       	SAMLSSOResponse ssoResp = new SAMLSSOResponse(pContext, domResp, responseDeliveredURL);

       	String strIDP = null;
       	if (ssoResp.getAuthnResponse().getIssuer()==null)
       		strIDP = ssoResp.getAuthnResponse().getAssertion().getIssuer().getContent();
       	else
       		strIDP = ssoResp.getAuthnResponse().getIssuer().getContent();
		if (logger.isDebugEnabled())
			logger.debug("ssoResp strIDP" + strIDP);
		// the artifact is resolved outside the lock; setting and checking the relying party is not
		synchronized (this) {
			// As in parseSAMLResponse, only a metadata failure stops processing; the other
			// exceptions are logged and processResponse still runs.
			try	{
		        // the issuing IdP becomes relying party and assertion issuer
		        SAMLProtocolContext.setRelyingParty(m_objCfg.m_instanceMetadataRepInterface.getEntityDescriptor(strIDP));
		        SAMLProtocolContext.setAssertionIssuer(m_objCfg.m_instanceMetadataRepInterface.getEntityDescriptor(strIDP));
		    } catch (MetadataException e) {
				logger.error("Meet Metadata Exception in the Response");
				e.printStackTrace();
				throw e;
			} catch (ArrayIndexOutOfBoundsException e) {
				logger.error("Meet Error Status in the Response");
			} catch (Exception e) {
				logger.error("Exception while processing Response");
			} 
			if (logger.isDebugEnabled())
				logger.debug(">>>>>>>>>>>>>>>>>>>>>>>>>> [SPStub.getUserAttributes()] AuthnResponse \uac80\uc99d");
	    	// Kept inside the lock so the relying party and assertion issuer just set cannot be
	    	// replaced by another call before processing.
	    	ssoResp.processResponse();
		}

    	// Decryption and attribute extraction run after the lock is released and use only this
    	// call's own documents.
    	Response authnResponse = (Response)Response.fromDOM(domResp);
    	Document decryptedDocument = null;
   		if (authnResponse.hasEncryptedAssertion())
   			decryptedDocument = this.decryptAssertion(authnResponse.getEncryptedAssertion());
   		else
   			decryptedDocument = XMLHelper.getDocument(domResp.getFirstChild(), "Assertion");

        if (logger.isDebugEnabled()) { 
			XMLStringWriter xmlStringWriter = new XMLStringWriter();
			logger.debug(">>>>>>>>>>>>>>>>>>>>>>>>>> [SPStub.getUserAttributes()] ==============");
			logger.debug(">>>>>>>>>>>>>>>>>>>>>>>>>> [SPStub.getUserAttributes()] ==============");
			logger.debug(">>>>>>>>>>>>>>>>>>>>>>>>>> [SPStub.getUserAttributes()] ==============");
			logger.debug(">>>>>>>>>>>>>>>>>>>>>>>>>> [SPStub.getUserAttributes()] RECEIVED ASSERTION Doument = \n");
			logger.debug(xmlStringWriter.write(domResp));
			logger.debug(">>>>>>>>>>>>>>>>>>>>>>>>>> [SPStub.getUserAttributes()] ==============");
			logger.debug(">>>>>>>>>>>>>>>>>>>>>>>>>> [SPStub.getUserAttributes()] ==============");
			logger.debug(">>>>>>>>>>>>>>>>>>>>>>>>>> [SPStub.getUserAttributes()] ==============");
			logger.debug(">>>>>>>>>>>>>>>>>>>>>>>>>> [SPStub.getUserAttributes()] DECRYPTED ASSERTION Doument = \n");
			logger.debug(xmlStringWriter.write(decryptedDocument));
			logger.debug(">>>>>>>>>>>>>>>>>>>>>>>>>> [SPStub.getUserAttributes()] ==============");
        }
        // Attribute lookup works as in parseSAMLResponse, with "" for each name that has no value.
        NodeList attrNodes = decryptedDocument.getElementsByTagName("Attribute");
		String[] retString = new String[attributeNames.length];
        for (int i=0; i<attributeNames.length; i++) {
       		retString[i] = findAttribute(attrNodes, attributeNames[i]);
        }
        return retString;
	}
	
	
	// returns the first non-empty AttributeValue of the named attribute, or "" if none
	String findAttribute(NodeList attrNodes, String attrName) {
		// A null node list yields "" rather than an exception.
		if (attrNodes == null)
			return "";
        // Walks every Attribute element in document order, so when a name occurs twice the first
        // one with a value wins.
        for (int i=0; i<attrNodes.getLength(); i++) {
           Element elm = (Element)attrNodes.item(i);
           // Compares the element's Name attribute with the requested name exactly, case included.
           if (elm.getAttributes().getNamedItem("Name").getNodeValue().equals(attrName)) {
        	   // Only the first AttributeValue of a matching attribute is read; later values of
        	   // the same attribute are ignored.
        	   Node av = elm.getElementsByTagName("AttributeValue").item(0);
        	   // An attribute with no value or an empty value is skipped, and the search goes on
        	   // to later elements with the same name.
        	   if (av==null || av.getFirstChild()==null)
        		   continue;
				if (logger.isDebugEnabled())
					logger.debug(attrName + "->" + av.getFirstChild().getNodeValue());
        	   return av.getFirstChild().getNodeValue();
           }
        }
		if (logger.isDebugEnabled())
			logger.debug(attrName + "->null");
        // No matching attribute with a value gives "", the same as an empty list.
        return "";
	}

	/**
	 * Looks up the artifact resolution endpoint named in the artifact, sends a signed
	 * ArtifactResolve over SOAP and returns the SAML Response extracted from the reply; it changes
	 * bContext's binding, operation, destination and key settings in the process.
	 */
	private Document resolutionArtifact(String strProviderID, String strArtifact, SAMLBindingContext bContext) throws Base64DecodingException, MetadataException, MarshalException, ValidationException, SAMLProtocolException, SAMLHTTPPostException, SAMLHTTPBindingException, SAMLCryptoException, InvalidKeyException, SAMLSOAPBindingException, NoSuchAlgorithmException, UnsupportedEncodingException, SignatureException, ParserConfigurationException, IOException{
		// 1. find the artifact resolution endpoint from the endpoint index in the artifact
		EntityDescriptor objDescriptor = bContext.getConfig().m_instanceMetadataRepInterface.getEntityDescriptor(strProviderID);
		// The artifact is URL-decoded before Base64 decoding, matching how verifyArtifact reads
		// it.
		byte[] bArtifact = Base64.decode(URLDecoder.decode(strArtifact, "UTF-8"));

        // Bytes 2 and 3 hold the endpoint index, big-endian.
        byte bIndexLarge = bArtifact[2];
        byte bIndexSmall = bArtifact[3];
        // Masking with 0xff stops sign extension; bytes 0x01 and 0x02 give (1 << 8) | 2 = 258, and
        // 0x00, 0x01 give 1.
        int iEndpointIndex = ((bIndexLarge & 0xff) << 8) | (bIndexSmall & 0xff);

        String strURL = null;

        // The provider's IdP descriptor is tried first, then its SP descriptor; when it has
        // neither, strURL stays null and becomes the destination below.
        if(objDescriptor.isIDPSSODescriptor())
        {
            strURL = objDescriptor.getIDPSSODescriptor().getArtifactResolutionServiceByIndex(iEndpointIndex).getLocation();
        }
        else if(objDescriptor.isSPSSODescriptor())
        {
            strURL = objDescriptor.getSPSSODescriptor().getArtifactResolutionServiceByIndex(iEndpointIndex).getLocation();
        }

		if (logger.isDebugEnabled())
			logger.debug(">>>>>>>>>>>>>>>>>> [SPStub.resolutionArtifact()] strURL = " + strURL);

      // 2. build the ArtifactResolve request
      SAMLProtocolContext.setRelyingParty(objDescriptor);

      // One protocol context serves both the ArtifactResolve and the ArtifactResponse processing
      // below.
      SAMLProtocolContext pContext = new SAMLProtocolContext();
      SAMLArtifactResolve objReq = new SAMLArtifactResolve(pContext);
    	 
		if (logger.isDebugEnabled())
			logger.debug(">>>>>>>>>>>>>>>>>> [SPStub.resolutionArtifact()] artifact2 = \n" + strArtifact);
      // The artifact is placed in the request in URL-decoded form, still Base64-encoded.
      objReq.setArtifact(URLDecoder.decode(strArtifact, "UTF-8"));
      // The request gets a new identifier, the SP's entity ID as issuer and the current time.
      Document domReq = objReq.generateRequest(new SAMLIdentifier().toString(), bContext.getConfig().getConfigureDescriptor().getEntityID(),new Date());
    	                                      
      // These settings replace the artifact binding that getUserAttributes put on the same
      // bContext.
      bContext.setBinding(Constant.Bindings_SOAP);
      bContext.setOperation(Constant.BindingContext_Request_Operation);
      bContext.setDestination(strURL);

      ConfigureDescriptor SPEntity = bContext.getConfig().getConfigureDescriptor();
      KeyManagement objKey = SPEntity.getKeyManagement(Constant.Key_Sign);
      // The request is sent with the SP's signing key from its key settings.
      bContext.setKeyInfo(new KeyConfig( objKey.getKeyStorePath(), objKey.getKeyStorePassword(),
              objKey.getKeyAlias(), objKey.getKeyPassword() ));

      // send the request over the SOAP binding
      SAMLBindingDispatcher objDispatcher = new SAMLBindingDispatcher(bContext);
      // The dispatcher's reply is turned into a string and parsed below.
      String strSOAPResp = objDispatcher.generateBinding(domReq).toString(); 
      
		if (logger.isDebugEnabled())
			logger.debug("--------strSOAPResp:\n" + strSOAPResp);
      	Document domResp = null;
		try {
            // getBytes() uses the platform default charset, so the reply text is parsed as bytes
            // in that charset.
            domResp = XMLHelper.parse(new ByteArrayInputStream(strSOAPResp.getBytes()));
		} catch (Exception e) {
			e.printStackTrace();
			// A parse failure is reported as a SAMLProtocolException carrying the parser's
			// message.
			throw new SAMLProtocolException("SOAP reply could not be parsed: " + e.getMessage());
		}
      
      // 3. extract the SAML Response from the ArtifactResponse
      SAMLArtifactResponse objResp = new SAMLArtifactResponse(pContext);
      // The ArtifactResponse is processed with the same protocol context, and the SAML Response it
      // holds is returned as a document.
      return objResp.processResponse(domResp);
	}

	// decrypts an encrypted assertion with the SP's encryption key
	public Document decryptAssertion(EncryptedAssertion encAssertion) throws SAMLProtocolException {
        // Reads the SP descriptor from the static context, so a caller must have called
        // setSelfEntity first, as both readers do.
        ConfigureDescriptor SPEntity = SAMLProtocolContext.getSelfEntity();
        // Uses the encryption key entry, not the signing key used for outgoing requests.
        KeyManagement objKey = SPEntity.getKeyManagement(Constant.Key_Encryption);
        SAMLSecurityContext securityContext = SAMLSecurityContext.createSAMLSecurityContext(objKey.getKeyStorePath(), objKey.getKeyStorePassword(),
                objKey.getKeyAlias(), objKey.getKeyPassword() );
        // The SP's entity ID is set as the recipient on the security context before decryption.
        securityContext.setRecipient(SPEntity.getEntityID());
        // The library's result is returned as is; both callers search it for Attribute elements.
        return SAMLEncryption.decryptAssertion(securityContext, encAssertion);
	}

	/**
	 * Checks an artifact's type code and maps its 20-byte source ID to a provider ID from
	 * metadata, which resolutionArtifact then uses to find the endpoint.
	 */
	private String verifyArtifact(String strArtifact, SAMLBindingContext bContext) throws SAMLHTTPBindingException, IOException, NoSuchAlgorithmException, Base64DecodingException, UnsupportedEncodingException, MetadataException
	{
	    // 1. check the artifact type code
		byte[] bArtifact = null;
		// URL-decodes, then takes the bytes in the platform default charset before Base64
		// decoding.
		bArtifact = URLDecoder.decode(strArtifact, "utf-8").getBytes();
		bArtifact = Base64.decode(bArtifact);
        // Bytes 0 and 1 must be 0x00 and 0x04; any other pair throws before the source ID is read.
        if(bArtifact[0]!=0x00 || bArtifact[1]!=0x04)
            throw new SAMLHTTPBindingException("Artifact has unknown type code. Artifact type code must be 0x0004");

        // 2. match the source ID against the SHA-1 of each known provider ID
        String strProviderID = null;
        byte[] bProviderID = new byte[20];
        // Copies bytes 4 to 23; an artifact shorter than 24 bytes makes arraycopy throw.
        System.arraycopy(bArtifact, 4, bProviderID, 0, 20);
        // 0x0004 + AssertionIndex(2Byte) + SourceID(20Byte) + MessageHandle(20Byte)
        
        Iterator iProviders = null;
        
        // An IdP searches SP provider IDs and an SP searches IdP provider IDs, so only the
        // opposite role can be the artifact's source.
        if(bContext.getConfig().getConfigureDescriptor().isIDPSSODescriptor())
        	iProviders = bContext.getConfig().m_instanceMetadataRepInterface.getSPProviderIDs();
		else if(bContext.getConfig().getConfigureDescriptor().isSPSSODescriptor())
			iProviders = bContext.getConfig().m_instanceMetadataRepInterface.getIDPProviderIDs();

        String strTargetID = null;
        byte[] bTargetID = null;
        // The loop does not stop at a match, so if two IDs hashed to the same value the later one
        // would be kept.
        while(iProviders.hasNext())
        {
            strTargetID = (String)iProviders.next();
            // "SHA" names SHA-1 in the standard Java security providers, giving the 20 bytes
            // compared with the source ID.
            MessageDigest objMd = MessageDigest.getInstance("SHA");
            objMd.update(strTargetID.getBytes());
            bTargetID = objMd.digest();
            // Compares the artifact's 20 bytes with this provider's digest.
            if(Utility.safeCompare(bProviderID, bTargetID))
                strProviderID = strTargetID;
        }

        // No provider matching the source ID raises a binding exception, which service() reports
        // as an E reply.
        if(strProviderID==null)
            throw new SAMLHTTPBindingException("No matched providerID while verifying Artifact ");
        else
        {
			return strProviderID;
        }
    }
}
