/*
 * Builds SAML requests for the G-PIN identity provider as self-submitting HTML pages, and turns
 * the provider's responses into arrays of attribute values. On the request side, each builder
 * first calls setProtocolContext, then creates a request with its own SAMLProtocolContext, reads
 * the target endpoint from the provider's metadata under GPIN_IDP_ID, and wraps the signed DOM
 * with generateRequestHtml. On the response side, a Base64 POST body (parseSAMLResponse) or an
 * artifact (getUserAttributes, which calls verifyArtifact and then resolutionArtifact over SOAP)
 * becomes a DOM that goes to parseUserAttribute. parseUserAttribute validates the DOM, decrypts
 * the assertion when needed and picks values with findAttribute. All of this shares the static
 * SAMLProtocolContext settings and the m_objCfg singleton. Builders report failure by returning a
 * plain message instead of HTML.
 */
package gov.valnotro.gpin.sp.common;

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

import gov.valnotro.gpin.sp.proxy.Util;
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
import java.util.Date;
import java.util.Iterator;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.apache.xml.security.exceptions.Base64DecodingException;
import org.apache.xml.security.utils.Base64;
import org.apache.xml.security.utils.XMLUtils;
import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.ValidationException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Every member is static, so the class keeps no per-instance state, and all callers share m_objCfg
 * and the static SAMLProtocolContext settings.
 */
public class SAMLMessageHandler {

	private static Logger logger = Logger.getLogger( SAMLMessageHandler.class.getName() );
	
	/**
	 * generateRequestHtml appends this block after the form, so a progress image stays visible
	 * while the page submits itself.
	 */
	public static final String PROGRESS_BAR_HTML = "<div id=\"divLogging\" style=\"width: 400; left: 0%; position: absolute; top: 0px; font-size: 10pt; font-family: Arial; text-align: center; vertical-align: middle; z-index: 2; visibility: visible;\">\r\n" +  
	    "<table border=\"0\" cellspacing=\"1\" cellpadding=\"10\" align=\"center\" bgcolor=\"#dbdee8\">\r\n" + 
	    "<tr>\r\n" + 
	    "<td width=\"378\" height=\"93\" align=\"center\" valign=\"top\" background=\"http://www.g-pin.go.kr/common/images/connect/ad_mainbar_back02.gif\">\r\n" + 
	    "<table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\">\r\n" + 
	    "<tr>\r\n" + 
	    "<td width=\"25%\" height=\"30\">&nbsp;</td>\r\n" + 
	    "<td width=\"75%\">&nbsp;</td>\r\n" + 
	    "</tr>\r\n" + 
	    "<tr>\r\n" + 
	    "<td height=\"30\">&nbsp;</td>\r\n" + 
	    "<td><img src='http://203.0.113.10/common/images/connect/progress.gif' alt='진행중' width=\"210\" height=\"11\" alt=\"\"/></td>\r\n" + 
	    "</tr>\r\n" + 
	    "<tr>\r\n" + 
	    "<td>&nbsp;</td>\r\n" + 
	    "<td>&nbsp;</td>\r\n" + 
	    "</tr>\r\n" + 
	    "</table>\r\n" + 
	    "</td>\r\n" + 
	    "</tr>\r\n" + 
	    "</table>\r\n" + 
	    "</div>\r\n";
	
	/**
	 * Obtained once when the class loads. It supplies this side's ConfigureDescriptor and, through
	 * m_instanceMetadataRepInterface, the entity descriptors looked up by entity ID.
	 */
	protected static IDMSConfig m_objCfg = IDMSConfig.getInstance();
	
	/**
	 * Apart from BASIC_INDEX (0), these values are the distinct powers of two 1 to 256, so several
	 * can be combined into one int without overlap. For example, REALNAME_INDEX | SEX_INDEX = 12.
	 * makeAuthRequest passes that int to generateRequest unchanged.
	 */
	public static final int BASIC_INDEX = 0;
	public static final int DUPINFO_INDEX = 1;
	public static final int VIRTUALNO_INDEX = 2;
	public static final int REALNAME_INDEX = 4;
	public static final int SEX_INDEX = 8;
	public static final int AGE_INDEX = 16;
	public static final int BIRTHDATE_INDEX = 32;
	public static final int NATIONALINFO_INDEX = 64;
	public static final int AUTHINFO_INDEX = 128;
	public static final int SITEUSERCONFIRM_INDEX = 256;
	
	/**
	 * Entity ID of the identity provider. It is the key for every metadata lookup of the
	 * provider's endpoints and the name qualifier in each attribute query's NameID.
	 */
	public static final String GPIN_IDP_ID = "g-pin.go.kr";
	
	public static final String SAML_BINDING_POST = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST";
	
	// 인증 요청 URL 인덱스
  public static final int LOCATION_INDEX_IPIN     = 0;
  /**
   * Positions in the provider's AttributeQueryService list: entry 0 receives the ordinary
   * attribute queries and entry 1 receives MYPIN queries.
   */
  public static final int LOCATION_INDEX_MYPIN    = 1;
	
	/**
	 * Same as makeAuthRequest(BASIC_INDEX), so the request carries the attribute value 0.
	 */
	public static String makeAuthRequest() throws MetadataException {
		return makeAuthRequest(BASIC_INDEX);
	}

	/**
	 * SAML 요청(AuthnRequestFOrm) 및 패킷을 생성하여 리턴한다.
	 * @param attributes : 인증기관으로부터 요청할 사용자 정보 항목
	 */
	public static String makeAuthRequest(int attributes) throws MetadataException {
		logger.info("START attributes : " + attributes);
		
		// AuthnRequest 객체 생성<br>
	  setProtocolContext();

	  // setProtocolContext has already run at this point, so the static self entity, signing keys
	  // and relying party are in place before the request object exists; each request still gets a
	  // fresh SAMLProtocolContext instance.
	  SAMLSSORequest ssoReq = (SAMLSSORequest)SAMLRequestFactory.createNewInstance(SAMLRequestFactory.SSO, null);
    SAMLProtocolContext pContext = new SAMLProtocolContext();
    ssoReq.setContext(pContext);
    
    // AuthnRequest 입력값 생성<br><br>
    Document domReq = null; 
    // If generation fails, the caller gets this short message instead of an HTML page; both are
    // Strings, so only the content tells them apart.
    try {
	    domReq = (Document)ssoReq.generateRequest(attributes);
	  } catch (Exception e) {
	    e.printStackTrace();
	    logger.error("사용자인증요청 생성에 실패했습니다.", e);
	    return "사용자인증요청 생성에 실패했습니다.";
	  }
    EntityDescriptor providerEntity = m_objCfg.m_instanceMetadataRepInterface.getEntityDescriptor(GPIN_IDP_ID);
    // The form posts to the first SingleSignOnService entry (index 0) in the provider's metadata.
    String strLocation = providerEntity.getIDPSSODescriptor().getSingleSignOnService(0).getLocation();
    String reqHtml = generateRequestHtml(domReq, strLocation);
    // The logged page contains the whole Base64-encoded request.
    if(logger.isDebugEnabled()) {
      logger.debug("reqHtml:");
      logger.debug(reqHtml);
    }
    logger.info("END");
		return reqHtml;
	}

	/**
	 * Stores this side's entity, its signing key pair and its own metadata as relying party in
	 * SAMLProtocolContext. Every request builder calls this first. Because the settings are
	 * static, all threads share them; this method and parseUserAttribute hold the class lock, so
	 * the relying party is not replaced while a response is being checked.
	 */
	private static synchronized void setProtocolContext() throws MetadataException {
    ConfigureDescriptor SPEntity = m_objCfg.getConfigureDescriptor();
	  SAMLProtocolContext.setSelfEntity(SPEntity);
    KeyManagement objKey = SPEntity.getKeyManagement(Constant.Key_Sign);
    SAMLProtocolContext.setPKICertificatesAndKeys(objKey.getKeyStorePath(), objKey.getKeyStorePassword(), objKey.getKeyAlias(), objKey.getKeyPassword());
    SAMLProtocolContext.setRelyingParty(m_objCfg.m_instanceMetadataRepInterface.getEntityDescriptor(SPEntity.getEntityID()));
	}

	/**
	 * SAML 요청(AttributeQueryRequest) 및 패킷을 생성하여 리턴한다.
	 * @param vidn : 가상식별번호
   * @param reqAttributes : SAML 요청 사용자 속성 정보
	 */
	public static String makeAttrQueryRequest(String vidn, String[] reqAttributes) throws MetadataException {
	    logger.info("START");
	    // The marker is read from index 0 before anything else, so reqAttributes needs at least
	    // one element. When the marker matches, vidn is treated as pipe-separated MYPIN
	    // parameters. The marker is also non-empty, so the MYPIN builder adds it as an attribute
	    // name.
	    if("SERVICE_DIV_CONNECT_MYPIN".equals(reqAttributes[0]))
	      return makeMypinAttributeRequest(vidn, reqAttributes);
	    setProtocolContext();

	    SAMLAQRequest aqReq = (SAMLAQRequest)SAMLRequestFactory.createNewInstance(SAMLRequestFactory.AQ, null);
	    SAMLProtocolContext pContext = new SAMLProtocolContext();
	    aqReq.setContext(pContext);
	    
	    Subject subject = new Subject();
      ConfigureDescriptor SPEntity = m_objCfg.getConfigureDescriptor();
      // NameID uses the provider ID as name qualifier, this side's entity ID as SP name qualifier,
      // the persistent format, and the raw vidn as its value.
      subject.setNameID(GPIN_IDP_ID, SPEntity.getEntityID(), "urn:oasis:names:tc:SAML:2.0:nameid-format:persistent", vidn);
      aqReq.getAttributeQuery().setSubject(subject);
      
      // Null and empty names are skipped; the remaining names keep their order in the query.
      for(int i=0 ; i<reqAttributes.length ; i++) {
        if(reqAttributes[i] != null && !reqAttributes[i].equals("")) {
          Attribute attribute = new Attribute();
          attribute.setName(reqAttributes[i]);
          aqReq.getAttributeQuery().addAttribute(attribute);
        }
      }
      Document domReq = null;
	    try {
		    domReq = (Document)aqReq.generateRequest();
		  } catch (Exception e) {
		    e.printStackTrace();
		    logger.error("사용자항목요청 생성에 실패했습니다.", e);
		    return "사용자항목요청 생성에 실패했습니다.";
		  }
	    EntityDescriptor providerEntity = m_objCfg.m_instanceMetadataRepInterface.getEntityDescriptor(GPIN_IDP_ID);
	    // Ordinary queries use AttributeQueryService entry LOCATION_INDEX_IPIN (0).
	    String strLocation = providerEntity.getIDPSSODescriptor().getAttributeQueryService(LOCATION_INDEX_IPIN).getLocation();
	    String reqHtml = generateRequestHtml(domReq, strLocation);
	    if(logger.isDebugEnabled()) {
	      logger.debug("reqHtml:");
	      logger.debug(reqHtml);
	    }
	    
	    logger.info("END");
	    
	    return reqHtml;
	 }

	/**
	 * SAML 요청(AttributeQueryRequest) 및 패킷을 생성하여 리턴한다.
	 * @param vidn : 가상식별번호
	 * @param regNo : 주민번호 뒤7자리
   * @param reqAttributes : SAML 요청 사용자 속성 정보
	 */
  public static String makeAttrQueryRequest(String vidn, String regNo, String[] reqAttributes) throws MetadataException {
      logger.info("START");
      setProtocolContext();

      SAMLAQRequest aqReq = (SAMLAQRequest)SAMLRequestFactory.createNewInstance(SAMLRequestFactory.AQ, null);
      SAMLProtocolContext pContext = new SAMLProtocolContext();
      aqReq.setContext(pContext);
      
      Subject subject = new Subject();
      ConfigureDescriptor SPEntity = m_objCfg.getConfigureDescriptor();
      // The NameID value joins the two arguments with a pipe, so vidn "abc" and regNo "1234567"
      // give "abc|1234567".
      subject.setNameID(GPIN_IDP_ID, SPEntity.getEntityID(), "urn:oasis:names:tc:SAML:2.0:nameid-format:persistent", vidn + "|" + regNo);
      aqReq.getAttributeQuery().setSubject(subject);
      
      for(int i=0 ; i<reqAttributes.length ; i++) {
        if(reqAttributes[i] != null && !reqAttributes[i].equals("")) {
          Attribute attribute = new Attribute();
          attribute.setName(reqAttributes[i]);
          aqReq.getAttributeQuery().addAttribute(attribute);
        }
      }
      Document domReq = null;
      try {
              domReq = (Document)aqReq.generateRequest();
        } catch (Exception e) {
          e.printStackTrace();
          logger.error("사용자항목요청 생성에 실패했습니다.", e);
          return "사용자항목요청 생성에 실패했습니다.";
        }
      EntityDescriptor providerEntity = m_objCfg.m_instanceMetadataRepInterface.getEntityDescriptor(GPIN_IDP_ID);
      // Like the single-value overload, this posts to AttributeQueryService entry 0.
      String strLocation = providerEntity.getIDPSSODescriptor().getAttributeQueryService(LOCATION_INDEX_IPIN).getLocation();
      String reqHtml = generateRequestHtml(domReq, strLocation);
      if(logger.isDebugEnabled()) {
        logger.debug("reqHtml:");
        logger.debug(reqHtml);
      }
      
      logger.info("END");
      
      return reqHtml;
   }

  /**
   * Unpacks a pipe-separated parameter string into the separate arguments of the six-argument
   * overload. The input carries no SP code field: position 1 is the auth method, and the
   * six-argument method adds the provider name itself.
   */
  public static String makeMypinAttributeRequest(String params, String[] reqAttributes) throws MetadataException {
    
    // The pipe is escaped because split takes a regular expression; String.split also drops
    // trailing empty fields, so "A|01||" yields only two elements.
    String[] reqParams = params.split("\\|");
    // MYPIN 번호
    String mypinNumber = "";
    // SP 회원사 코드
    String cpCode = "";
    // 실명확인 요청방법
    String requestAuthMethod = "";
    // 주체 실명
    String realName = "";
    // 주체 생년월일
    String birthDate = "";
    // MYPIN패스워드 (필 요 시)
    String mypinPasswd = "";
    
    // Each field is read in its own try block, so a short array leaves the later fields as ""
    // instead of failing. For example, "A|01" gives mypinNumber "A", requestAuthMethod "01", and
    // "" for the rest.
    try { mypinNumber = reqParams[0]; } catch (Exception e) {}
    try { requestAuthMethod = reqParams[1]; } catch (Exception e) {}
    try { realName = reqParams[2]; } catch (Exception e) {}
    try { birthDate = reqParams[3]; } catch (Exception e) {}
    try { mypinPasswd = reqParams[4]; } catch (Exception e) {}
    
    return makeMypinAttributeRequest(mypinNumber, requestAuthMethod, realName, birthDate, mypinPasswd, reqAttributes);
  }
  
  /**
   * SAML 요청(AttributeQueryRequest) 및 패킷(MYPIN)을 생성하여 리턴한다.
   * @param mypinNumber : MYPIN 번호(MYPIN로 회원가입 시 자동부여 받은 MYPIN 번호),필수 값
   * @param requestAuthMethod : 실명확인 요창방식(01: MYPIN 번호 + 주체(기업/사업자 ) 실명, 02: MYPIN 번호 +주체 생년월일, 03: MYPIN번호 + MYPIN 패스워드),필수 값
   * @param realName : 주체(기업/사업자) 실명(requestAuthMethod 값이 01일때 필수 값)
   * @param birthDate : 주체(기업/사업자) 생년월일(requestAuthMethod 값이 02 일때 필수 값)
   * @param mypinPasswd : MYPIN 패스워드(requestAuthMethod 값이 03일때 필수 값)
   * @param reqAttributes : SAML 요청 사용자 속성 정보
   */
  public static String makeMypinAttributeRequest(String mypinNumber, String requestAuthMethod, 
                                                 String realName, String birthDate, String mypinPasswd,
                                                 String[] reqAttributes) throws MetadataException {
    System.out.println("makeMypinAttributeRequest START");
    // The checks run before setProtocolContext, so a rejected call changes no shared SAML state.
    // Each failure returns message text rather than throwing.
    if(mypinNumber == null || "".equals(mypinNumber))
      return "MYPIN 본인확인에 실패했습니다.[MYPIN 번호 없음]";
    if(requestAuthMethod == null || "".equals(requestAuthMethod))
      return "MYPIN 본인확인에 실패했습니다.[인증요청방법 없음]";
    // The number must also pass Util.resNoCheck; only the number is checked here, not the name,
    // birth date or password.
    if(!Util.resNoCheck(mypinNumber)) {
      return "MYPIN 본인확인에 실패했습니다.[MYPIN 번호 유효성 검증 실패]";
    }
    setProtocolContext();

    SAMLAQRequest aqReq = (SAMLAQRequest)SAMLRequestFactory.createNewInstance(SAMLRequestFactory.AQ, null);
    SAMLProtocolContext pContext = new SAMLProtocolContext();
    aqReq.setContext(pContext);

    // Mypin 본인확인 NameID Subject 설정
    //NameID 형식 : MYPIN번호|SP회원사 코드|실명확인 요청방법|주체(기업/사업자 ) 실명|주체 생년월일|MYPIN 패스워드
    String paramString = mypinNumber
                         + "|" + aqReq.getAttributeQuery().getProviderName()
                         + "|" + requestAuthMethod
                         + "|" + realName
                         + "|" + birthDate
                         + "|" + mypinPasswd;

    // The NameID value has six pipe-separated fields, with the new query's provider name second.
    // String concatenation turns a null argument into the text "null". For example, number "M",
    // method "02", birth date "19800101" and empty others give "M|P|02||19800101|", where P is the
    // provider name.
    Subject subject = new Subject();
    ConfigureDescriptor SPEntity = m_objCfg.getConfigureDescriptor();
    subject.setNameID(GPIN_IDP_ID, SPEntity.getEntityID(), "urn:oasis:names:tc:SAML:2.0:nameid-format:persistent", paramString);
    aqReq.getAttributeQuery().setSubject(subject);
    
    for(int i=0 ; i<reqAttributes.length ; i++) {
      if(reqAttributes[i] != null && !reqAttributes[i].equals("")) {
        Attribute attribute = new Attribute();
        attribute.setName(reqAttributes[i]);
        aqReq.getAttributeQuery().addAttribute(attribute);
      }
    }
    Document domReq = null; 
    try {
      domReq = (Document)aqReq.generateRequest();
    } catch (Exception e) {
      e.printStackTrace();
      logger.error("사용자항목요청 생성에 실패했습니다.", e);
      return "사용자항목요청 생성에 실패했습니다.";
    }
    EntityDescriptor providerEntity = m_objCfg.m_instanceMetadataRepInterface.getEntityDescriptor(GPIN_IDP_ID);
    // MYPIN queries go to AttributeQueryService entry LOCATION_INDEX_MYPIN (1) of the provider's
    // metadata.
    String strLocation = providerEntity.getIDPSSODescriptor().getAttributeQueryService(LOCATION_INDEX_MYPIN).getLocation();
    String reqHtml = generateRequestHtml(domReq, strLocation);
    
    System.out.println("makeMypinAttributeRequest END");

    return reqHtml;
  }
  
	/**
	 * 인증서버로부터 응답받은 결과를 파싱하여 리턴한다.(HTTP포스트 바인딩의 경우.)
	 * @param samlResponse 	: SAML응답메시지(HTTP포스트 바인딩의 경우.)
	 * @param attributeNames 		: 사용자 속성
	 */
	public static String[] parseSAMLResponse(String samlResponse, String[] attributeNames) throws Exception {
		logger.info("START");
    // AuthnResponse 처리를 위한 객체생성
    ConfigureDescriptor SPEntity = m_objCfg.getConfigureDescriptor();
    // These static settings describe how a POST response is handled: persistent NameID policy with
    // SP name qualifier and allow-create, conditions included, and assertion consumer index 0. All
    // threads share them.
    SAMLProtocolContext.setSelfEntity(SPEntity);
    SAMLProtocolContext.setIncludeConditionsInSPRequest(true);
    SAMLProtocolContext.setNameIDPolicyFormat(Constant.NameID_persistent);
    SAMLProtocolContext.setNameIDPolicySPNameQualifier(true);
    SAMLProtocolContext.setNameIDPolicyAllowCreate(true);
    SAMLProtocolContext.setDefaultAssertionConsumerServiceIndex(0);
    // The binding context records HTTP-POST and the response operation; parseUserAttribute reads
    // the binding back from it.
    SAMLBindingContext bContext = new SAMLBindingContext();
    bContext.setBinding(Constant.Bindings_HTTP_Post);
    bContext.setOperation(Constant.BindingContext_Response_Operation);
    bContext.setConfig(m_objCfg);

    Document domResp = null;
    try {
      if(logger.isDebugEnabled())
        logger.debug("[SPStub.doSSOReturnService()] samlResponse1 = " + samlResponse);
      // URL form decoding turns a "+" in Base64 text into a space; this call exchanges spaces and
      // plus signs in the received text before it is decoded.
      samlResponse = StringUtil.sReplace(" ", "+", samlResponse);
      if(logger.isDebugEnabled())
        logger.debug("[SPStub.doSSOReturnService()] samlResponse2 = " + samlResponse);
      domResp = XMLHelper.parse( new ByteArrayInputStream( Base64.decode(samlResponse) ) );
    } catch (Exception e) {
      e.printStackTrace();
    }
    
    // This side's first AssertionConsumerService location goes to SAMLSSOResponse as the URL the
    // response arrived at.
    String responseDeliveredURL = SPEntity.getSPSSODescriptor().getAssertionConsumerService(0).getLocation();
    String[] attrs = parseUserAttribute(bContext, responseDeliveredURL, domResp, attributeNames);
    logger.info("END");
    
    return attrs;
	}
	
	/**
	 * 인증서버로부터 응답받은 결과를 파싱하여 리턴한다.(HTTP아티팩트 바인딩의 경우.)
	 * @param artifact 			: 응답 아티팩트(HTTP아티팩트 바인딩의 경우.)
	 * @param attributeNames 		: 사용자 속성
	 */
	public static String[] getUserAttributes(String artifact, String[] attributeNames) throws Exception {
    // AuthnResponse 처리를 위한 객체생성
    ConfigureDescriptor SPEntity = m_objCfg.getConfigureDescriptor();
    SAMLProtocolContext.setSelfEntity(SPEntity);
    SAMLProtocolContext.setIncludeConditionsInSPRequest(true);
    SAMLProtocolContext.setNameIDPolicyFormat(Constant.NameID_persistent);
    SAMLProtocolContext.setNameIDPolicySPNameQualifier(true);
    SAMLProtocolContext.setNameIDPolicyAllowCreate(true);
    SAMLProtocolContext.setDefaultAssertionConsumerServiceIndex(0);
    SAMLBindingContext bContext = new SAMLBindingContext();
    // Same static settings as the POST path, but the binding context starts as HTTP-Artifact.
    bContext.setBinding(Constant.Bindings_HTTP_Artifact);
    bContext.setOperation(Constant.BindingContext_Response_Operation);
    bContext.setConfig(m_objCfg);
    
    // The issuer is identified first, by matching the artifact's source ID, because
    // resolutionArtifact needs that issuer's metadata to find the resolution endpoint.
    String strProviderID = verifyArtifact(artifact, bContext);
    if(logger.isDebugEnabled())
      logger.debug("Artifact strProviderID" + strProviderID);
    // resolutionArtifact changes bContext to the SOAP binding and request operation, so
    // parseUserAttribute sees the SOAP binding on this path, not the artifact binding.
    Document domResp = resolutionArtifact(strProviderID, artifact, bContext);
    String responseDeliveredURL = SPEntity.getSPSSODescriptor().getAssertionConsumerService(0).getLocation();
    return parseUserAttribute(bContext, responseDeliveredURL, domResp, attributeNames);
	}
	
	/**
	 * 인증서버로부터 전송되어오는 XML문서를 파싱하여 결과를 리턴한다.
	 * @param bContext 					: 바인딩컨텍스트(HTTP포스트, HTTP아티팩트)
	 * @param responseDeliveredURL 	: 수신 URL
	 * @param domResp 					: 인증서버로부터 응답받은 XML문서
	 * @param attributeNames 			: 사용자 속성명배열
	 */
	private static synchronized String[] parseUserAttribute(	SAMLBindingContext bContext,
																							String responseDeliveredURL,
																							Document domResp,
																							String[] attributeNames) throws Exception {
	
    if(logger.isDebugEnabled())
      logger.debug("bContext.getBinding() = " + bContext.getBinding());
    // The static signed-response flag is true only when the binding equals Bindings_FORWARD. It is
    // set before the SAMLSSOResponse is built and processed.
    SAMLProtocolContext.setIssueSignedResponse(bContext.getBinding().equals(Constant.Bindings_FORWARD));
    SAMLProtocolContext pContext = new SAMLProtocolContext();
    
    if(logger.isDebugEnabled())
      logger.debug("responseDeliveredURL = " + responseDeliveredURL);
    // 수신 URL 검증, AudienceURI검증, 인터넷 시간 검증
    Response authnResponse;
    SAMLSSOResponse ssoResp = null;
    try {
      // The DOM is read twice: the Response object later gives access to the encrypted assertion,
      // and SAMLSSOResponse performs the checks. If either construction fails, the method returns
      // null instead of throwing.
      authnResponse = (Response)Response.fromDOM(domResp);
      ssoResp = new SAMLSSOResponse(pContext, domResp, responseDeliveredURL);
    } catch (Exception e) {
      logger.error("응답메시지를 분석하는데 실패했습니다.", e);
      e.printStackTrace();
      return null;
    }
    // 인스턴스 메타데이터에서 IdP 메타데이터 획득
    String strIDP;
    // The issuer comes from the Response element; when that is missing, it comes from the
    // assertion's own Issuer.
    if(ssoResp.getAuthnResponse().getIssuer() == null)
      strIDP = ssoResp.getAuthnResponse().getAssertion().getIssuer().getContent();
    else
      strIDP = ssoResp.getAuthnResponse().getIssuer().getContent();
    if(logger.isDebugEnabled())
      logger.debug("ssoResp strIDP" + strIDP);
    try {
      // The issuer's metadata becomes both the relying party and the assertion issuer that
      // processResponse checks against. An unknown issuer ends the call with null.
      EntityDescriptor entityDescriptor = m_objCfg.m_instanceMetadataRepInterface.getEntityDescriptor(strIDP);
      SAMLProtocolContext.setRelyingParty(entityDescriptor);
      SAMLProtocolContext.setAssertionIssuer(entityDescriptor);
    } catch(MetadataException e) {
      logger.error("Meet Metadata Exception in the Response");
      e.printStackTrace();
      return null;
    } catch (Exception e) {
      logger.error("Exception while processing Response", e);
      e.printStackTrace();
      return null;
    }
    
    if(logger.isDebugEnabled())
      logger.debug("AuthnResponse 검증");
    try {
      // Unlike the parse and metadata steps, a failed check is rethrown. Callers therefore get an
      // exception for a failed check but null for an unreadable response or an unknown issuer.
      ssoResp.processResponse();
    } catch (Exception e) {
      logger.error("응답메시지를 분석하는데 실패했습니다.", e);
      e.printStackTrace();
      throw e;
    }
    //수신된 XML문서에서 값획득, Assertion의 Encryption이 있으면 복호, 없으면 그냥 얻음. 
    Document decryptedDocument = null;
    // An encrypted assertion is decrypted with this side's encryption key. Otherwise the Assertion
    // element under the document's first child is taken as it stands.
    if(authnResponse.hasEncryptedAssertion())
      decryptedDocument = decryptAssertion(authnResponse.getEncryptedAssertion());
    else
      decryptedDocument = XMLHelper.getDocument(domResp.getFirstChild(), "Assertion");
    if (logger.isDebugEnabled()) {
      XMLStringWriter xmlStringWriter = new XMLStringWriter();
      logger.debug("RECEIVED ASSERTION Doument = \n");
      logger.debug(xmlStringWriter.write(domResp));
      logger.debug("DECRYPTED ASSERTION Doument = \n");
      logger.debug(xmlStringWriter.write(decryptedDocument));
    }
    //사용자의 실명, 성별, 나이 등 정보 획득.
    NodeList attrNodes = decryptedDocument.getElementsByTagName("Attribute");
    // The result matches attributeNames in length and order, and a name that is not found yields
    // "". For example, names {"A","B"} with only B present give {"", valueOfB}.
    String[] retString = new String[attributeNames.length];
    for(int i = 0 ; i < attributeNames.length ; i++) {
      retString[i] = findAttribute(attrNodes, attributeNames[i]);
    }
    return retString;
	}

	/**
	 * 인증서버로부터 취득한 NodeList로부터 해당하는 속성의 값을 검색하여 리턴한다.
	 * @param attrNodes : 인증서버로부터 취득한 속성목록
	 * @param attrName : 속성명
	 */
	private static String findAttribute(NodeList attrNodes, String attrName) {
    // A null list is treated as "no attributes" and yields "".
    if(attrNodes == null)
      return "";
    // The first Attribute whose Name equals attrName exactly and whose first AttributeValue has a
    // child wins. A matching Attribute with an empty value is skipped and the scan continues.
    for(int i = 0 ; i < attrNodes.getLength() ; i++) {
      Element elm = (Element)attrNodes.item(i);
      if(elm.getAttributes().getNamedItem("Name").getNodeValue().equals(attrName)) {
        Node av = elm.getElementsByTagName("AttributeValue").item(0);
        if(av != null && av.getFirstChild() != null) {
          if(logger.isDebugEnabled())
            logger.debug(attrName + "->" + av.getFirstChild().getNodeValue());
          // Only the first child node of the first AttributeValue is returned; further values or
          // split text nodes are ignored.
          return av.getFirstChild().getNodeValue();
        }
      }
    }
    if(logger.isDebugEnabled())
      logger.debug(attrName + "->" + "null");
    return "";
	}

	/**
	 * 인증서버와 간접통신하기위한 아티팩트중계서버와 설립한 SOAP연결을 통해 인증결과를 획득한다.
	 * @param strProviderID : 인증서버(IdP)의 프로바이더아이디
	 * @param strArtifact : 아티팩트
	 * @param bContext  : 바인딩 컨텍스트(HTTP포스트, HTTP아티팩트, SOAP)
	 * @return Document - 아티팩트 응답 문서
	 */
	private static Document resolutionArtifact(	String strProviderID, 
																							String strArtifact, 
																							SAMLBindingContext bContext)
		throws Base64DecodingException, MetadataException, SAMLProtocolException, SAMLHTTPPostException, SAMLHTTPBindingException, SAMLCryptoException, InvalidKeyException, SAMLSOAPBindingException, NoSuchAlgorithmException, UnsupportedEncodingException, SignatureException, ParserConfigurationException, IOException, ValidationException, MarshalException {
	  // 아티팩트로부터 아티팩트인덱스 획득
    EntityDescriptor objDescriptor = bContext.getConfig().m_instanceMetadataRepInterface.getEntityDescriptor(strProviderID);
    // The artifact arrives URL-encoded, so it is URL-decoded as UTF-8 before Base64 decoding.
    byte[] bArtifact = Base64.decode(URLDecoder.decode( strArtifact, "UTF-8" ));
    byte bIndexLarge = bArtifact[2];
    byte bIndexSmall = bArtifact[3];
    // Bytes 2 and 3 are the endpoint index, high byte first: bytes 1 and 2 give 258, and bytes 0
    // and 1 give 1. The result selects the ArtifactResolutionService entry in the issuer's
    // metadata.
    int iEndpointIndex = ((bIndexLarge & 0xff) << 8) | (bIndexSmall & 0xff);

    // 아티팩트인덱스에 의해 아티팩트중계서버주소 획득
    String strURL = null;
    // The endpoint list depends on the issuer's role in its metadata. If the issuer is neither an
    // IdP nor an SP, strURL stays null and becomes the SOAP destination.
    if(objDescriptor.isIDPSSODescriptor()) {
      strURL = objDescriptor.getIDPSSODescriptor().getArtifactResolutionServiceByIndex(iEndpointIndex).getLocation();
    } else if(objDescriptor.isSPSSODescriptor()) {
      strURL = objDescriptor.getSPSSODescriptor().getArtifactResolutionServiceByIndex(iEndpointIndex).getLocation();
    }
    if(logger.isDebugEnabled())
      logger.debug(">>>>>>>>>>>>>>>>>> [SPStub.resolutionArtifact()] strURL = " + strURL);
    // SOAP바인딩에 의해 생성된 XML문서에 해당한 요청문서를  만듦.
    SAMLProtocolContext.setRelyingParty(objDescriptor);
    SAMLProtocolContext pContext = new SAMLProtocolContext();
    SAMLArtifactResolve objReq = new SAMLArtifactResolve(pContext);
    if(logger.isDebugEnabled())
      logger.debug(">>>>>>>>>>>>>>>>>> [SPStub.resolutionArtifact()] artifact2 = \n" + strArtifact);
    objReq.setArtifact(URLDecoder.decode(strArtifact, "UTF-8"));
    // The ArtifactResolve gets a fresh identifier, this side's entity ID as issuer and the current
    // time.
    Document domReq = objReq.generateRequest(new SAMLIdentifier().toString(),
                       bContext.getConfig().getConfigureDescriptor().getEntityID(), 
                       new Date());
    
    // bContext, which the caller passed in, now describes a SOAP request to the resolution
    // endpoint; the caller keeps these changes.
    bContext.setBinding(Constant.Bindings_SOAP);
    bContext.setOperation(Constant.BindingContext_Request_Operation);
    bContext.setDestination(strURL);
    ConfigureDescriptor SPEntity = bContext.getConfig().getConfigureDescriptor();
    KeyManagement objKey = SPEntity.getKeyManagement(Constant.Key_Sign);
    // The SOAP message uses the same signing key entry that setProtocolContext loads.
    bContext.setKeyInfo(new KeyConfig(objKey.getKeyStorePath(), 
                        objKey.getKeyStorePassword(), 
                        objKey.getKeyAlias(), 
                        objKey.getKeyPassword()));
    SAMLBindingDispatcher objDispatcher = new SAMLBindingDispatcher(bContext);
    // The dispatcher's result, turned into text, is treated as the SOAP reply and parsed below.
    String strSOAPResp = objDispatcher.generateBinding(domReq).toString();
    if(logger.isDebugEnabled())
      logger.debug("--------strSOAPResp:\n" + strSOAPResp);
    Document domResp = null;
    try {
      // getBytes() turns the SOAP text back into bytes using the platform default charset. If
      // parsing fails, the parse error is thrown to the caller.
      domResp = XMLHelper.parse( new ByteArrayInputStream( strSOAPResp.getBytes() ) );
    } catch (Exception e) {
      e.printStackTrace();
      throw new SAMLProtocolException("SOAP 응답을 분석하는데 실패했습니다. " + e.getMessage());
    }
    SAMLArtifactResponse objResp = new SAMLArtifactResponse(pContext);
    
    // SAMLArtifactResponse extracts the document that getUserAttributes hands to
    // parseUserAttribute.
    return objResp.processResponse(domResp);
	}

	/**
	 * 인증결과에 대한 복호화작업을 진행한다.
	 * @param encAssertion : 복호화하기 위한 인증결과 정보
	 */
	public static Document decryptAssertion(EncryptedAssertion encAssertion) 
		throws SAMLProtocolException {
	  // 키설정, 복호화 용 키 설정
    ConfigureDescriptor SPEntity = SAMLProtocolContext.getSelfEntity();
    KeyManagement objKey = SPEntity.getKeyManagement(Constant.Key_Encryption);
    SAMLSecurityContext securityContext =  
          SAMLSecurityContext.createSAMLSecurityContext(objKey.getKeyStorePath(), 
                                  objKey.getKeyStorePassword(), 
                                  objKey.getKeyAlias(), 
                                  objKey.getKeyPassword());
    // The recipient is this side's own entity ID.
    securityContext.setRecipient(SPEntity.getEntityID());
    
    return SAMLEncryption.decryptAssertion(securityContext, encAssertion);
	}
	
	/**
	 * 아티팩트의 신뢰성을 검증한다.
	 * 서버와 간접통신하기위한 아티팩트중계서버의 프로바이더아이디를  획득한다.
	 * @param strArtifact : 신뢰성을 검증해보아야하는 아티팩트 정보자료
	 * @param bContext : 바인딩 컨텍스트(HTTP포스트, HTTP아티팩트, SOAP)
	 * @return String - 아티팩트중계서버의 프로바이더아이디
	 */
	private static String verifyArtifact(	String strArtifact, 
																				SAMLBindingContext bContext)
		throws 	SAMLHTTPBindingException, 
						IOException, 
						NoSuchAlgorithmException, 
						Base64DecodingException, 
						UnsupportedEncodingException,
						MetadataException {
          
		// The artifact is URL-decoded as UTF-8, then turned into bytes with the platform default
		// charset before Base64 decoding. Only an artifact whose first two bytes are 0 and 4 is
		// accepted; any other type code throws.
		byte[] bArtifact = Base64.decode( URLDecoder.decode( strArtifact, "utf-8" ).getBytes());
    /*
     일반인 Artifact 구조
     (byte[0]~byte[1]) 0~1byte : Artifact타입을 결정하는 typecode( 0x0004fh)
     (byte[2]~byte[3]) 2~3byte : 중계서버의 Endpoint Index
     (byte[4]~byte[23]) 4~23byte : Source ID
     (byte[24]~byte[43]) 24~43byte : 중계서버의 메시지Handle
    */
   if(bArtifact[0] ==0 && bArtifact[1]==4){
     // The source ID is the 20 bytes from offset 4 to 23, and is compared against digests of known
     // provider IDs.
     String strProviderID = null;
     
     //Artifact에서 Source ID를 획득하고 그 ID와 동일한 ID를 가지는 인증서버의 프로바이더아이디를 검색한다.
     //Artifact에서 Source ID만을 분리한다.
     byte[] bProviderID = new byte[20];
     System.arraycopy(bArtifact, 4, bProviderID, 0, 20);
     Iterator iProviders = null;
     // Which list is searched depends on this side's role: an IdP searches SP IDs, and an SP
     // searches IdP IDs. If neither role applies, the iterator stays null and no provider ID matches.
     if(bContext.getConfig().getConfigureDescriptor().isIDPSSODescriptor()) {
       iProviders = bContext.getConfig().m_instanceMetadataRepInterface.getSPProviderIDs();
     } else if(bContext.getConfig().getConfigureDescriptor().isSPSSODescriptor()) {
       iProviders = bContext.getConfig().m_instanceMetadataRepInterface.getIDPProviderIDs();
     }
     // Each candidate ID is hashed with "SHA" and compared with the source ID through
     // Utility.safeCompare. The loop does not stop at a match, so if two IDs match, the last one
     // wins.
     while(iProviders!= null && iProviders.hasNext()){
       String strTargetID = (String)iProviders.next();
       MessageDigest objMd = MessageDigest.getInstance("SHA");
       objMd.update(strTargetID.getBytes());
       byte[] bTargetID = objMd.digest();
       if ( Utility.safeCompare(bProviderID, bTargetID) )
         strProviderID = strTargetID;
       }
     // If no candidate matches, the call throws instead of returning null, so resolutionArtifact
     // always gets a provider ID.
     if (strProviderID == null) throw new SAMLHTTPBindingException("No matched providerID while verifying Artifact "); 
      return strProviderID;
    } else 
      throw new SAMLHTTPBindingException("Artifact has unknown type code. Artifact type code must be 0x0004");
	}

  /**
   * Serializes the request DOM and Base64-encodes it. It then returns a page whose onload script
   * puts the encoded text into the hidden SAMLRequest field and submits the form to strLocation.
   */
  private static String generateRequestHtml(Document domReq, String strLocation) {
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    XMLUtils.outputDOM(domReq, os);
    String reqMsg = Base64.encode(os.toByteArray());
    // Base64.encode may break its output into lines. Each line break (CRLF or LF) becomes quote, newline, plus,
    // quote, so the value stays a valid JavaScript string concatenation inside the literal that
    // sets SAMLRequest.value below. For example "AAAA\nBBBB" becomes "AAAA"\n+"BBBB".
    reqMsg = reqMsg.replaceAll("\r?\n", "\"\n+\"");
    
    StringBuffer reqHtml = new StringBuffer();
    
    reqHtml.append("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">\r\n");
    reqHtml.append("<html xmlns=\"http://www.w3.org/1999/xhtml\">\r\n");
    reqHtml.append("<head>\r\n");
    reqHtml.append("    <title>GPIN 인증 중</title>\r\n");
    reqHtml.append("<script language=\"javascript\" type=\"text/javascript\">\r\n");
    reqHtml.append("<!--\r\n");
    reqHtml.append("function body_onload() \r\n{\r\n");
    // The value is inserted inside a double-quoted JavaScript string, which relies on Base64
    // output using no quote characters.
    reqHtml.append("    document.reqForm.SAMLRequest.value = \"").append(reqMsg).append("\";\r\n");
    reqHtml.append("    document.reqForm.submit();\r\n");
    reqHtml.append("}\r\n");
    reqHtml.append("// -->\r\n");
    reqHtml.append("</script>\r\n");
    reqHtml.append("</head>\r\n");
    reqHtml.append("<body onload=\"body_onload()\" style=\"font-family: 굴림\">\r\n");
    // strLocation, taken from the provider's metadata, is written into the action attribute as is.
    reqHtml.append("    <form name=\"reqForm\" id=\"reqForm\" method=\"post\" action=\"").append(strLocation).append("\">\r\n");
    reqHtml.append("        <input type=\"hidden\" name=\"SAMLRequest\" />\r\n");
    reqHtml.append("     <input type=\"submit\" name=\"input1\" style=\"display:none\" />\r\n");
    reqHtml.append("    </form>\r\n");
    // The progress block comes after the form, so it is shown while the page posts itself.
    reqHtml.append(PROGRESS_BAR_HTML);
    reqHtml.append("</body>\r\n");
    reqHtml.append("</html>\r\n");
    
    return reqHtml.toString();
  }
}
