/*
 * Holds public string constants naming stub service operations and has no state or behaviour. Code
 * that matches on these literal values breaks if one is renamed, so each value must stay in step
 * with whatever consumes it.
 */
package gov.valnotro.gpin.sp.common;

/**
 * <pre>
 * 패키지  : gov.valnotro.gpin.sp.common
 * 내용   : 스텁 서비스 이름 상수.
 * </pre>
 */
public class StubServiceDefinition {

    public static final String MAKE_AUTH_REQUEST = "requestAuth";
    public static final String MAKE_USER_ATTRIBUTE_REQUEST = "getUserAttributes";
    public static final String MAKE_ATTRIBUTE_REQUEST = "requestAttr";
    public static final String MAKE_MYPIN_ATTRIBUTE_REQUEST = "requestMYPINAttr";
    public static final String PARSE_SAML_RESPONSE = "parseSAMLResponse";
    public static final String DECRYPT_SYNC_DATA = "decryptGpinSync";
    public static final String MAKE_SYNC_RESPONSE = "makeResponseSyncResponse";
    public static final String USER_DUP_VALUE = "getUserDupValue";
    
    public static final String VERSION_REQUEST = "versionRequest";    

}
