package gov.valnotro.gpin.util.dupcheck;

import java.security.MessageDigest;
import java.util.Base64;

/**
 * 중복가입확인코드 생성.
 */
public class GPinDupCheckUtil {

	/**
	 * 주민번호와 사이트코드로 중복가입확인코드를 만든다.
	 * 같은 (주민번호, 사이트) 쌍은 늘 같은 코드를, 다른 사이트는 다른 코드를 얻는다.
	 * @param regNo 주민번호
	 * @param siteId 사이트코드
	 * @return SHA-256(주민번호|사이트코드)의 Base64 문자열
	 */
	public static String makeDupJoinVerifyCode(String regNo, String siteId) throws Exception {
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		byte[] digest = md.digest((regNo + "|" + siteId).getBytes("UTF-8"));
		return Base64.getEncoder().encodeToString(digest);
	}
}
