package gov.valnotro.gpin.sp.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import gov.valnotro.gpin.sp.common.SocketMessageHandler;
import gov.valnotro.gpin.sp.util.SAMLConstants;
import gov.valnotro.gpin.sp.util.SeedUtil;
import gov.valnotro.gpin.sp.util.metadata.JKSGenerateMain;
import gov.valnotro.gpin.stub.mypin.MypinServer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Base64;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** MYPINSocketClient의 포트는 53058 고정: 이 클래스의 테스트는 차례로 그 포트를 쓴다. */
public class MYPINSocketClientTest {

	private static final String NUMBER = "1111111111119";
	private static final int PORT = 53058;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void sendMessage() throws Exception {
		String dir = socketDir();
		MypinServer server = MypinServer.start(dir, PORT);
		try {
			MYPINSocketClient client = new MYPINSocketClient(dir, false);
			// This first answer is the expected map for methods 01 to 03 below, so the server must
			// return identical fields whichever method is used, as long as that method's value is
			// present.
			HashMap map = client.sendMessage(request("00", null, null));
			assertEquals("00", map.get("stats"));
			assertEquals(SAMLConstants.MYPIN_ERR_MESSAGE_MAP.get("00"), map.get("message"));
			assertEquals("1", map.get("ciupdate"));
			for (String name : new String[] { "dupInfo", "coInfo1", "coInfo2", "virtualNo" }) {
				assertFalse(name, map.get(name).toString().isEmpty());
			}
			// 인증방법별 필드가 서버에 간다 (없으면 02)
			assertEquals(map, client.sendMessage(request("01", "realName", "홍길동")));
			assertEquals(map, client.sendMessage(request("02", "birthDate", "20141231")));
			assertEquals(map, client.sendMessage(request("03", "mypinPasswd", "1234")));
			assertEquals("02", client.sendMessage(request("01", null, null)).get("stats"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void sendMessageErrors() throws Exception {
		// No server is started here, so the port has no listener until the fake socket below
		// opens.
		MYPINSocketClient client = new MYPINSocketClient(socketDir(), false);

		// 번호 오류는 접속 없이 01 (들을 서버가 없으니 접속했다면 07)
		HashMap bad = request("00", null, null);
		// NUMBER passes the client's number check and this value does not; the client answers 01
		// without connecting.
		bad.put("mypinNumber", "1111111111111");
		assertEquals("01", client.sendMessage(bad).get("stats"));
		bad.put("mypinNumber", "");
		assertEquals("01", client.sendMessage(bad).get("stats"));

		// The refused connection gives 07 together with its message from MYPIN_ERR_MESSAGE_MAP.
		HashMap noServer = client.sendMessage(request("00", null, null));
		assertEquals("07", noServer.get("stats"));
		assertEquals(SAMLConstants.MYPIN_ERR_MESSAGE_MAP.get("07"), noServer.get("message"));

		// 형식은 맞지만 Base64로 풀 수 없는 응답 → 06
		try (ServerSocket fake = new ServerSocket(PORT, 50, InetAddress.getLoopbackAddress())) {
			// The thread sends a well-framed reply whose part after the ID and comma, "####", is
			// not Base64. It is a daemon so that an accept that never returns cannot keep the JVM
			// alive.
			Thread t = new Thread(() -> reply(fake, SocketMessageHandler.samlProperty.getProperty("REQ_PARAM_ID") + ",####"));
			t.setDaemon(true);
			t.start();
			assertEquals("06", client.sendMessage(request("00", null, null)).get("stats"));
		}
	}

	@Test
	public void makeMessageSendsTheNameInEucKr() throws Exception {
		// The client object is unused; it is built only for what its constructor sets up before
		// the static calls below.
		new MYPINSocketClient(socketDir(), false);
		// The decoded message is "ID,Base64 ciphertext"; the key is re-read from its ISO-8859-1
		// bytes as EUC-KR before the part after the first comma is decrypted.
		String msg = new String(Base64.getMimeDecoder().decode(SocketMessageHandler.makeMessage(request("01", "realName", "홍길동"))));
		String key = new String(SocketMessageHandler.getKey(true).getBytes("8859_1"), "EUC-KR");
		byte[] enc = Base64.getMimeDecoder().decode(msg.substring(msg.indexOf(',') + 1));
		assertEquals(NUMBER + "|01|홍길동|||", SeedUtil.decrypt(enc, key, "EUC-KR"));
	}

	/** SOCKET 예제 폴더를 임시 폴더로 복사하고(MYPIN_HOST=localhost) JKSGenerateMain으로 KeyStore를 만든다. */
	private String socketDir() throws Exception {
		File dir = tmp.newFolder("SOCKET");
		// The relative path resolves against the working directory, and only plain files are
		// copied, not subfolders.
		for (File f : new File("SOCKET").listFiles()) {
			if (f.isFile()) {
				Files.copy(f.toPath(), new File(dir, f.getName()).toPath());
			}
		}
		// The leading newline keeps the new key off the copied file's last line in case that line
		// has no line break.
		Files.write(new File(dir, "socket.properties").toPath(), "\nMYPIN_HOST=localhost\n".getBytes(), StandardOpenOption.APPEND);
		JKSGenerateMain.main(new String[] { dir.getPath() + "/socket.properties" });
		return dir.getPath();
	}

	private static HashMap request(String authMethod, String name, String value) {
		HashMap map = new HashMap();
		map.put("mypinNumber", NUMBER);
		map.put("authMethod", authMethod);
		if (name != null) {
			map.put(name, value);
		}
		return map;
	}

	/** 요청을 끝까지 읽고 text를 클라이언트와 같은 형식으로 보낸 뒤, 클라이언트가 닫을 때까지 기다린다. */
	private static void reply(ServerSocket fake, String text) {
		try (Socket s = fake.accept()) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			// The first int counts its own 4 bytes, so length - 4 bytes of the request remain.
			in.readFully(new byte[in.readInt() - 4]);
			DataOutputStream out = new DataOutputStream(s.getOutputStream());
			// This is 4 bytes of length, 1 byte 0xa0 and the text; writeBytes writes one byte per
			// char, which is correct only for ASCII text.
			out.writeInt(text.length() + 5);
			out.write(0xa0);
			out.writeBytes(text);
			out.flush();
			// This blocks until the client closes, so the socket is not closed before the reply is
			// read. An IOException is dropped because the test's assertion reports the outcome.
			in.read();
		} catch (IOException e) {
		}
	}
}
