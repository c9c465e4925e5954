package gov.valnotro.gpin.sp.proxy;

import gov.valnotro.gpin.sp.common.InitSAML;
import gov.valnotro.gpin.sp.common.SAMLMessageHandler;
import gov.valnotro.gpin.sp.sync.SyncResponse;
import gov.valnotro.gpin.util.dupcheck.GPinDupCheckUtil;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * Thin facade over SAMLMessageHandler, SyncResponse, InitSAML and GPinDupCheckUtil; instances hold
 * no state, so any instance behaves the same.
 */
public final class GPinProxy {
	private static Logger logger = Logger.getLogger(GPinProxy.class.getName());

	private GPinProxy() {
		
	}

	/**
	 * GPinProxy 클래스의 인스턴스를 반환한다.
	 * @param application ServletContext
	 * @return GPinProxy 클래스의 인스턴스
	 */
	public static GPinProxy getInstance(ServletContext application) {
		// Every call reinitializes SAML from the context before handing back a fresh instance.
		configure(application);

		return new GPinProxy();
	}

	/**
	 * Synchronized so concurrent first requests do not run InitSAML.initialize at the same time; a
	 * failure is only printed, so later calls still proceed.
	 */
	public static synchronized void configure(ServletContext context) {
		try {
			InitSAML.initialize(context);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String[] parseSAMLResponse(String encodedMsg, String[] attributesName) throws Exception {
		return SAMLMessageHandler.parseSAMLResponse(encodedMsg, attributesName);
	}

	/**
	 * G-PIN으로 부터 받은 응답을 파싱하여 인증받은 사용자의 정보를 사용.<br>
	 * 추출된 정보 중 빈 값이 아닌 것은 HttpSession에 저장.<br>
	 * 
	 * @param request SAMLResponse 파라미터가 담긴 요청
	 * @param session 사용자 정보를 저장할 세션
	 * @throws Exception 예외처리
	 * @return G-PIN으로 부터 받은 응답을 파싱한후 성공 유무를 반환한다.
	 */
	public boolean parseSAMLResponse(HttpServletRequest request,
			HttpSession session) throws Exception {

		// Order matters: attributeValues is read by the same index, so each value is stored under
		// the name at its position.
		String[] attributesName = {
				"dupInfo",
				"virtualNo",
				"realName",
				"sex",
				"age",
				"birthDate",
				"nationalInfo",
				"authInfo",
				"GPIN_AQ_SERVICE_SITE_USER_CONFIRM",
				"coInfo1",
				"coInfo2",
				"ciupdate",
				"status"
		};

		String SAMLResponse = request.getParameter("SAMLResponse");

		String[] attributeValues = SAMLMessageHandler.parseSAMLResponse(SAMLResponse,
				attributesName);

		
		// A null or empty result means parsing failed; nothing is written to the session in that
		// case.
		if(attributeValues == null || attributeValues.length == 0){
			logger.error("응답을 분석하는데 실패했습니다.");
			return false;
		}
		
		
		// Assumes attributeValues has at least as many entries as attributesName and none is null,
		// otherwise indexing or equals throws.
		for (int i = 0; i < attributesName.length; i++) {

			// Empty values are not stored, and a session attribute left from an earlier login is
			// removed.
			if (!attributeValues[i].equals("")) {
				session.setAttribute(attributesName[i], attributeValues[i]);
			} else {
				session.removeAttribute(attributesName[i]);
			}

		}
		return true;
	}

	/**
	 * Artifact 메시지로 사용자 정보를 요청하여 반환한다.<br>
	 * 
	 * @param ArtifactMsg
	 * @param attributesName
	 * @return String[]
	 * @throws Exception
	 */
	public String[] getUserAttributes(String ArtifactMsg, String[] attributesName) throws Exception {
		return SAMLMessageHandler.getUserAttributes(ArtifactMsg, attributesName);
	}

	/**
	 * GPIN 클라이언트 요청을 만든다.<br>
	 * 
	 * @return String SAMLRequest G-Pin 클라이언트 연계 요청 파라미터 값
	 * @throws Exception G-Pin 클라이언트 연계 요청 예외
	 */
	public String makeAuthRequest() throws Exception {
		return makeAuthRequest(SAMLMessageHandler.BASIC_INDEX);
	}

	/**
	 * GPIN 클라이언트 요청을 만든다.<br>
	 * 
	 * @param authMethod 요청 값
	 * @return String SAMLRequest G-Pin 클라이언트 연계 요청 파라미터 값
	 * @throws Exception G-Pin 클라이언트 연계 요청 예외
	 */
	public String makeAuthRequest(int authMethod) throws Exception {
		return SAMLMessageHandler.makeAuthRequest(authMethod);
	}

	/**
	 * GPIN 서버로 전송할 SAML AttrubuteQuery 메시지를 생성한다.
	 * 
	 * @param virtualNo
	 * @param requestAttributeList
	 * @return String stringMessage
	 * @throws Exception
	 */
	public String makeAttributeRequest(String virtualNo, String[] requestAttributeList) throws Exception {
		return SAMLMessageHandler.makeAttrQueryRequest(virtualNo, requestAttributeList);
	}


	public String makeAttributeRequest(String virtualNo, String regNo, String[] requestAttributeList) throws Exception {
		return SAMLMessageHandler.makeAttrQueryRequest(virtualNo, regNo, requestAttributeList);
	}


	/**
	 * 마이핀 본인인증 요청을 위한 API 서비스를 사용하기 위한 전송 데이터를 만든다.<br>
	 * 
	 * @param params queryString 파라미터 값.
	 * @param attributeName 인증응답값 종류<br>
	 * @return 마이핀 API 전송전문
	 * @throws Exception
	 */
	public String makeMypinAttributeRequest(String params, String[] attributeName) throws Exception {
		return SAMLMessageHandler.makeMypinAttributeRequest(params, attributeName);
	}

	/**
	 * 마이핀 본인인증 요청을 위한 API 서비스를 사용하기 위한 전송 데이터를 만든다.<br>
	 * 
	 * @param mypinNumber  마이핀번호<br>
	 * @param requestAuthMethod　 본인확인방식<br>
	 * @param realName　성명<br>
	 * @param birthDate　 정보제공대상자 생년월일(YYYYMMDD)<br>
	 * @param mypinPasswd　 마이핀 비밀번호<br>
	 * @param attributesName 인증응답값 종류<br>
	 * @return 마이핀 API 전송전문
	 * @throws Exception
	 */
	public String makeMypinAttributeRequest(String mypinNumber,
			String requestAuthMethod,
			String realName,
			String birthDate,
			String mypinPasswd, 
			String[] attributesName) throws Exception {
		return SAMLMessageHandler.makeMypinAttributeRequest(mypinNumber, requestAuthMethod, realName,
				birthDate, mypinPasswd, attributesName);
	}

	/**
	 * G-PIN으로 부터 sync 요청 정보를 복호화 한다.<br>
	 * 
	 * @param msg 수신한 sync 요청 메시지
	 * @return String[] 복호화된 사용자 정보배열
	 * @throws Exception 예외
	 */
	public String[] decryptGpinSync(String msg) throws Exception {

		return SyncResponse.decodeRequestSyncUserInfo(msg);

	}

	/**
	 * GPin의 sync 요청에 대한 응답을 만든다.<br>
	 * 
	 * @param vidn 가상번호
	 * @param pepResponse 처리 결과 값
	 * @return String 응답 메시지
	 * @throws Exception
	 */
	public String makeResponseSyncResponse(String vidn, String pepResponse) throws Exception {

		return SyncResponse.makeResponseSyncResponse(vidn, pepResponse);

	}

	/**
	 * 사용자의 정보를 기반으로 중복가입확인코드를 생성하여 반환한다.<br>
	 * 사이트 코드가 12자리 미만이거나 생성에 실패하면 null을 반환한다.<br>
	 * 
	 * @param jumin 주민번호
	 * @param sitecode 사이트코드
	 * @return 중복가입확인코드
	 */
	public String getUserDupValue(String jumin, String sitecode) {
		String strDupValue = null;

		// A sitecode shorter than 12 characters, or null, yields null without calling the
		// generator.
		if(sitecode != null && sitecode.length() >= 12 ) {
			try {
				strDupValue = GPinDupCheckUtil.makeDupJoinVerifyCode(jumin, sitecode);
			} catch (Exception e) {
				// Failure is both printed and logged, and null is returned rather than thrown.
				e.printStackTrace();
				logger.error("중복가입확인코드 생성중 에러가 발생했습니다.", e);
			}
		} else {
			logger.error("사이트 ID가 올바르지않습니다.");
		}

		return strDupValue;
	}

	/**
	 * G-PIN SP 버젼 반환.<br>
	 * 
	 * @return SP 버젼
	 * @throws Exception
	 */
	public String getSPVersion() throws Exception {
		return InitSAML.getVersion();
	}
}
