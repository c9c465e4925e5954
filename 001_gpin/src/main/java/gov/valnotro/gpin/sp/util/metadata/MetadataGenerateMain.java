package gov.valnotro.gpin.sp.util.metadata;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

/**
 * 
 * <p>
 * <b>MetadataGenerateMain</b>는 Metadata 생성작업을 실행시키는 Class입니다.<br />
 * 
 * <pre>
 * 1. properties Loading
 * 2. properties의 pfx path, password 정보를 이용하여 JavaKeyStore 생성.
 * 3. JavaKeyStore 안에 있는 Alias정보를 이용하여 certificate 추출
 * 4. Metadata 생성 및 출력
 * 5. SAML Config XML 생성 및 output
 * </pre> 
 * 
 */
public class MetadataGenerateMain {
	
	/**
	 * Static state shared by all steps of main.
	 */
	static Properties samlProperty = new Properties();
	static MetadataModel metadataModel = new MetadataModel();
	static SAMLConfigModel samlConfigModel = new SAMLConfigModel();
	
	/**
	 * <p>
	 * Input된 Path의 properties를 Loading한다.
	 * @param propertyFilePath properties File Path
	 * @return 읽지 못하면 false (main은 거기서 멈춘다)
	 */
	public static boolean makeBuildProperties( String propertyFilePath ) {
		FileInputStream fis = null;
		// Failures are printed and give false. Missing keys still give null, e.g. a path ending
		// in "/keystore/null".
		try {
			//buildProperties System Path 로딩
			fis = new FileInputStream( propertyFilePath );
			System.out.println("[MetadataGenerateMain.makeBuildProperties()] HardCord Properties Loading..");
			samlProperty.load(fis);
		}catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		}catch (IOException e) {
			e.printStackTrace();
			return false;
		}finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {}
			}
		}
		return true;
	}
	
	/**
	 * <p>
	 * 1가지 입력이 필요하다.<br />
	 * 1. saml.properties 파일의 Path.<br />
	 * @param args saml.properties Path
	 */
	public static void main( String args[] ){
		// Exactly one argument, the saml.properties path.
		if ( args.length != 1 ){
			System.out.println( "Usage: MetadataGenerateMain <saml.properties.path>" );
			return ;
		}
		
		System.out.println("[MetadataGenerateMain.main()] ===============================");
		System.out.println("[MetadataGenerateMain.main()] Start");
		System.out.println("[MetadataGenerateMain.main()] ===============================");
		
		/** 시작 */
		/** Salm Property 파일 Path */
		String samlPropertyFilePath = args[0];
		/** SAML WEB-INF Path */
		String samlWebInfDir = new File( samlPropertyFilePath ).getParent();
		if ( samlWebInfDir == null ) samlWebInfDir = ".";
		
		// The WEB-INF dir is the file's folder, e.g. /app/WEB-INF/saml.properties gives
		// /app/WEB-INF; a bare file name gives "."
		System.out.println("[MetadataGenerateMain.main()] SAML_PROPERTY_FILE_PATH = " + samlPropertyFilePath);
		System.out.println("[MetadataGenerateMain.main()] SAML_WEB-INF_DIR = " + samlWebInfDir);
		
		// 시작.
		// Property Loading
		if ( !makeBuildProperties(samlPropertyFilePath) ) return;
		
		// Must run before the certificate is read below, which reads back this keystore file. Its
		// return value is not used.
		JavaKeyStoreGenerator keyStoreGenerator = new JavaKeyStoreGenerator();
		keyStoreGenerator.makeKeyStore(	samlWebInfDir+"/keystore/"+samlProperty.getProperty("CERT_PFX_FILE_NAME"),			// PFX File Path
										samlProperty.getProperty("CERT_PFX_PASSWORD"),						// PFX Password
										samlProperty.getProperty("CERT_KEY_ALIAS"),
										samlProperty.getProperty("CERT_KEY_PASSWORD"),
										samlProperty.getProperty("CERT_KEYSTORE_PASSWORD"),					// Java KeyStore Password
										samlWebInfDir+"/keystore/"+samlProperty.getProperty("CERT_KEYSTORE_NAME")			// Java KeyStore Out file Path
				);
		
		CertificateB64Generator certB64Generator = new CertificateB64Generator();
		// Same keystore path, password and alias as written above; null means the certificate
		// could not be read, and nothing is written.
		String certB64StringVal = certB64Generator.getCertB64Value( samlWebInfDir+"/keystore/"+samlProperty.getProperty("CERT_KEYSTORE_NAME") ,
																	samlProperty.getProperty("CERT_KEYSTORE_PASSWORD") ,
																	samlProperty.getProperty("CERT_KEY_ALIAS") ,
																	samlProperty.getProperty("CERT_KEY_PASSWORD")
		);
		if ( certB64StringVal == null ) return;
		
		MetadataFileWriter metadataWriter = new MetadataFileWriter();
		MetadataGenerator metadataGenerator = new MetadataGenerator();
		// metadata.vm and saml-config.vm are loaded from WEB-INF/metadata/vm.
		metadataGenerator.setMetadataTemplateLocation(samlWebInfDir+"/metadata/" + "vm");			// SAML Metadata velocity template dir
		
		metadataModel.setSiteId( samlProperty.getProperty("REQ_PARAM_SP_ID") );
		metadataModel.setCertificateForSigning(certB64StringVal);
		// One certificate serves both signing and encryption.
		metadataModel.setCertificateForEncryption(certB64StringVal);
		
		// Metadata Output
		String metadataStringVal = metadataGenerator.executeForMetadata(metadataModel);
		System.out.println("[MetadataGenerateMain.main()] metadataStringVal = ");
		System.out.println(metadataStringVal);
		System.out.println("");
		// An empty string means the template could not be merged; nothing is written.
		if ( metadataStringVal.length() == 0 ) return;
		// Written as <SP id>-metadata.xml in the same dir that becomes metadataLocation in the
		// config.
		if ( !metadataWriter.write( metadataStringVal , samlWebInfDir+"/metadata/" + samlProperty.getProperty("REQ_PARAM_SP_ID") + "-metadata.xml" ) ) return;
		
		samlConfigModel.setSiteId( samlProperty.getProperty("REQ_PARAM_SP_ID") );
		samlConfigModel.setMetadataLocation(samlWebInfDir+"/metadata/"); 							// SAML Metadata Location
		samlConfigModel.setKeyStorePath(samlWebInfDir+"/keystore/" + samlProperty.getProperty("CERT_KEYSTORE_NAME") );			// SAML Java Key Store path
		samlConfigModel.setKeyPassword( samlProperty.getProperty("CERT_KEY_PASSWORD") );			// Key Password
		samlConfigModel.setKeyAlias( samlProperty.getProperty("CERT_KEY_ALIAS") ); 				// Key Alias
		samlConfigModel.setKeyStorePassword( samlProperty.getProperty("CERT_KEYSTORE_PASSWORD") );	//  Java Key Store Password
		
		// SAML Config Output
		String samlConfigStringVal = metadataGenerator.executeForSAMLConfig(samlConfigModel) ;
		System.out.println("[MetadataGenerateMain.main()] samlConfigStringVal = ");
		System.out.println(samlConfigStringVal);
		System.out.println("");
		if ( samlConfigStringVal.length() == 0 ) return;
		if ( !metadataWriter.write( samlConfigStringVal , samlWebInfDir+"/" + "gpin-config.xml" ) ) return;
		
		System.out.println("[MetadataGenerateMain.main()] ===============================");
		System.out.println("[MetadataGenerateMain.main()] End");
		System.out.println("[MetadataGenerateMain.main()] ===============================");
	}
	
}
