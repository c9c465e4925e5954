/*
 * Runs GPinProxy inside the process, the way a servlet container would. It uses a Jetty
 * ServletContextHandler with sessions, whose resource base is 002_sp's webapp, with the SPStub
 * servlet and a small ACS servlet. The proxy is obtained from GPinProxy.getInstance on that
 * context. The IdP server on port 9903 answers the requests the proxy builds. Its answers go back
 * through parseSAMLResponse, getUserAttributes or the ACS servlet. The tests cover auth, attribute
 * and MYPIN requests, sync messages, the duplicate-join code and the GPinProxyTest command.
 */
package gov.valnotro.gpin.sp.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import gov.valnotro.gpin.connect.servlet.SPStub;
import gov.valnotro.gpin.stub.idp.IdPServer;
import gov.valnotro.gpin.util.dupcheck.GPinDupCheckUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The in-process facade as a servlet container runs it: GPinProxy.getInstance(application) on a
 * context whose WEB-INF is the web app's (002_sp), answered by the IdP stand-in.
 */
public class GPinProxyFacadeTest {

	/**
	 * This path is relative to the working directory, so the test runs from the 003_proxy module
	 * folder and reads the web app next to it.
	 */
	static final String WEBAPP = "../002_sp/src/main/webapp";
	static final Map<String, String> USER = Map.of("realName", "홍길동", "birthDate", "19800101", "sex", "F", "nationalInfo", "0");
	/**
	 * Results follow this order: 0 realName, 1 birthDate, 2 virtualNo, 3 status.
	 */
	static final String[] NAMES = { "realName", "birthDate", "virtualNo", "status" };
	static Server server;
	static int port;
	static GPinProxy proxy;
	static IdPServer idp;

	/** The example's ACS page in short: parseSAMLResponse(request, session), then the session's realName. */
	public static class AcsServlet extends HttpServlet {
		@Override
		protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			try {
				// The boolean result and the realName stored in the session are both written into
				// the reply, as "ok:realName". Any exception becomes a 500 carrying its message.
				boolean ok = GPinProxy.getInstance(getServletContext()).parseSAMLResponse(req, req.getSession());
				resp.setContentType("text/plain; charset=utf-8");
				resp.getWriter().print(ok + ":" + req.getSession().getAttribute("realName"));
			} catch (Exception e) {
				resp.sendError(500, e.getMessage());
			}
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		server = new Server(0);
		// The SESSIONS option gives the context a session handler. req.getSession() needs it, and
		// so does the cookie that the second login reuses.
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.setContextPath("/G-PIN_Client");
		// The resource base makes the servlet context resolve WEB-INF to the web app's folder.
		context.setResourceBase(WEBAPP);
		context.addServlet(SPStub.class, "/SPStub");
		context.addServlet(new ServletHolder(new AcsServlet()), "/example/acs");
		server.setHandler(context);
		server.start();
		port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		// The proxy comes from the same ServletContext that the ACS servlet later passes to
		// getInstance.
		proxy = GPinProxy.getInstance(context.getServletContext());
		// The port is fixed because the request pages name localhost:9903 in their form actions.
		idp = IdPServer.start(WEBAPP + "/WEB-INF/metadata", 9903);
	}

	@AfterClass
	public static void stop() throws Exception {
		idp.stop();
		server.stop();
	}

	static String samlRequest(String page) {
		Matcher m = Pattern.compile("SAMLRequest.value = ((\"[A-Za-z0-9+/=]*\"\n\\+)*\"[A-Za-z0-9+/=]*\");").matcher(page);
		assertTrue(page, m.find());
		// Removes the quote-newline-plus joiners and the quotes around the chunks, leaving one
		// Base64 string.
		return m.group(1).replaceAll("\"\n\\+\"|\"", "");
	}

	static String action(String page) {
		Matcher m = Pattern.compile("action=\"([^\"]*)\"").matcher(page);
		assertTrue(m.find());
		return m.group(1);
	}

	static String decoded(String page) {
		// The decoded request XML, used for plain contains checks on its attributes and values.
		return new String(Base64.getMimeDecoder().decode(samlRequest(page)), StandardCharsets.UTF_8);
	}

	@Test
	public void makeAuthRequestReachesTheIdpAndTheVersionIsConfigured() throws Exception {
		String page = proxy.makeAuthRequest();
		assertEquals("http://localhost:9903/idp/sso", action(page));
		// The index argument is written as given, so 4 appears as
		// AttributeConsumingServiceIndex="4".
		assertTrue(decoded(proxy.makeAuthRequest(4)).contains("AttributeConsumingServiceIndex=\"4\""));
		assertEquals("SP_RESPONSE_VERSION_1.0", proxy.getSPVersion());
	}

	@Test
	public void parseSAMLResponseFromAStringAndFromTheRequestIntoTheSession() throws Exception {
		String response = idp.answerAuthnRequest(samlRequest(proxy.makeAuthRequest()), USER, false);
		String[] values = proxy.parseSAMLResponse(response, NAMES);
		assertEquals("홍길동", values[0]);
		assertEquals("19800101", values[1]);

		// The same response posted to the ACS servlet must leave realName in a new session.
		HttpURLConnection con = postToAcs(response, null);
		assertEquals("true:홍길동", new String(con.getInputStream().readAllBytes(), StandardCharsets.UTF_8));

		// a second login in the same session whose response has no realName leaves none behind
		String cookie = con.getHeaderField("Set-Cookie").split(";")[0];
		// Service index 2 gives a response without realName. The reply "true:null" shows that the
		// first login's value is not left in the session.
		String noName = idp.answerAuthnRequest(samlRequest(proxy.makeAuthRequest(2)), USER, false);
		assertEquals("true:null", new String(postToAcs(noName, cookie).getInputStream().readAllBytes(), StandardCharsets.UTF_8));
	}

	static HttpURLConnection postToAcs(String response, String cookie) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/G-PIN_Client/example/acs").openConnection();
		// setDoOutput(true) makes HttpURLConnection send a POST.
		con.setDoOutput(true);
		if (cookie != null)
			con.setRequestProperty("Cookie", cookie);
		OutputStream os = con.getOutputStream();
		// The Base64 response contains + / and =, so it is URL-encoded to keep form decoding from
		// changing it.
		os.write(("SAMLResponse=" + Util.urlEncode(response)).getBytes(StandardCharsets.UTF_8));
		os.close();
		return con;
	}

	@Test
	public void getUserAttributesResolvesTheArtifact() throws Exception {
		String artifact = idp.answerAuthnRequest(samlRequest(proxy.makeAuthRequest()), USER, true);
		assertEquals("홍길동", proxy.getUserAttributes(artifact, NAMES)[0]);
	}

	@Test
	public void makeAttributeRequestAsksForAnIssuedVirtualNumberInBothForms() throws Exception {
		// virtualNo is taken from a real login, because the IdP answers attribute queries only for
		// numbers it has issued.
		String vno = proxy.parseSAMLResponse(idp.answerAuthnRequest(samlRequest(proxy.makeAuthRequest()), USER, false), NAMES)[2];

		String page = proxy.makeAttributeRequest(vno, new String[] { "realName" });
		assertEquals("http://localhost:9903/idp/aq", action(page));
		assertEquals("홍길동", proxy.parseSAMLResponse(idp.answerAttributeQuery(samlRequest(page)), NAMES)[0]);

		// In the second form, the extra value is joined to the number with "|" in the request.
		page = proxy.makeAttributeRequest(vno, "2345678", new String[] { "birthDate" });
		assertTrue(decoded(page).contains(vno + "|2345678"));
		assertEquals("19800101", proxy.parseSAMLResponse(idp.answerAttributeQuery(samlRequest(page)), NAMES)[1]);
	}

	@Test
	public void makeMypinAttributeRequestInBothFormsWithItsChecks() throws Exception {
		// The argument is number|method|name. The request adds site id TESTSP000001 after the
		// number and ends with empty fields. 1111111111119 passes the weighted check in
		// Util.resNoCheck: all-ones digits sum to 57, 57 % 11 = 2, and (11 - 2) % 10 = 9.
		String page = proxy.makeMypinAttributeRequest("1111111111119|01|홍길동", new String[] { "dupInfo" });
		assertEquals("http://localhost:9903/idp/mypin", action(page));
		assertTrue(decoded(page).contains("1111111111119|TESTSP000001|01|홍길동||"));
		// Index 3 of NAMES is status, so "00" is the status of the MYPIN answer.
		assertEquals("00", proxy.parseSAMLResponse(idp.answerAttributeQuery(samlRequest(page)), NAMES)[3]);

		// The six-argument form takes the fields separately. Here the name is empty and a birth
		// date is given instead.
		page = proxy.makeMypinAttributeRequest("1111111111119", "02", "", "19800101", "", new String[] { "dupInfo" });
		assertEquals("00", proxy.parseSAMLResponse(idp.answerAttributeQuery(samlRequest(page)), NAMES)[3]);

		String[] names = { "dupInfo" };
		// Asking makeAttributeRequest for SERVICE_DIV_CONNECT_MYPIN sends the request to the mypin
		// endpoint instead of aq.
		assertEquals("http://localhost:9903/idp/mypin", action(proxy.makeAttributeRequest("1111111111119|03|||pw", new String[] { "SERVICE_DIV_CONNECT_MYPIN" })));
		// Invalid MYPIN input returns a message string instead of a request page. A missing
		// number, a missing method, and a last digit of 8 where the check needs 9 each give their
		// own reason.
		assertEquals("MYPIN 본인확인에 실패했습니다.[MYPIN 번호 없음]", proxy.makeMypinAttributeRequest("|01|홍길동", names));
		assertEquals("MYPIN 본인확인에 실패했습니다.[인증요청방법 없음]", proxy.makeMypinAttributeRequest("1111111111119", "", "", "", "", names));
		assertEquals("MYPIN 본인확인에 실패했습니다.[MYPIN 번호 유효성 검증 실패]", proxy.makeMypinAttributeRequest("1111111111118|01|홍길동", names));
	}

	@Test
	public void syncMessagesAndTheDupJoinCode() throws Exception {
		String msg = Base64.getEncoder().encodeToString("VN1\u0016realName\u0016홍길동".getBytes(StandardCharsets.UTF_8));
		assertEquals("홍길동", proxy.decryptGpinSync(msg)[2]);
		assertEquals("VN1\u0016OK", proxy.makeResponseSyncResponse("VN1", "OK"));

		assertEquals(GPinDupCheckUtil.makeDupJoinVerifyCode("8001011234567", "TESTSP000001"), proxy.getUserDupValue("8001011234567", "TESTSP000001"));
		// A site code of 11 characters instead of 12 gets null instead of a code.
		assertNull(proxy.getUserDupValue("8001011234567", "TESTSP00001"));
	}

	@Test
	public void theGPinProxyTestCommandPrintsTheAuthRequestPage() throws Exception {
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			// Even with a trailing slash on the context path, the command still prints a page that
			// posts to the IdP.
			GPinProxyTest.main(new String[] { "127.0.0.1:" + port, "/G-PIN_Client/", "15000" });
		} finally {
			System.setOut(stdout);
		}
		assertEquals("http://localhost:9903/idp/sso", action(printed.toString("UTF-8")));
	}
}
