package gov.valnotro.gpin.sp.util.metadata;

import java.io.Serializable;

/**
 * 
 * <p>
 * <b>MetadataModel</b>는 Metadata Template에 필요한 기초정보를 저장하는 역할을 하는 Model입니다.<br />
 * 
 */
public class MetadataModel implements Serializable{

	private static final long serialVersionUID = 1L;

	/**
	 * Defaults are empty strings, so an unset field renders as empty text; a null passed to a
	 * setter replaces this default.
	 */
	private String siteId = "";
	private String certificateForSigning = "";
	private String certificateForEncryption = "";
	
	/**
	 * <p>
	 * SP에 할당된 SP Id를 return한다.
	 * @return String SP id
	 */
	public String getSiteId() {
		return siteId;
	}
	/**
	 * <p>
	 * SP에 할당된 SP Id를 Setting한다.
	 * @param siteId SP ID
	 */
	public void setSiteId(String siteId) {
		this.siteId = siteId;
	}
	
	/**
	 * <p>
	 * SP에 설정된 Signing Certificate을 return한다.
	 * @return String Certifcate String
	 */
	public String getCertificateForSigning() {
		return certificateForSigning;
	}
	/**
	 * <p>
	 * SP에 설정된 Signing Certificate을 Setting한다.
	 * @param certificateForSigning
	 */
	public void setCertificateForSigning(String certificateForSigning) {
		this.certificateForSigning = certificateForSigning;
	}
	
	/**
	 * <p>
	 * SP에 설정된 Encryption Certificate을 return한다.
	 * @return String Encryption Certification String
	 */
	public String getCertificateForEncryption() {
		return certificateForEncryption;
	}
	
	/**
	 * <p>
	 * SP에 설정된 Encryption Certificate을 Setting한다.
	 * @param certificateForEncryption
	 */
	public void setCertificateForEncryption(String certificateForEncryption) {
		this.certificateForEncryption = certificateForEncryption;
	}
	
	
}
