/*
 * Command-line tool that takes one properties file path, derives a root directory and a
 * SocketClient output directory from it, and creates a keystore folder there. It loads the file
 * into the shared static samlProperty, then runs the keystore generator and the Base64 certificate
 * generator in that order. It stops at the first failure.
 */
package gov.valnotro.gpin.sp.util.metadata;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

public class JKSGenerateMain {
	
	// 환경 파일 로딩
	private static Properties samlProperty =  new Properties();

	/**
	 * Loads into the shared samlProperty, so repeated calls add to the same object. Prints an
	 * error and returns false if the file is missing or unreadable.
	 */
	public static boolean makeBuildProperties(String propertyFilePath, String outPath){
		// 환경 파일 로딩
		FileInputStream fis = null;
		try{
			fis = new FileInputStream(propertyFilePath);
			System.out.println("[INFO] Properties Loading..");
			samlProperty.load(fis);
						
		}catch (FileNotFoundException e){
			System.out.println("[ERROR] 생성시 사용할 이용기관 환경파일이 존재하지 않습니다. 경로 : " + propertyFilePath);
			return false;
		}catch (IOException e){
			System.out.println("[ERROR] 생성시 사용할 이용기관 환경파일에 접근중 오류발생 경로 : " + propertyFilePath);
			System.out.println("[ERROR] Error Msg = " + e.getMessage());
			return false;
		}finally{
			// fis stays null if opening failed, so only an opened stream is closed, and close
			// errors are ignored.
			if(fis != null){
				try{
					fis.close();
				}catch(IOException e){
				}
			}
		}
		
		return true;
	}
	
	public static void main(String[] args){
		if(args.length != 1){
			System.out.println("Usage: JKSGenerateMain <socket.properties.path>");
			return;
		}
		
		// 환경 정보 구성
		String samlPropertyFilePath = args[0];
		int endIndex = samlPropertyFilePath.lastIndexOf("/");
		// With no '/', lastIndexOf gives -1 and max turns it into 0, so the root is empty and
		// becomes "."; "conf/a.properties" gives root "conf" and outPath "conf/SocketClient".
		String samlRootDir  = samlPropertyFilePath.substring(0, Math.max(endIndex, 0));
		samlRootDir         = samlRootDir.equals("")?".":samlRootDir;
		String outPath      = samlRootDir + "/SocketClient";
		
		System.out.println("[INFO] SAML_PROPERTY_FILE_PATH = " + samlPropertyFilePath);
		System.out.println("[INFO] SAML_ROOT_DIR = " + samlRootDir);
		System.out.println("[INFO] OUT_PATH = " + outPath);

		// mkdirs creates SocketClient and keystore together, and its result is not checked.
		File file=new File(outPath + "/keystore/");
		if ( ! file.isDirectory() ) {
			file.mkdirs();
		}
		
		// Must run before the generators, which read samlProperty.
		if(makeBuildProperties(samlPropertyFilePath, outPath) == false) return;
		System.out.println("[INFO] Properties Loaded. OK");

		//KeyStore, Base64 Cert 파일 생성
		if(JavaKeyStoreGenerator.makeKeyStore(samlRootDir, outPath, samlProperty) == false) return;
		System.out.println("[INFO] KeyStore Genereated. OK");
		
		String certB64StringVal = CertificateB64Generator.getCertB64Value(outPath, samlProperty);
		// A null value means certificate generation failed, so the final success message is
		// skipped.
		if(certB64StringVal == null) return;
		System.out.println("[INFO] Base64Cert Genereated. OK");
		
		System.out.println("[INFO] Process Done. OK");
	}

}
