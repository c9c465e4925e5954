package gov.valnotro.gpin.sp.util.metadata;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.Properties;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;
import org.apache.velocity.exception.ParseErrorException;
import org.apache.velocity.exception.ResourceNotFoundException;

/**
 * 
 * <p>
 * <b>MetadataGenerator</b>는 SAML Metadata Template 정보를 이용하여 Metadata string을 만드는 역할을 하는 Class입니다.<br />
 * 
 */
public class MetadataGenerator {
	
	/**
	 * All state is static, so only one generation runs at a time; each execute call replaces
	 * model, template and context.
	 */
	static Velocity velocity;
	static Template template = null;
	static VelocityContext context = null;
	static ByteArrayOutputStream templateStream = null;
	static String metadataTemplateLocation = "";
	static MetadataModel metadataModel = null;
	static SAMLConfigModel configModel = null;

	/**
	 * <p>
	 * Config Properties 및  Template 설정.
	 * @param templateName Metadata Template Name
	 * @return boolean Template 설정 성공 여부
	 */
	public static boolean instance(String templateName)  {
		try {
			 //Velocity를 사용하기 위한 Properties 객체
			 Properties prop = new Properties();
			 //Template이 위치한 importPath
			 prop.setProperty("file.resource.loader.path", metadataTemplateLocation);
			 // Templates are read as EUC-KR, matching the EUC-KR writer used when merging.
			 prop.setProperty("input.encoding", "EUC-KR");
			 //Velocity 프레임워크 초기화
			 Velocity.init(prop);
			 try{
				 //Template 객체 얻기
				template = Velocity.getTemplate(templateName); 
			 }catch( ResourceNotFoundException rnfe ){
				 // The message shows the template directory, not the template name.
				 System.out.println(">>>>>>>>>>>>>>>>>>>>>>>>>> [MetadataGenerator.instance()] error : cannot find template = " + metadataTemplateLocation );
				 return false;
			 }
			 catch( ParseErrorException pee ){
				 System.out.println(">>>>>>>>>>>>>>>>>>>>>>>>>> [MetadataGenerator.instance()] Syntax error in template = " + metadataTemplateLocation + ":" + pee );
				 return false;
			 }
			 return true;
		} catch (Exception e) {
			System.out.println(e);
			return false;
		}
	}
	
	/**
	 * <p>
	 * Metadata Template Location를 return한다.
	 * @return String Metadata Template Location
	 */
	public static String getMetadataTemplateLocation() {
		return metadataTemplateLocation;
	}

	/**
	 * <p>
	 * Metadata Template Location을 Setting한다.
	 * @param paramMetadataTemplateLocation Input Metadata Template Location
	 */
	public static void setMetadataTemplateLocation(
			String paramMetadataTemplateLocation) {
		System.out.println(">>>>>>>>>>>>>>>>>>>>>>>>>> [MetadataGenerator.setMetadataTemplateLocation()] metadataTemplateLocation = " + metadataTemplateLocation );
		MetadataGenerator.metadataTemplateLocation = paramMetadataTemplateLocation;
	}
	
	/**
	 * <p>
	 * metadata 생성 Template정보 Setting.
	 */
	public static void setTemplateForMetadata() {		
		// These keys are the variable names metadata.vm refers to; renaming one leaves that
		// template variable unresolved.
		context = new VelocityContext();
		context.put("siteId", metadataModel.getSiteId());
		context.put("certificateForSigning", metadataModel.getCertificateForSigning());
		context.put("certificateForEncryption", metadataModel.getCertificateForEncryption());
	}
	
	/**
	 * <p>
	 * SAML Config 생성 Template 정보 Setting.
	 */
	public static void setTemplateForSAMLConfig() {		
		context = new VelocityContext();
		// These keys are the variable names saml-config.vm refers to.
		context.put("siteId", configModel.getSiteId());
		context.put("metadataLocation", configModel.getMetadataLocation());
		context.put("keyAlias", configModel.getKeyAlias());
		context.put("keyStorePath", configModel.getKeyStorePath());
		context.put("keyStorePassword", configModel.getKeyStorePassword());
		context.put("keyPassword", configModel.getKeyPassword());
	}
	
	/**
	 * <p>
	 * Metadata 생성작업 실행.
	 * @param model MetadataModel Object
	 * @return String Metadata String
	 */
	public static String executeForMetadata(MetadataModel model) {
		metadataModel = model;
		try {
			// instance must run first to load the template; setTemplateForMetadata reads the
			// metadataModel assigned above.
			boolean isValid = instance("metadata.vm");
			if(!isValid) return "";
			setTemplateForMetadata();
			templateStream = new ByteArrayOutputStream();
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(templateStream,"EUC-KR"));
			if(template != null){
				template.merge(context, writer);	//Template 정보와 context 객체를 사용하여 OutputStream에 씀
			}	
			writer.flush();
			writer.close();
		} catch (Exception e) {
			// Any failure returns "", the same result as a missing or invalid template.
			e.printStackTrace();
			return "";
		}
		// The bytes were written as EUC-KR, so they are decoded as EUC-KR.
		return templateStream.toString(Charset.forName("EUC-KR"));
	}
	
	/**
	 * <p>
	 * SAML Config 파일 생성 작업 실행.
	 * @param model SAMLConfigModel Object
	 * @return String SAML Config String
	 */
	public static String executeForSAMLConfig( SAMLConfigModel model ) {
		configModel = model;
		try {
			boolean isValid = instance("saml-config.vm");
			if(!isValid) return "";
			setTemplateForSAMLConfig();
			templateStream = new ByteArrayOutputStream();
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(templateStream,"EUC-KR"));
			if(template != null){
				template.merge(context, writer);	//Template 정보와 context 객체를 사용하여 OutputStream에 씀
			}
			writer.flush();
			writer.close();
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
		return templateStream.toString(Charset.forName("EUC-KR"));
	}
}
