package gov.valnotro.gpin.sp.util.metadata;

import java.io.Serializable;

/**
 * 
 * <p>
 * <b>SAMLConfigModel</b>는 SAML Config(gpin-config.xml) Template에 필요한 기초정보를 저장하는 역할을 하는 Model입니다.<br />
 * 
 */
public class SAMLConfigModel implements Serializable{

	private static final long serialVersionUID = 1L;

	private String siteId = "";
	private String metadataLocation = "";
	private String keyAlias = "";
	private String keyStorePath = "";
	private String keyStorePassword = "";
	private String keyPassword = "";

	/**
	 * <p>
	 * SP에 할당된 SP Id를 return한다.
	 * @return String SP에 할당된 SP Id
	 */
	public String getSiteId() {
		return siteId;
	}
	/**
	 * <p>
	 * SP에 할당된 SP Id를 Setting한다.
	 * @param siteId SP에 할당된 SP Id
	 */
	public void setSiteId(String siteId) {
		this.siteId = siteId;
	}

	/**
	 * <p>
	 * Metadata 파일 디렉토리를 return한다.
	 * @return String Metadata 파일 디렉토리
	 */
	public String getMetadataLocation() {
		return metadataLocation;
	}
	/**
	 * <p>
	 * Metadata 파일 디렉토리를 Setting한다.
	 * @param metadataLocation Metadata 파일 디렉토리
	 */
	public void setMetadataLocation(String metadataLocation) {
		this.metadataLocation = metadataLocation;
	}

	/**
	 * <p>
	 * Key Alias를 return한다.
	 * @return String Key Alias
	 */
	public String getKeyAlias() {
		return keyAlias;
	}
	/**
	 * <p>
	 * Key Alias를 Setting한다.
	 * @param keyAlias Key Alias
	 */
	public void setKeyAlias(String keyAlias) {
		this.keyAlias = keyAlias;
	}

	/**
	 * <p>
	 * Java KeyStore 경로를 return한다.
	 * @return String Java KeyStore 경로
	 */
	public String getKeyStorePath() {
		return keyStorePath;
	}
	/**
	 * <p>
	 * Java KeyStore 경로를 Setting한다.
	 * @param keyStorePath Java KeyStore 경로
	 */
	public void setKeyStorePath(String keyStorePath) {
		this.keyStorePath = keyStorePath;
	}

	/**
	 * <p>
	 * Java KeyStore Password를 return한다.
	 * @return String Java KeyStore Password
	 */
	public String getKeyStorePassword() {
		return keyStorePassword;
	}
	/**
	 * <p>
	 * Java KeyStore Password를 Setting한다.
	 * @param keyStorePassword Java KeyStore Password
	 */
	public void setKeyStorePassword(String keyStorePassword) {
		this.keyStorePassword = keyStorePassword;
	}

	/**
	 * <p>
	 * Key Password를 return한다.
	 * @return String Key Password
	 */
	public String getKeyPassword() {
		return keyPassword;
	}
	/**
	 * <p>
	 * Key Password를 Setting한다.
	 * @param keyPassword Key Password
	 */
	public void setKeyPassword(String keyPassword) {
		this.keyPassword = keyPassword;
	}
}
