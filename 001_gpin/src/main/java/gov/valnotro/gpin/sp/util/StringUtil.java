package gov.valnotro.gpin.sp.util;

/**
 * 문자열 유틸.
 */
public class StringUtil {

	/**
	 * src 안의 from을 모두 to로 바꾼다(정규식이 아닌 문자 그대로). 예) sReplace(" ", "+", s)
	 */
	public static String sReplace(String from, String to, String src) {
		if (src == null) {
			return null;
		}
		return src.replace(from, to);
	}

	/**
	 * null이면 ""를 돌려준다.
	 */
	public static String nvl(String s) {
		return s == null ? "" : s;
	}
}
