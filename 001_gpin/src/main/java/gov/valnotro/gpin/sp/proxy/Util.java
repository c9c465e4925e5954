package gov.valnotro.gpin.sp.proxy;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * 프록시, 동기화, 소켓 연동에서 함께 쓰는 문자열/통신 유틸.
 */
public class Util {

	/**
	 * 구분 문자열로 나눈다. 빈 항목은 끝에 있는 것까지 그대로 남긴다.
	 * 예) split("a||b|", "|") → {"a", "", "b", ""}
	 */
	public static String[] split(String s, String sep) {
		List list = new ArrayList();
		int from = 0;
		int at;
		while ((at = s.indexOf(sep, from)) >= 0) {
			list.add(s.substring(from, at));
			from = at + sep.length();
		}
		list.add(s.substring(from));
		return (String[]) list.toArray(new String[list.size()]);
	}

	public static String[] split(String s, char sep) {
		return split(s, String.valueOf(sep));
	}

	/**
	 * UTF-8 form(application/x-www-form-urlencoded) 인코딩.
	 */
	public static String urlEncode(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	/**
	 * 앞뒤의 공백/제어문자(32 이하)를 제거한다. null은 ""를 돌려준다.
	 */
	public static String trimAll(String s) {
		return s == null ? "" : s.trim();
	}

	/**
	 * url로 form 데이터를 POST하고 응답 본문(UTF-8)을 돌려준다.
	 */
	public static String sendPost(String url, String data) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
		OutputStream os = con.getOutputStream();
		os.write(data.getBytes(StandardCharsets.UTF_8));
		os.close();
		InputStream is = con.getInputStream();
		byte[] body = is.readAllBytes();
		is.close();
		return new String(body, StandardCharsets.UTF_8);
	}

	/**
	 * 13자리 번호의 검증번호(마지막 자리)를 가중치 합으로 확인한다.
	 * 
	 * @param mypinNumber
	 * @return 유효하면 true
	 */
	public static boolean resNoCheck(String mypinNumber) {
		// All non-digits are removed first, so input with separators such as "111111-1111119" is
		// checked as 13 digits. Input that has no digits becomes empty and fails the length check.
		String regNumber = mypinNumber.replaceAll("[^0-9]", "");

		// Exactly 13 digits are required. Every substring index below depends on this check.
		if (regNumber.length() != 13) { // 길이 확인
			return false;
		}

		// The weights for the first twelve digits are 2,1,3,9,4,1,5,9,6,1,7,9. The largest
		// possible sum is 9 * 57 = 513, which a float holds exactly, so the modulo comparison
		// below is exact.
		float sum = Float.parseFloat(regNumber.substring(0, 1)) * 2 +
				Float.parseFloat(regNumber.substring(1, 2)) * 1 +
				Float.parseFloat(regNumber.substring(2, 3)) * 3 +
				Float.parseFloat(regNumber.substring(3, 4)) * 9 +
				Float.parseFloat(regNumber.substring(4, 5)) * 4 +
				Float.parseFloat(regNumber.substring(5, 6)) * 1 +
				Float.parseFloat(regNumber.substring(6, 7)) * 5 +
				Float.parseFloat(regNumber.substring(7, 8)) * 9 +
				Float.parseFloat(regNumber.substring(8, 9)) * 6 +
				Float.parseFloat(regNumber.substring(9, 10)) * 1 +
				Float.parseFloat(regNumber.substring(10, 11)) * 7 +
				Float.parseFloat(regNumber.substring(11, 12)) * 9;

		// The last digit must equal (11 - sum % 11) % 10. With all digits 1 the weighted sum is
		// 57, 57 % 11 = 2, and (11 - 2) % 10 = 9, so 1111111111119 passes. A remainder of 0 gives
		// 1, and a remainder of 1 gives 0.
		if (Float.parseFloat(regNumber.substring(12, 13)) != (11 - (sum % 11)) % 10) {
			return false;
		}

		return true;
	}
}
