/*
 * Builds SAML request objects for single sign-on, single logout, name-identifier management and
 * attribute query, chosen by an integer service code. The SSO and attribute-query builders take
 * their issuer, bindings and policy settings from the static SAMLProtocolContext values that
 * InitSAML.configure fills from gpin.properties, so that call must have run first. The
 * name-management builder reads only the Action request parameter. The logout builder uses only
 * the current time. Of the REQ_PARAM_* constants, only REQ_PARAM_NIM_ACTION is used in this class.
 */
package gov.valnotro.gpin.sp.common;

import com.etri.saml2.common.Constant;
import com.etri.saml2.common.SAMLIdentifier;
import com.etri.saml2.protocol.AttributeQuery;
import com.etri.saml2.protocol.AuthnRequest;
import com.etri.saml2.protocol.LogoutRequest;
import com.etri.saml2.protocol.RequestedAuthnContext;
import com.etri.saml2.protocol.profiles.SAMLAQRequest;
import com.etri.saml2.protocol.profiles.SAMLNIMRequest;
import com.etri.saml2.protocol.profiles.SAMLProtocolContext;
import com.etri.saml2.protocol.profiles.SAMLSLRequest;
import com.etri.saml2.protocol.profiles.SAMLSSORequest;
import com.etri.saml2.protocol.types.AuthnContextComparisonType;
import com.etri.saml2.utility.Utility;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;

/**
 * Create SAML request for each service type.
 * 각 Service type 별 SAML 요청 생성
 *
 */
public class SAMLRequestFactory {
    /**
     * Service codes for createNewInstance. ARTIFACT has no case there, so it yields null, like any
     * unknown code.
     */
    public static final int SSO = 1;
    public static final int SL = 2;
    public static final int NIM = 3;
    public static final int ARTIFACT = 4;
    public static final int AQ = 5;
    public static final String REQ_PARAM_ISSUER_ID = "IssuerID";
    public static final String REQ_PARAM_SP_ID = "Service Provider ID";
    public static final String REQ_PARAM_FORCEAUTHN = "ForceAuthn";
    public static final String REQ_PARAM_ISPASSIVE = "IsPassive";
    public static final String REQ_PARAM_AUTHN_CONTEXT_CLASS_REF = "AuthnContextClassRef";
    public static final String REQ_PARAM_RELAY_STATE = "RelayState";
    public static final String REQ_PARAM_USER_ID = "UserID";
    public static final String REQ_PARAM_SUCCESS_PAGE = "SuccessPage";
    public static final String REQ_PARAM_FAILURE_PAGE = "FailurePage";
    public static final String REQ_PARAM_ASSERTION_CONSUMER_SERVICE_URL = "AssertionConsumerServiceURL";
    public static final String REQ_PARAM_PROTOCOL_BINDING = "ProtocolBinding";
    public static final String REQ_PARAM_DO_FEDERATION = "AllowCreate";
    public static final String REQ_PARAM_DO_ANONYMOUS = "DoAnonymous";
    public static final String REQ_PARAM_PROXYING_IDP = "ProxyingIdP";
    public static final String REQ_PARAM_ACCLASS_COMP = "AuthnContextClassComparison";
    public static final String REQ_PARAM_TARGET_NAMESPACE = "TargetNameSpace";
    public static final String REQ_PARAM_CONSENT = "Consent";
    public static final String REQ_PARAM_UNSOLICITED_SSO = "UnsolicitedSSO";
    public static final String REQ_PARAM_NIM_NAME_ID = "NameID";
    public static final String REQ_PARAM_NIM_FORMAT = "NameIDFormat";
    public static final String REQ_PARAM_NIM_ENCRYPTED_ID = "EncryptedID";
    public static final String REQ_PARAM_NIM_ACTION = "Action";
    public static final String REQ_PARAM_NIM_TERMINATE = "Terminate";
    public static final String REQ_PARAM_DO_AFFILIATIONS = "DoAffiliation";
    public static final String PEQ_PARAM_AFFILIATION_ID = "AffiliationID";
    /**
     * 
     * 각 각의 타입에 따라 SAML 요청 객체 생성
     */
    public static Object createNewInstance(int service, HttpServletRequest req) {
        // The return type is Object, so callers must cast to the request type that matches the
        // code they passed.
        switch(service) {
        case SSO :
            return createNewSSOInstance(req);
        case SL :
            return createNewSLInstance(req);
        case NIM :
            return createNewNIMInstance(req);
        case AQ :
            return createNewAQInstance(req);
        }
        return null;
    }

    /**
     * NameID and EncryptedID both set a fresh base64 nonce as the new identifier. EncryptedID also
     * turns subject-name encryption on in SAMLProtocolContext, a global setting that nothing here
     * turns back off. Any other action value returns a request with no new ID and no terminate
     * flag.
     */
    private static SAMLNIMRequest createNewNIMInstance(HttpServletRequest req) {
        SAMLNIMRequest nimReq = new SAMLNIMRequest();

        String strAction = req.getParameter(REQ_PARAM_NIM_ACTION);

        if(Utility.safeCompare(strAction, "NameID")) {
            nimReq.setNewID( SAMLIdentifier.createBase64Nonce());
        } else if(Utility.safeCompare(strAction, "EncryptedID")) {
            nimReq.setNewID(SAMLIdentifier.createBase64Nonce());

            // The check only skips a redundant setter call; the outcome is the same either way.
            if(SAMLProtocolContext.isSubjectNameEncryption() == false)
                SAMLProtocolContext.setSubjectNameEncryption(true);
        } else if(Utility.safeCompare(strAction, "Terminate"))
            nimReq.setTerminate();

        return nimReq;
    }

    protected static SAMLSSORequest createNewSSOInstance(HttpServletRequest req) {
    	
        SAMLSSORequest ssoReq = new SAMLSSORequest();
        AuthnRequest authReq = ssoReq.getAuthnRequest();
        
        //설정 파일에서 가져온 문자열
        String strProviderName = SAMLProtocolContext.getREQ_PARAM_ISSUER_ID();
        
        // Both the Issuer (as an entity NameID) and ProviderName come from the configured issuer
        // ID.
        authReq.setIssuer(strProviderName, Constant.NameID_entity, null, null);
        authReq.setProviderName(strProviderName);
        
        // Boolean.valueOf(String) gives true only for "true" in any letter case; null or any other
        // text gives false.
        Boolean fa = Boolean.valueOf( SAMLProtocolContext.getREQ_PARAM_FORCEAUTHN());
        
        authReq.setForceAuthn(fa);
        Boolean passive = Boolean.valueOf(SAMLProtocolContext.getREQ_PARAM_ISPASSIVE());
        authReq.setIsPassive(passive);
        authReq.setIssuer(strProviderName, Constant.NameID_entity, null, null);
        
        String strAuthnContextClassRef = SAMLProtocolContext.getREQ_PARAM_AUTHN_CONTEXT_CLASS_REF();
        RequestedAuthnContext ra = new RequestedAuthnContext();
        // Requests only the single configured class reference, with EXACT comparison.
        ra.addAuthnContextClassRef(strAuthnContextClassRef);
        ra.setComparison(AuthnContextComparisonType.EXACT);
        authReq.setRequestedAuthnContext(ra);
        // An empty configured URL leaves the assertion consumer service URL unset.
        if(!SAMLProtocolContext.getREQ_PARAM_ASSERTION_CONSUMER_SERVICE_URL().equals(""))
            authReq.setAssertionConsumerServiceURL(SAMLProtocolContext.getREQ_PARAM_ASSERTION_CONSUMER_SERVICE_URL());
        // a configured value of "null" leaves the protocol binding unset
        if(!SAMLProtocolContext.getREQ_PARAM_AUTHN_REQUEST_BINDING().equals("null")) {
            authReq.setProtocolBinding(SAMLProtocolContext.getREQ_PARAM_AUTHN_REQUEST_BINDING());
        }

        // AllowCreate comes from the federation flag. The NameID format falls back to persistent
        // when the key is absent.
        Boolean fDoFederation = Boolean.valueOf(SAMLProtocolContext.getREQ_PARAM_DO_FEDERATION());
        String nidFormat = SAMLProtocolContext.getREQ_PARAM_NIM_FORMAT();
        if(nidFormat == null)
            nidFormat = Constant.NameID_persistent;

        //set NameIDPolicy
        authReq.setNameIDPolicy(nidFormat, null, fDoFederation);

        Boolean fDoAffiliation = Boolean.valueOf(SAMLProtocolContext.getREQ_PARAM_DO_AFFILIATIONS());
        // valueOf never returns null, so unboxing here is safe. When affiliations are on, the
        // format set above is overridden with persistent and the affiliation ID becomes the
        // SPNameQualifier.
        if (fDoAffiliation)
        {
            String strAffiliationID = SAMLProtocolContext.getPEQ_PARAM_AFFILIATION_ID();
            authReq.getNameIDPolicy().setFormat(Constant.NameID_persistent);
            authReq.getNameIDPolicy().setSPNameQualifier(strAffiliationID);
        }
        
        
        String strACClassComp = SAMLProtocolContext.getREQ_PARAM_ACCLASS_COMP();
        if(strACClassComp.length() == 0)
            strACClassComp = "Exact";

        return ssoReq;
    }

    /**
     * Mirrors the SSO issuer, provider-name and consumer-URL handling, but uses the
     * attribute-query binding setting.
     */
    protected static SAMLAQRequest createNewAQInstance(HttpServletRequest req) {
        SAMLAQRequest aqReq = new SAMLAQRequest();
        AttributeQuery attributeQuery = aqReq.getAttributeQuery();
        //set providerName
        String strProviderName = SAMLProtocolContext.getREQ_PARAM_ISSUER_ID();
        attributeQuery.setIssuer(strProviderName, Constant.NameID_entity, null, null);
        attributeQuery.setProviderName(strProviderName);



        if(!SAMLProtocolContext.getREQ_PARAM_ASSERTION_CONSUMER_SERVICE_URL().equals(""))
            attributeQuery.setAssertionConsumerServiceURL(SAMLProtocolContext.getREQ_PARAM_ASSERTION_CONSUMER_SERVICE_URL());
        // a configured value of "null" leaves the protocol binding unset
        if(!SAMLProtocolContext.getREQ_PARAM_ATTRIBUTE_QUERY_BINDING().equals("null")) {
            attributeQuery.setProtocolBinding(SAMLProtocolContext.getREQ_PARAM_ATTRIBUTE_QUERY_BINDING());
        }

        return aqReq;
    }

    protected static SAMLSLRequest createNewSLInstance(HttpServletRequest req) {
        SAMLSLRequest slReq = new SAMLSLRequest();
        LogoutRequest sloReq =slReq.getLogoutRequest();
        // setHours works in the default time zone and rolls past midnight, so a request built at
        // 23:30 gets a limit of 00:30 the next day.
        Date dateNotOnOrAfter = new Date();
        // logout request stays valid for one hour
        dateNotOnOrAfter.setHours(dateNotOnOrAfter.getHours() + 1);
        
        sloReq.setNotOnOrAfter(dateNotOnOrAfter);
        return slReq;
    }
}
