package gov.valnotro.gpin.sp.util.metadata;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.Key;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Properties;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * 
 * <p>
 * <b>JavaKeyStoreGenerator</b>는 pfx 파일을 이용하여 JavaKeyStore를 생성하는 Class입니다.<br />
 * 
 */
public class JavaKeyStoreGenerator {
	public static final String PKCS12 = "PKCS12";
	public static final String JKS = "JKS";
	
	
	/**
	 * <p>
	 * input된 파라미터와 지정된 pfx 파일 정보를 가지고 myKeyStoreOutFilePath로 지정된 KeyStore 파일을 생성한다.<br />
	 * pfx 파일의 첫 번째 Key를 myKeyAlias로 새 KeyStore에 저장한다.
	 * @param pfxFilePath pfx File Path
	 * @param pfxPassword pfx File Password
	 * @param myKeyAlias Key Alias for new Keystore
	 * @param myKeyPassword Key Password for new Keystore
	 * @param myKeyStorePassword Keystore Password for new Keystore
	 * @param myKeyStoreOutFilePath Keystore File Path for new Keystore
	 * @return byte[] 저장된 Key의 encoding된 인증서, 실패 시 null
	 */
	public static byte[] makeKeyStore( String pfxFilePath , String pfxPassword , 
										String myKeyAlias , String myKeyPassword , String myKeyStorePassword , String myKeyStoreOutFilePath ){
		
		System.out.println("[JavaKeyStoreGenerator.makeKeyStore()] -----------------------------------------------------");
		System.out.println("[JavaKeyStoreGenerator.makeKeyStore()] START");
		System.out.println("[JavaKeyStoreGenerator.makeKeyStore()] -----------------------------------------------------");
		System.out.println("[JavaKeyStoreGenerator.makeKeyStore()] PFX_FILE_PATH = " + pfxFilePath);
		System.out.println("[JavaKeyStoreGenerator.makeKeyStore()] PFX_PASSWORD = ****");
		System.out.println("[JavaKeyStoreGenerator.makeKeyStore()] KEY_ALIAS = " + myKeyAlias);
		System.out.println("[JavaKeyStoreGenerator.makeKeyStore()] KEY_PASSWORD = ****");
		System.out.println("[JavaKeyStoreGenerator.makeKeyStore()] KEYSTORE_PASSWORD = ****");
		System.out.println("[JavaKeyStoreGenerator.makeKeyStore()] KEYSTORE_OUT_FILE_PATH = " + myKeyStoreOutFilePath);
		
		byte[] retCert = null;
		FileInputStream fis = null;
		FileOutputStream out = null;
		
		try{
			
			// BouncyCastle is registered before the PKCS12 store is opened; a repeated addProvider
			// leaves the provider list unchanged.
			Security.addProvider(new BouncyCastleProvider());
			
			KeyStore inputKeyStore = KeyStore.getInstance(PKCS12);
			fis = new FileInputStream(pfxFilePath);
			inputKeyStore.load(fis, pfxPassword.toCharArray());
			fis.close();
			Enumeration enums = inputKeyStore.aliases();
			
			KeyStore outputKeyStore = KeyStore.getInstance(JKS);
			// Loading with a null stream creates an empty keystore, which is required before
			// setKeyEntry.
			outputKeyStore.load(null, myKeyStorePassword.toCharArray());
			// The output file is created here, before the alias is checked, so an empty keystore
			// can still be written.
			out = new FileOutputStream(myKeyStoreOutFilePath);
			
			
			// Only the first alias is copied and other pfx entries are ignored. If it is not a key
			// entry, an empty keystore is stored and null returned.
			if ( enums.hasMoreElements() ) {
				String keyAlias = (String)enums.nextElement();
				System.out.println( "[JavaKeyStoreGenerator.makeKeyStore()] alias=[" + keyAlias + "]");
				
				if ( inputKeyStore.isKeyEntry(keyAlias) ) {
					// The pfx password also serves as the password of the source key entry.
					Key key = inputKeyStore.getKey(keyAlias, pfxPassword.toCharArray());
					
					//cert chain
					Certificate[] certChain = inputKeyStore.getCertificateChain(keyAlias);
					
					X509Certificate cert = (X509Certificate)inputKeyStore.getCertificate(keyAlias);
					retCert = cert.getEncoded() ;
					
					// Stored under the configured alias and key password, not the pfx alias;
					// CertificateB64Generator later looks it up by this alias.
					outputKeyStore.setKeyEntry(myKeyAlias, key, myKeyPassword.toCharArray() , certChain);
				}
			}
			outputKeyStore.store(out, myKeyStorePassword.toCharArray());
			out.close();
			
			System.out.println("[JavaKeyStoreGenerator.makeKeyStore()] -----------------------------------------------------");
			System.out.println("[JavaKeyStoreGenerator.makeKeyStore()] END");
			System.out.println("[JavaKeyStoreGenerator.makeKeyStore()] -----------------------------------------------------");
			
			return retCert ;
		} catch (Exception e){
			e.printStackTrace();
			return null;
		} finally {
			try {
				if (fis != null) fis.close();
				if (out != null) out.close();
			} catch (IOException e) {}
		}
	}

	/**
	 * <p>
	 * 환경파일(socket.properties)의 CERT_* 정보로 rootDir의 pfx 파일에서 outPath/keystore/CERT_KEYSTORE_NAME KeyStore를 생성한다.<br />
	 * @param rootDir 환경파일과 pfx 파일이 있는 디렉토리
	 * @param outPath KeyStore 출력 디렉토리 (keystore 하위 디렉토리에 생성)
	 * @param prop 환경파일 Properties
	 * @return boolean 생성 성공 여부
	 */
	public static boolean makeKeyStore( String rootDir , String outPath , Properties prop ){
		return makeKeyStore( rootDir + "/" + prop.getProperty("CERT_PFX_FILE_NAME") ,
							prop.getProperty("CERT_PFX_PASSWORD") ,
							prop.getProperty("CERT_KEY_ALIAS") ,
							prop.getProperty("CERT_KEY_PASSWORD") ,
							prop.getProperty("CERT_KEYSTORE_PASSWORD") ,
							outPath + "/keystore/" + prop.getProperty("CERT_KEYSTORE_NAME") ) != null;
	}
}
