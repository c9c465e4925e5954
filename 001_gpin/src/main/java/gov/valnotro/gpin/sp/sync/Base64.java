package gov.valnotro.gpin.sp.sync;

/**
 * 동기화 전문용 Base64 (java.util.Base64 사용).
 */
public class Base64 {

    /**
     * breakLines가 true이면 76자마다 줄을 바꾼다.
     */
    public static String encodeBytes(byte[] source, boolean breakLines) {
        if (breakLines) {
            return java.util.Base64.getMimeEncoder().encodeToString(source);
        }
        return java.util.Base64.getEncoder().encodeToString(source);
    }

    /**
     * 줄바꿈이 섞인 문자열도 복호화한다.
     */
    public static byte[] decodeString(String s) {
        return java.util.Base64.getMimeDecoder().decode(s);
    }
}
