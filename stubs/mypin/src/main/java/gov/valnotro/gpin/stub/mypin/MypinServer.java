/* Stand-in for the MYPIN server: a plain localhost stand-in that answers MYPINSocketClient's framed
 * requests with values computed from the request, using the SP key from the same SOCKET folder. */
package gov.valnotro.gpin.stub.mypin;

import gov.valnotro.gpin.sp.proxy.Util;
import gov.valnotro.gpin.sp.util.SAMLConstants;
import gov.valnotro.gpin.sp.util.SeedUtil;
import gov.valnotro.gpin.util.dupcheck.GPinDupCheckUtil;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Properties;

public class MypinServer {

	private final ServerSocket server;
	private final String siteId;
	private final String key;

	/**
	 * socketDir의 socket.properties(REQ_PARAM_ID, CERT_PFX_*)와 pfx 인증서로 localhost:port에 연다.
	 */
	public MypinServer(String socketDir, int port) throws Exception {
		Properties p = new Properties();
		try (FileInputStream fis = new FileInputStream(socketDir + "/socket.properties")) {
			p.load(fis);
		}
		siteId = p.getProperty("REQ_PARAM_ID");
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream fis = new FileInputStream(socketDir + "/" + p.getProperty("CERT_PFX_FILE_NAME"))) {
			ks.load(fis, p.getProperty("CERT_PFX_PASSWORD").toCharArray());
		}
		// SocketMessageHandler.makeMessage와 같은 키: SubjectDN을 소문자로, 공백 제거
		X509Certificate cert = (X509Certificate) ks.getCertificate(ks.aliases().nextElement());
		String dn = cert.getSubjectDN().toString().toLowerCase().replaceAll(" ", "");
		key = new String(dn.getBytes("8859_1"), "EUC-KR");
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
	}

	/** 백그라운드 스레드에서 접속을 받는다. */
	public static MypinServer start(String socketDir, int port) throws Exception {
		MypinServer s = new MypinServer(socketDir, port);
		Thread t = new Thread(s::serve, "mypin-server-stub");
		t.setDaemon(true);
		t.start();
		return s;
	}

	public void stop() {
		try {
			server.close();
		} catch (IOException e) {
		}
	}

	/** 닫힐 때까지 접속을 하나씩 처리한다. */
	public void serve() {
		while (!server.isClosed()) {
			try (Socket s = server.accept()) {
				s.setSoTimeout(10000);
				DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
				// 4바이트 길이(헤더 5바이트 포함), 고정값 0xa0, 전문
				int len = in.readInt();
				if (len < 5 || len > 65536) {
					continue;
				}
				in.readUnsignedByte();
				byte[] payload = new byte[len - 5];
				in.readFully(payload);

				byte[] reply = (siteId + "," + Base64.getEncoder().encodeToString(
						SeedUtil.encrypt(answer(new String(payload)), key))).getBytes();
				DataOutputStream out = new DataOutputStream(s.getOutputStream());
				out.writeInt(reply.length + 5);
				out.write(0xa0);
				out.write(reply);
				out.flush();
			} catch (Exception e) {
				if (!server.isClosed()) {
					System.out.println("[ERROR] MYPIN 요청 처리 오류 : " + e);
				}
			}
		}
	}

	/**
	 * 요청 전문(Base64("사이트ID," + Base64(SEED("번호|인증방법|성명|생년월일|비밀번호|"))))을 검증하고
	 * "dupInfo|coInfo1|coInfo2|ciupdate|virtualNo|stats"를 돌려준다.
	 */
	private String answer(String payload) throws Exception {
		String[] f;
		try {
			String msg = new String(Base64.getMimeDecoder().decode(payload));
			if (!msg.startsWith(siteId + ",")) {
				return fail(SAMLConstants.CD_STATUS_ERROR_IN_DATA);
			}
			String enc = msg.substring(siteId.length() + 1);
			f = Util.split(SeedUtil.decrypt(Base64.getMimeDecoder().decode(enc), key, "EUC-KR"), "|");
		} catch (Exception e) {
			return fail(SAMLConstants.CD_STATUS_ERROR_IN_DATA);
		}
		if (f.length < 5) {
			return fail(SAMLConstants.CD_STATUS_ERROR_IN_DATA);
		}
		String number = f[0];
		if (!Util.resNoCheck(number)) {
			return fail(SAMLConstants.CD_STATUS_ERROR_PIN);
		}
		number = number.replaceAll("[^0-9]", ""); // 구분자("-") 없는 13자리로 값을 만든다
		// 인증방법 00: 번호만, 01: 성명, 02: 생년월일, 03: 비밀번호가 있어야 한다
		int method = Arrays.asList("00", "01", "02", "03").indexOf(f[1]);
		if (method < 0 || (method > 0 && f[method + 1].isEmpty())) {
			return fail(SAMLConstants.CD_STATUS_ERROR_IN_DATA);
		}
		String virtualNo = String.format("M%012d",
				new BigInteger(1, digest("SHA-256", "virtualNo" + number)).mod(BigInteger.TEN.pow(12)));
		return GPinDupCheckUtil.makeDupJoinVerifyCode(number, siteId) + "|"
				+ Base64.getEncoder().encodeToString(digest("SHA-512", number)) + "|"
				+ Base64.getEncoder().encodeToString(digest("SHA-512", "coInfo2" + number)) + "|"
				+ "1|" + virtualNo + "|00";
	}

	private static String fail(String stats) {
		return "|||||" + stats;
	}

	private static byte[] digest(String alg, String text) throws Exception {
		return MessageDigest.getInstance(alg).digest(text.getBytes("UTF-8"));
	}

	/** 인자: [SOCKET 폴더 (기본 003_proxy/SOCKET)] [포트 (기본 53058)] */
	public static void main(String[] args) throws Exception {
		String socketDir = args.length > 0 ? args[0] : "003_proxy/SOCKET";
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 53058;
		MypinServer s = new MypinServer(socketDir, port);
		System.out.println("[INFO] MYPIN 서버 stand-in : localhost:" + port + " (" + socketDir + ")");
		s.serve();
	}
}
