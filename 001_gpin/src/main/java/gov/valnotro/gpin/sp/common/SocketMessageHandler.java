/*
 * Loads connection settings and a signing keystore, then turns a map of member fields into an
 * encrypted request string and turns an encrypted reply back into a result map. setProtocolContext
 * must run first. It fills the shared samlProperty and the SAMLProtocolContext certificate, and
 * makeMessage, parseMYPINStatsInfo and getKey all read these. Both directions derive the SEED key
 * the same way from the signing certificate's subject DN. The outgoing form is
 * "REQ_PARAM_ID,Base64(cipher)", Base64-encoded once more. The reply is expected as
 * "REQ_PARAM_ID,Base64(cipher)" holding six pipe-separated fields.
 */
package gov.valnotro.gpin.sp.common;

import com.etri.saml2.protocol.profiles.SAMLProtocolContext;

import gov.valnotro.gpin.sp.proxy.Util;
import gov.valnotro.gpin.sp.util.SAMLConstants;
import gov.valnotro.gpin.sp.util.SeedUtil;
import gov.valnotro.gpin.sp.util.StringUtil;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Properties;

import org.apache.xml.security.utils.Base64;

public class SocketMessageHandler {

    /**
     * Shared, process-wide settings filled by setProtocolContext from socket.properties; later
     * calls read REQ_PARAM_ID and the CERT_* keys from it.
     */
    public static Properties samlProperty = new Properties();

    
    /**
     * Reads <path>/socket.properties and logs and rethrows load errors, always closing the stream.
     * Only then does it configure the keystore at
     * <path>/SocketClient/keystore/<CERT_KEYSTORE_NAME>. For example, path "/conf" reads
     * "/conf/socket.properties".
     */
    public static void setProtocolContext(String propertyFilePath) throws Exception {
        
        FileInputStream fis = null;
        try{
            fis = new FileInputStream(propertyFilePath + "/socket.properties");
            System.out.println("[INFO] Properties Loading..");
            System.out.println("[INFO] Properties Loading.." + propertyFilePath);
            samlProperty.load(fis);
            System.out.println("[INFO] Properties Loading.. OK");
        }catch(FileNotFoundException e){
            System.out.println("[ERROR] not file : "+propertyFilePath);
            throw e;
        }catch (IOException e) {
            System.out.println("[ERROR]  :"+propertyFilePath);
            System.out.println("[ERROR] Error Msg = "+e.getMessage());
            throw e;
        }finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {}
            }
        }   

        // Runs only after a successful load, because the keystore name, passwords and alias all
        // come from the properties just read.
        SAMLProtocolContext.setPKICertificatesAndKeys(propertyFilePath+"/SocketClient/keystore/"+samlProperty.getProperty("CERT_KEYSTORE_NAME"),
                samlProperty.getProperty("CERT_KEYSTORE_PASSWORD"),
                samlProperty.getProperty("CERT_KEY_ALIAS"),
                samlProperty.getProperty("CERT_KEY_PASSWORD"));
    }

    /**
     * Returns either the encoded request or one of the SAMLConstants status codes, both as a
     * String, so callers must compare against those codes.
     */
    public static String makeMessage(HashMap map) {

        String mypinNumber = ""; // My-PIN 번호
        String requestAuthMethod = "00"; // 요청서비스 코드
        String realName = ""; // 회원명
        String birthDate = ""; //생년월일 
        String mypinPasswd = ""; //비밀번호 
        
        // A missing map key throws NullPointerException, which is swallowed, leaving the default:
        // "" for each field, or "00" for authMethod.
        try{mypinNumber = map.get("mypinNumber").toString();}catch(Exception e){}
        try{requestAuthMethod = map.get("authMethod").toString();}catch(Exception e){}
        try{realName = map.get("realName").toString();}catch(Exception e){}
        try{birthDate = map.get("birthDate").toString();}catch(Exception e){}
        try{mypinPasswd = map.get("mypinPasswd").toString();}catch(Exception e){}        
        
        String reqMsg = "";
        
        // An empty PIN, or one rejected by Util.resNoCheck, returns CD_STATUS_ERROR_PIN before any
        // key or encryption work.
        if ( mypinNumber == null || "".equals( mypinNumber ) ){
            return SAMLConstants.CD_STATUS_ERROR_PIN;
        }
        
        if ( !Util.resNoCheck( mypinNumber ) ){
            return SAMLConstants.CD_STATUS_ERROR_PIN;
        }
        
        //1. mypinNumber / request_auth_method / realName / birthDate / mypinPasswd 
        String paramString = "";        
        String key = "";
        // 요청정보 setting
        try {
            // Every field is followed by "|", the last included, e.g. "A|00|Kim|19800101|pw|"; the
            // field order must match what the receiver splits.
            paramString = (StringUtil.nvl(mypinNumber) + "|" +
                           StringUtil.nvl(requestAuthMethod) + "|" +
                           StringUtil.nvl(realName) + "|" +
                           StringUtil.nvl(birthDate) + "|" +
                           StringUtil.nvl(mypinPasswd) + "|" );
        } catch (Exception e) {
            return SAMLConstants.CD_STATUS_ERROR_IN_DATA;
        }
        
        try {
            // Only an unavailable EUC-KR charset can fail here, and that maps to
            // CD_STATUS_ERROR_SYSTEM.
            paramString = new String(paramString.getBytes("EUC-KR"), "EUC-KR");
        } catch (UnsupportedEncodingException e) {
            return SAMLConstants.CD_STATUS_ERROR_SYSTEM;
        }
        
        // 암복호화 키값 setting
        try {                                    
            // The key is the own signing certificate's subject DN, lowercased with spaces removed,
            // e.g. "CN=Foo, O=Bar" becomes "cn=foo,o=bar". parseMYPINStatsInfo repeats these exact
            // steps, so both must change together or decryption fails.
            key = SAMLProtocolContext.getSelfCertificateForSignature().getSubjectDN().toString();
            key = key.toLowerCase().replaceAll(" ", "");
            key = new String(key.getBytes("8859_1"), "EUC-KR");         

            
        } catch (Exception e) {
            return SAMLConstants.CD_STATUS_ERROR_CERT;
        }
        
        // 2. 요청정보 SEED 암호화
        try {
            // The SEED ciphertext is Base64-encoded, then prefixed with the site id and a comma,
            // giving "ID,cipher".
            reqMsg = Base64.encode(SeedUtil.encrypt(paramString, key, "EUC-KR"));

            reqMsg =  samlProperty.getProperty("REQ_PARAM_ID") + "," + reqMsg;
        } catch (Exception e) {
            return SAMLConstants.CD_STATUS_ERROR_ENC_DEC;
        }
        
        //3. base64 encoding
        try {
            // The whole "ID,cipher" text is encoded again using the platform default charset.
            // parseMYPINStatsInfo expects input in the inner "ID,cipher" form, without this outer
            // layer.
            reqMsg = Base64.encode(reqMsg.getBytes());
        } catch (Exception e) {
            return SAMLConstants.CD_STATUS_ERROR_ENC_DEC_BASE64;
        }       
        
        return reqMsg;
    }
    

    /**
     * Returns a map keyed dupInfo, coInfo1, coInfo2, ciupdate, virtualNo, stats and message. The
     * early exits for a bad site id or no data set only "message".
     */
    public static HashMap parseMYPINStatsInfo(String data){
        
        HashMap map = new HashMap();
        
        if ( data == null || "".equals( data ) ){
            return errMYPINStatsInfo(SAMLConstants.CD_STATUS_ERROR_SYSTEM);
        }
        
        // Input shorter than three characters is taken to be a status code itself and passed to
        // errMYPINStatsInfo, e.g. a two-character code.
        if ( data.length() < 3 ){
            return errMYPINStatsInfo(data);
        }
        
        String[] recArray = data.split(",");
        
        if ( recArray.length < 1 ){
            map.put("message", "데이터가 존재 하지 않습니다.");
            return map;
        }
        
        // The first comma field must equal the configured REQ_PARAM_ID; a mismatch returns a map
        // holding only a message.
        if ( !samlProperty.getProperty("REQ_PARAM_ID").equals(recArray[0]) ){
            map.put("message", "SITE ID 설정을 확인해 주세요.");
            return map;
        }
        
        String tmpMypin = "";
        String key = "";
        try {
            // Uses the same DN-based key as makeMessage. A missing second field, bad Base64 or a
            // decrypt failure all land in the catch and report CD_STATUS_ERROR_ENC_DEC_BASE64.
            key = SAMLProtocolContext.getSelfCertificateForSignature().getSubjectDN().toString();
            key = key.toLowerCase().replaceAll(" ", "");
            key = new String(key.getBytes("8859_1"), "EUC-KR");
            tmpMypin = SeedUtil.decrypt(Base64.decode(recArray[1]) , key );
        } catch (Exception e) {
            map.put("stats", SAMLConstants.CD_STATUS_ERROR_ENC_DEC_BASE64 );         
            map.put("message", SAMLConstants.MYPIN_ERR_MESSAGE_MAP.get( SAMLConstants.CD_STATUS_ERROR_ENC_DEC_BASE64 ) );
            return map;
        }   
        
        
        // The fields are read in order as dupInfo|coInfo1|coInfo2|ciupdate|virtualNo|stats. A
        // short reply leaves the later keys absent, because each index error is swallowed.
        String[] subArray = tmpMypin.split("\\|");
        
        try {map.put("dupInfo",   subArray[0] ); } catch(Exception e){}
        try {map.put("coInfo1",   subArray[1] ); } catch(Exception e){}        
        try {map.put("coInfo2",   subArray[2] ); } catch(Exception e){}    
        try {map.put("ciupdate",  subArray[3] ); } catch(Exception e){}
        try {map.put("virtualNo", subArray[4] ); } catch(Exception e){}    
        try {map.put("stats",     subArray[5] ); } catch(Exception e){}
        // The message text is looked up by the sixth field, so it depends on stats being present.
        try {map.put("message",   SAMLConstants.MYPIN_ERR_MESSAGE_MAP.get( subArray[5] ) ); } catch(Exception e){}
        
        
        return map;
    }
    
    /**
     * Builds the same key set as a successful parse, with empty data fields, so callers can read
     * every key uniformly; stats carries errCode.
     */
    public static HashMap errMYPINStatsInfo(String errCode){
        
        HashMap map = new HashMap();
        
        map.put("dupInfo",   "" );
        map.put("coInfo1",   "" );        
        map.put("coInfo2",   "" );    
        map.put("ciupdate",  "" );
        map.put("virtualNo", "" );    
        map.put("stats",      errCode );
        map.put("message",   SAMLConstants.MYPIN_ERR_MESSAGE_MAP.get( errCode ) );

        return map;
    }
    
    /**
     * <pre> 
     * 설명   : SubjectDN 값을 값을 취득 한다. 
     * @param lowerCase 소문자로 바꾸고 공백을 제거할지 여부
     * @return SubjectDN 문자열
     * </pre>
     */
    public static String getKey( boolean lowerCase  ){
        
        String key = "";        
        
            key = SAMLProtocolContext.getSelfCertificateForSignature().getSubjectDN().toString();
            
        
        // Unlike the encrypt and decrypt paths, this skips the ISO-8859-1 to EUC-KR re-decoding,
        // and any certificate exception goes straight to the caller.
        if( lowerCase ){
            key = key.toLowerCase().replaceAll(" ", "");
        }
        
        return  key;
        
    }
}
