package gov.valnotro.gpin.sp.util;

import java.util.HashMap;
import java.util.Map;

/**
 * In the date pattern, HH is the 24-hour clock.
 */
public class SAMLConstants {
	/** 시간계측 로그를 남길시 사용되는 시간 Form */
    public static final String dateFormatForTuning		= "yyyy.MM.dd G 'at' HH:mm:ss.SSS";
	/** MYPIN 처리 결과 코드 (3자리 미만: MYPINSocketClient는 3자 미만 결과를 오류코드로 본다) */
	public static final String CD_STATUS_ERROR_PIN				= "01";
	public static final String CD_STATUS_ERROR_IN_DATA			= "02";
	public static final String CD_STATUS_ERROR_SYSTEM			= "03";
	public static final String CD_STATUS_ERROR_CERT				= "04";
	public static final String CD_STATUS_ERROR_ENC_DEC			= "05";
	public static final String CD_STATUS_ERROR_ENC_DEC_BASE64	= "06";
	public static final String CD_STATUS_ERROR_SOCKET			= "07";

	/** 결과 코드별 메시지 ("00"은 MYPIN 서버가 stats에 넣는 정상 코드) */
	public static final Map MYPIN_ERR_MESSAGE_MAP = new HashMap();
	static {
		MYPIN_ERR_MESSAGE_MAP.put("00", "정상 처리되었습니다.");
		MYPIN_ERR_MESSAGE_MAP.put(CD_STATUS_ERROR_PIN, "MYPIN 번호가 올바르지 않습니다.");
		MYPIN_ERR_MESSAGE_MAP.put(CD_STATUS_ERROR_IN_DATA, "요청 데이터가 올바르지 않습니다.");
		MYPIN_ERR_MESSAGE_MAP.put(CD_STATUS_ERROR_SYSTEM, "시스템 오류가 발생했습니다.");
		MYPIN_ERR_MESSAGE_MAP.put(CD_STATUS_ERROR_CERT, "인증서 정보를 읽을 수 없습니다.");
		MYPIN_ERR_MESSAGE_MAP.put(CD_STATUS_ERROR_ENC_DEC, "암호화 중 오류가 발생했습니다.");
		MYPIN_ERR_MESSAGE_MAP.put(CD_STATUS_ERROR_ENC_DEC_BASE64, "암복호화(BASE64) 중 오류가 발생했습니다.");
		MYPIN_ERR_MESSAGE_MAP.put(CD_STATUS_ERROR_SOCKET, "MYPIN 서버와 통신 중 오류가 발생했습니다.");
	}
}
