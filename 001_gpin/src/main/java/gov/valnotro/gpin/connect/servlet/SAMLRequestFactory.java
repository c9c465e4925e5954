/*
 * Builds outgoing SAML protocol request objects for single sign-on, single logout, name-identifier
 * management and attribute query, chosen by an integer type code. Almost every field comes from
 * the static SAMLProtocolContext that Initialize.configure fills. Because of this, these factories
 * give meaningful results only after that servlet has started. The one value read from the
 * incoming HTTP request is the NIM action parameter.
 */
package gov.valnotro.gpin.connect.servlet;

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

public class SAMLRequestFactory {
     // types..
     public static final int SSO = 1;
     public static final int SL = 2;
     public static final int NIM = 3;
     public static final int ARTIFACT = 4;
     public static final int AQ = 5;
    
    // parameter name
     public static final String REQ_PARAM_ISSUER_ID = "IssuerID";
     public static final String REQ_PARAM_SP_ID="Service Provider ID";
     
     public static final String REQ_PARAM_FORCEAUTHN="ForceAuthn";
     public static final String REQ_PARAM_ISPASSIVE="IsPassive";
     public static final String REQ_PARAM_AUTHN_CONTEXT_CLASS_REF="AuthnContextClassRef";
     public static final String REQ_PARAM_RELAY_STATE="RelayState";
     public static final String REQ_PARAM_USER_ID="UserID";
     public static final String REQ_PARAM_SUCCESS_PAGE="SuccessPage";
     public static final String REQ_PARAM_FAILURE_PAGE="FailurePage";
 
     // auth
     public static final String REQ_PARAM_ASSERTION_CONSUMER_SERVICE_URL = "AssertionConsumerServiceURL";
     public static final String REQ_PARAM_PROTOCOL_BINDING = "ProtocolBinding";
 
     public static final String REQ_PARAM_DO_FEDERATION="AllowCreate";
     public static final String REQ_PARAM_DO_ANONYMOUS="DoAnonymous";
     public static final String REQ_PARAM_PROXYING_IDP="ProxyingIdP";
     public static final String REQ_PARAM_ACCLASS_COMP="AuthnContextClassComparison";
 
     // ETRI
     public static final String REQ_PARAM_TARGET_NAMESPACE="TargetNameSpace";
 
     // FMC
     public static final String REQ_PARAM_CONSENT="Consent";
     public static final String REQ_PARAM_UNSOLICITED_SSO="UnsolicitedSSO";
     
     // NIM
     public static final String REQ_PARAM_NIM_NAME_ID="NameID";
     public static final String REQ_PARAM_NIM_FORMAT="NameIDFormat";
     public static final String REQ_PARAM_NIM_ENCRYPTED_ID="EncryptedID";
     public static final String REQ_PARAM_NIM_ACTION="Action";
     public static final String REQ_PARAM_NIM_TERMINATE="Terminate";
     
     // ASC
     public static final String REQ_PARAM_DO_AFFILIATIONS="DoAffiliation";
     public static final String PEQ_PARAM_AFFILIATION_ID="AffiliationID";


 
     /**
      * The result is typed as Object, so callers cast it to the request class that matches the
      * type code. ARTIFACT and any unknown code return null. Only the NIM branch reads req.
      */
     public static Object createNewInstance(int type, HttpServletRequest req) {      
          Object retObject = null;
          
          switch(type) {
               case SSO:
                    retObject = createNewSSOInstance(req);
                    break;
               case SL:
                    retObject = createNewSLInstance(req);
                    break;
               case NIM:
                    retObject = createNewNIMInstance(req);
                    break;
               case AQ:
                    retObject = createNewAQInstance(req);
                    break;
               default:
                    break;
          }
          
          return retObject;
     }

     /**
      * If the action is absent or matches none of the three values, the result is a SAMLNIMRequest
      * with no new ID and no terminate flag set.
      */
     private static SAMLNIMRequest createNewNIMInstance(HttpServletRequest req) {
          SAMLNIMRequest nimReq = new SAMLNIMRequest();          
          String strAction = req.getParameter(REQ_PARAM_NIM_ACTION);
          
          if (Utility.safeCompare(strAction, REQ_PARAM_NIM_NAME_ID)) {
               nimReq.setNewID(SAMLIdentifier.createBase64Nonce());
          }
          else if (Utility.safeCompare(strAction, REQ_PARAM_NIM_ENCRYPTED_ID)) {
               nimReq.setNewID(SAMLIdentifier.createBase64Nonce());
               // The flag is static, so once an EncryptedID action turns it on, it stays on for
               // all later requests in the JVM. Nothing in this class turns it off again.
               if (!SAMLProtocolContext.isSubjectNameEncryption())
            	   SAMLProtocolContext.setSubjectNameEncryption(true);
          }          
          else if (Utility.safeCompare(strAction, REQ_PARAM_NIM_TERMINATE)) {
               nimReq.setTerminate();
          }
          
          return nimReq;
     }

     /**
      * The issuer, the flags, the authentication context and the name-ID policy all come from
      * SAMLProtocolContext. req is accepted but not read.
      */
     protected static SAMLSSORequest createNewSSOInstance(HttpServletRequest req) {
          SAMLSSORequest ssoReq = new SAMLSSORequest();
          
          AuthnRequest authReq = ssoReq.getAuthnRequest();
          
          String strProviderName = SAMLProtocolContext.getREQ_PARAM_ISSUER_ID();
          authReq.setIssuer(strProviderName,Constant.NameID_entity, null, null);
          authReq.setProviderName(strProviderName);
          
          // new Boolean(String) gives true only for "true" in any letter case. For example, "TRUE"
          // gives true, while "yes" or null give false.
          Boolean fa = new Boolean(SAMLProtocolContext.getREQ_PARAM_FORCEAUTHN());
          authReq.setForceAuthn(fa);          
          Boolean passive = new Boolean(SAMLProtocolContext.getREQ_PARAM_ISPASSIVE());
          authReq.setIsPassive(passive);
          authReq.setIssuer(strProviderName,Constant.NameID_entity, null, null);
    
          String strAuthnContextClassRef = SAMLProtocolContext.getREQ_PARAM_AUTHN_CONTEXT_CLASS_REF();
          RequestedAuthnContext ra = new RequestedAuthnContext();
          ra.addAuthnContextClassRef(strAuthnContextClassRef);
          // The request carries a single authentication context class reference taken from
          // configuration, with EXACT comparison.
          ra.setComparison( AuthnContextComparisonType.EXACT );
          authReq.setRequestedAuthnContext(ra);
          
          // The assertion consumer service URL is set only when the configured value is not the
          // empty string.
          if(! SAMLProtocolContext.getREQ_PARAM_ASSERTION_CONSUMER_SERVICE_URL().equals(""))
        	  authReq.setAssertionConsumerServiceURL(SAMLProtocolContext.getREQ_PARAM_ASSERTION_CONSUMER_SERVICE_URL());
          
          // The binding is skipped only when the configured text is the four letters "null", not
          // when the value is a null reference.
          if(! SAMLProtocolContext.getREQ_PARAM_AUTHN_REQUEST_BINDING().equals("null"))
        	  authReq.setProtocolBinding(SAMLProtocolContext.getREQ_PARAM_AUTHN_REQUEST_BINDING());
          
                    
          Boolean fDoFederation = new Boolean(SAMLProtocolContext.getREQ_PARAM_DO_FEDERATION());
          
          String nidFormat = SAMLProtocolContext.getREQ_PARAM_NIM_FORMAT();
          // If the NIM_FORMAT key was missing from gpin.properties, the format falls back to
          // persistent.
          if(nidFormat == null)
        	  nidFormat = Constant.NameID_persistent;
          
          authReq.setNameIDPolicy(nidFormat, null, fDoFederation);          
          
          Boolean fDoAffiliation = new Boolean(SAMLProtocolContext.getREQ_PARAM_DO_AFFILIATIONS());          
          // When affiliation is on, the format is forced to persistent and SPNameQualifier is set
          // to the affiliation ID. This replaces the format chosen just above.
          if(fDoAffiliation)          
          {
        	  String strAffiliationID = SAMLProtocolContext.getPEQ_PARAM_AFFILIATION_ID();
        	  authReq.getNameIDPolicy().setFormat(Constant.NameID_persistent);
        	  authReq.getNameIDPolicy().setSPNameQualifier(strAffiliationID);
          }
                
          String strACClassComp = SAMLProtocolContext.getREQ_PARAM_ACCLASS_COMP();
          if( strACClassComp.length() == 0 )
        		strACClassComp = "Exact";
          
          return ssoReq;
     }
     
     
     /**
      * The issuer, provider name, consumer URL and binding follow the same rules as in
      * createNewSSOInstance. The binding here comes from the attribute-query setting.
      */
     protected static SAMLAQRequest createNewAQInstance(HttpServletRequest req) {
          SAMLAQRequest aqReq = new SAMLAQRequest();
          
          AttributeQuery attributeQuery = aqReq.getAttributeQuery();
          
          String strProviderName = SAMLProtocolContext.getREQ_PARAM_ISSUER_ID();
          attributeQuery.setIssuer(strProviderName,Constant.NameID_entity, null, null);
          attributeQuery.setProviderName(strProviderName);

          if(! SAMLProtocolContext.getREQ_PARAM_ASSERTION_CONSUMER_SERVICE_URL().equals(""))
	         attributeQuery.setAssertionConsumerServiceURL(SAMLProtocolContext.getREQ_PARAM_ASSERTION_CONSUMER_SERVICE_URL());
	          
          if(! SAMLProtocolContext.getREQ_PARAM_ATTRIBUTE_QUERY_BINDING().equals("null"))
         	  attributeQuery.setProtocolBinding(SAMLProtocolContext.getREQ_PARAM_ATTRIBUTE_QUERY_BINDING());

                    
          return aqReq;
     }

     protected static SAMLSLRequest createNewSLInstance(HttpServletRequest req) {
          SAMLSLRequest slReq = new SAMLSLRequest();
          
          LogoutRequest sloReq = slReq.getLogoutRequest();
          
          // NotOnOrAfter: one hour from now
          Date dateNotOnOrAfter = new Date();
          // Date is lenient, so an hour past 23 rolls into the next day. For example, 23:30
          // becomes 00:30 on the following day, counted in the JVM's default time zone.
          dateNotOnOrAfter.setHours(dateNotOnOrAfter.getHours() + 1);
          sloReq.setNotOnOrAfter(dateNotOnOrAfter);
          
          return slReq;
     }

     
}
