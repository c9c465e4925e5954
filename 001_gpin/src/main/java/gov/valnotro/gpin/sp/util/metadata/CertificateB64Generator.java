package gov.valnotro.gpin.sp.util.metadata;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Properties;

import org.apache.xml.security.utils.Base64;

/**
 * 
 * <p>
 * <b>CertificateB64Generator</b>는 JavaKeyStore Path, JavaKeyStore Password, KeyAlias, KeyPassword 정보를 가지고 base 64 encoding된 인증서를 추출하는 역할을 하는 Class입니다.<br />
 * 
 */

public class CertificateB64Generator {
	
	/**
	 * <p>
	 * input된 파라미터 정보를 가지고 Base 64 Encoding된 인증서를 추출한다. <br />
	 * KeyStore Path, KeyStore Password, KeyAlias, KeyPassword 정보가 필요함.
	 * @param keyStorePath KeyStore Path
	 * @param keyStorePassword KeyStore Password
	 * @param keyAlias KeyAlias
	 * @param keyPassword KeyPassword
	 * @return String Base64 encoded certification, 실패 시 null
	 */
	public static String getCertB64Value( String keyStorePath , String keyStorePassword , String keyAlias , String keyPassword ){
		System.out.println("[CertificateB64Generator.getCertB64Value()] -----------------------------------------------------");
		System.out.println("[CertificateB64Generator.getCertB64Value()] START");
		System.out.println("[CertificateB64Generator.getCertB64Value()] -----------------------------------------------------");
		System.out.println("[CertificateB64Generator.getCertB64Value()] KEYSTORE_PATH = " + keyStorePath);
		System.out.println("[CertificateB64Generator.getCertB64Value()] KEYSTORE_PASSWORD = ****");
		System.out.println("[CertificateB64Generator.getCertB64Value()] KEY_ALIAS = " + keyAlias);
		System.out.println("[CertificateB64Generator.getCertB64Value()] KEY_PASSWORD = ****");
		
		KeyStore keyStore = null ; 
		FileInputStream file = null;
		String certBase64 = null;
		
		try{
			// The type must stay JKS to match the keystore JavaKeyStoreGenerator writes.
			keyStore = KeyStore.getInstance("JKS"); 
			file = new FileInputStream(keyStorePath);
			keyStore.load(file, keyStorePassword.toCharArray()); 
			file.close(); 
			
			// getCertificate returns null for an unknown alias; toString below then throws, and
			// the method returns null.
			X509Certificate myCertificate = (X509Certificate)keyStore.getCertificate(keyAlias);
			System.out.println("[CertificateB64Generator.getCertB64Value()] myCertificate = ");
			System.out.println("---------------------------------------------- value start");
			System.out.println(myCertificate.toString());
			System.out.println("---------------------------------------------- value end");
			System.out.println("");
			
			// DER bytes become Base64 text, the form put into the metadata as the signing and
			// encryption certificate.
			byte[] byteDerCert = myCertificate.getEncoded();
			certBase64 = Base64.encode(byteDerCert);
			
			System.out.println("[CertificateB64Generator.getCertB64Value()] myCertificate base64 = ");
			System.out.println("---------------------------------------------- value start");
			System.out.println(certBase64);
			System.out.println("---------------------------------------------- value end");
			System.out.println("[CertificateB64Generator.getCertB64Value()] -----------------------------------------------------");
			System.out.println("[CertificateB64Generator.getCertB64Value()] END");
			System.out.println("[CertificateB64Generator.getCertB64Value()] -----------------------------------------------------");
		} catch (Exception e){
			e.printStackTrace();
		} finally {
			if (file != null) {
				try {
					file.close();
				} catch (IOException e) {}
			}
		}
		
		return certBase64;
	}

	/**
	 * <p>
	 * 환경파일(socket.properties)의 CERT_* 정보로 outPath/keystore/CERT_KEYSTORE_NAME KeyStore의 인증서를 추출한다. <br />
	 * @param outPath KeyStore 출력 디렉토리
	 * @param prop 환경파일 Properties
	 * @return String Base64 encoded certification
	 */
	public static String getCertB64Value( String outPath , Properties prop ){
		return getCertB64Value( outPath + "/keystore/" + prop.getProperty("CERT_KEYSTORE_NAME") ,
								prop.getProperty("CERT_KEYSTORE_PASSWORD") ,
								prop.getProperty("CERT_KEY_ALIAS") ,
								prop.getProperty("CERT_KEY_PASSWORD") );
	}
}
