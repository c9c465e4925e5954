package gov.valnotro.gpin.sp.util;

/**
 * In the date pattern, hh is a 12-hour clock with no AM/PM marker.
 */
public class SAMLConstants {
	/** 시간계측 로그를 남길시 사용되는 시간 Form */
    public static final String dateFormatForTuning		= "yyyy.MM.dd G 'at' hh:mm:ss.SSS";
}
