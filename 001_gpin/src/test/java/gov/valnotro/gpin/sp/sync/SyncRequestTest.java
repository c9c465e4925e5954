/*
 * Runs SyncRequest.requestSyncUserInfo against a local HTTP page built from SyncResponse, so both
 * ends of a sync message meet in one process. The page takes the value after "GPinSync=",
 * URL-decodes it, splits it with decodeRequestSyncUserInfo and answers with
 * makeResponseSyncResponse, either for the vidn that came in or for answerVidn when a test sets
 * it. If decoding throws, the page answers 500 with no body.
 */
package gov.valnotro.gpin.sp.sync;

import static org.junit.Assert.assertEquals;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * requestSyncUserInfo against an SP page built from SyncResponse, as the SP side answers it.
 */
public class SyncRequestTest {

	private HttpServer server;
	private String url;
	/**
	 * JUnit 4 makes a new instance for each test method, so this starts as null in every test
	 * unless that test sets it.
	 */
	private String answerVidn; // null: answer for the vidn that was sent

	@Before
	public void startPage() throws Exception {
		// Port 0 lets the system choose a free port, and url is then built from the port actually
		// bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/sync", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String msg = URLDecoder.decode(body.substring("GPinSync=".length()), "UTF-8");
			try {
				String[] d = SyncResponse.decodeRequestSyncUserInfo(msg);
				String vidn = answerVidn == null ? d[0] : answerVidn;
				// The reply carries d[1] + "=" + d[2], so sending realName and 홍길동 gives back
				// "realName=홍길동", which is what returnsTheResultOfTheSpPage expects.
				byte[] out = SyncResponse.makeResponseSyncResponse(vidn, d[1] + "=" + d[2]).getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(200, out.length);
				OutputStream os = exchange.getResponseBody();
				os.write(out);
				os.close();
			} catch (Exception e) {
				exchange.sendResponseHeaders(500, -1);
			}
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/sync";
	}

	@After
	public void stopPage() {
		server.stop(0);
	}

	@Test
	public void returnsTheResultOfTheSpPage() throws Exception {
		assertEquals("realName=홍길동", SyncRequest.requestSyncUserInfo(url, "VIDN0001", "realName", "홍길동", null));
	}

	@Test
	public void failsWhenTheReplyIsForAnotherVidn() throws Exception {
		answerVidn = "VIDN9999";
		// The page answers for VIDN9999 although VIDN0001 was sent, and requestSyncUserInfo then
		// returns "fail" instead of the result.
		assertEquals("fail", SyncRequest.requestSyncUserInfo(url, "VIDN0001", "realName", "홍길동", null));
	}
}
