/*
 * Starts the client web app from src/main/webapp in Jetty on a free port, points a GPinProxy at it
 * with Init, and starts the IdP server on port 9903 with the web app's metadata. All tests in the
 * class share these static objects. Each test calls the proxy the way its users do and then
 * inspects the result. Request pages are parsed for their form action and SAMLRequest, and the
 * decoded XML is checked against the SP certificate. Responses built by the IdP server are fed
 * back to parseSAMLResponse or getUserAttributes.
 */
package gov.valnotro.gpin.sp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import gov.valnotro.gpin.sp.proxy.GPinProxy;
import gov.valnotro.gpin.sp.proxy.GPinProxyTest;
import gov.valnotro.gpin.sp.proxy.GpinSPException;
import gov.valnotro.gpin.stub.idp.IdPServer;
import gov.valnotro.gpin.util.dupcheck.GPinDupCheckUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The client web app (Initialize, SPStub, SPStubExt from WEB-INF/web.xml) in Jetty, called as its
 * users call it: through the 004 remote proxy.
 */
public class WebAppTest {

	/**
	 * This path is relative to the working directory, so these tests run from the 002_sp module
	 * folder. MetadataGenerateMainTest copies its inputs from the same path.
	 */
	static final String WEB_INF = "src/main/webapp/WEB-INF";
	static Server server;
	static int port;
	static GPinProxy proxy;
	static IdPServer idp;
	/**
	 * These are the attribute values that the IdP server hands out for the login. They are looked
	 * up by name, so the order of Map.of does not matter.
	 */
	static final Map<String, String> USER = Map.of("realName", "홍길동", "birthDate", "19800101", "sex", "M", "nationalInfo", "0");
	/**
	 * parseSAMLResponse and getUserAttributes return one value for each of these names, in this
	 * order. For example, index 2 holds virtualNo.
	 */
	static final String[] NAMES = { "realName", "birthDate", "virtualNo", "dupInfo", "status" };

	@BeforeClass
	public static void startWebApp() throws Exception {
		// Port 0 picks a free port. The real port is read back from the first connector after
		// start.
		server = new Server(0);
		WebAppContext webapp = new WebAppContext("src/main/webapp", "/G-PIN_Client");
		// With parent loader priority, the web app loads classes from the test class path first,
		// so the app and the test share the same classes.
		webapp.setParentLoaderPriority(true);
		server.setHandler(webapp);
		server.start();
		port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		proxy = new GPinProxy();
		// The proxy reaches the app over HTTP at this address and context path, not inside the
		// same process.
		proxy.Init("127.0.0.1:" + port, "/G-PIN_Client", 15000);
		// The port is fixed because the request pages name localhost:9903 in their form actions,
		// as the assertions below show.
		idp = IdPServer.start(WEB_INF + "/metadata", 9903);
	}

	@AfterClass
	public static void stopWebApp() throws Exception {
		idp.stop();
		server.stop();
	}

	/** The Base64 SAMLRequest of a request page. */
	static String samlRequestValue(String page) {
		// The page writes the Base64 value as quoted chunks joined by a quote, a newline and a
		// plus. Group 1 spans every chunk up to the closing semicolon.
		Matcher m = Pattern.compile("SAMLRequest.value = ((\"[A-Za-z0-9+/=]*\"\n\\+)*\"[A-Za-z0-9+/=]*\");").matcher(page);
		assertTrue(m.find());
		// Removing each quote-newline-plus-quote joiner and then the remaining quotes leaves the
		// bare Base64. For example, "AB" newline +"CD" becomes ABCD.
		return m.group(1).replaceAll("\"\n\\+\"|\"", "");
	}

	/**
	 * Passes only if parseSAMLResponse throws a GpinSPException whose message contains why. The
	 * message is shown if that check fails.
	 */
	static void assertRefused(String samlResponse, String why) throws Exception {
		try {
			proxy.parseSAMLResponse(samlResponse, NAMES);
			fail();
		} catch (GpinSPException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(why));
		}
	}

	/** Raw HTTP/1.0 GET from the given local address. */
	static String get(String fromAddress) throws Exception {
		Socket sock = new Socket(InetAddress.getByName("127.0.0.1"), port, InetAddress.getByName(fromAddress), 0);
		try {
			OutputStream os = sock.getOutputStream();
			// HTTP/1.0 without keep-alive lets the server close the connection after the reply,
			// which is what lets readAllBytes return.
			os.write("GET /G-PIN_Client/SPStub HTTP/1.0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			os.flush();
			String reply = new String(sock.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			// The body starts after the first blank line that ends the headers. It is trimmed
			// before it is returned.
			return reply.substring(reply.indexOf("\r\n\r\n") + 4).trim();
		} finally {
			sock.close();
		}
	}

	/** The SAMLRequest that the page's script posts, as a DOM. */
	static Document samlRequest(String page) throws Exception {
		// The MIME decoder accepts line breaks inside the Base64 value.
		byte[] xml = Base64.getMimeDecoder().decode(samlRequestValue(page));
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Namespace awareness is needed for the getElementsByTagNameNS lookups and for the XML
		// signature check.
		dbf.setNamespaceAware(true);
		return dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
	}

	static String action(String page) {
		Matcher m = Pattern.compile("action=\"([^\"]*)\"").matcher(page);
		assertTrue(m.find());
		return m.group(1);
	}

	static X509Certificate spCertificate() throws Exception {
		// Loads the JKS from WEB-INF with alias sp. signedBySp checks signatures against the
		// public key of this certificate.
		KeyStore ks = KeyStore.getInstance("JKS");
		InputStream in = new FileInputStream(WEB_INF + "/keystore/sp-test.jks");
		ks.load(in, "sptest1234".toCharArray());
		in.close();
		return (X509Certificate) ks.getCertificate("sp");
	}

	static boolean signedBySp(Document doc) throws Exception {
		Element root = doc.getDocumentElement();
		// Declaring ID as an ID attribute lets the signature's same-document Reference to the root
		// element be resolved. Without it, the referenced element cannot be found.
		root.setIdAttributeNS(null, "ID", true);
		DOMValidateContext vc = new DOMValidateContext(spCertificate().getPublicKey(),
				doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0));
		return XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(vc).validate(vc);
	}

	static String child(Document doc, String localName) {
		// The "*" matches any namespace. The text of the first element with that local name is
		// returned.
		return doc.getElementsByTagNameNS("*", localName).item(0).getTextContent();
	}

	@Test
	public void answersGetOnlyToTheLocalCaller() throws Exception {
		assertEquals("Test:GET", get("127.0.0.1"));
		assertTrue(get("127.0.0.2").startsWith("EGPIN_STUB: Access denied"));
	}

	@Test
	public void makeAuthRequestPostsASignedAuthnRequestToTheIdp() throws Exception {
		// OR combines the two service bits into one mask, and the request carries it as
		// AttributeConsumingServiceIndex "12". makeAuthRequest with no argument gives "0".
		String page = proxy.makeAuthRequest(proxy.realNameServiceIndex | proxy.sexServiceIndex);
		assertEquals("http://localhost:9903/idp/sso", action(page));
		Document req = samlRequest(page);
		assertTrue(signedBySp(req));
		Element root = req.getDocumentElement();
		assertEquals("AuthnRequest", root.getLocalName());
		assertEquals("12", root.getAttribute("AttributeConsumingServiceIndex"));
		assertEquals("TESTSP000001", child(req, "Issuer"));
		assertEquals("0", samlRequest(proxy.makeAuthRequest()).getDocumentElement().getAttribute("AttributeConsumingServiceIndex"));

		// a changed request no longer checks with the SP certificate
		root.setAttribute("AttributeConsumingServiceIndex", "511");
		assertTrue(!signedBySp(req));
	}

	@Test
	public void theGPinProxyTestCommandPrintsTheAuthRequestPage() throws Exception {
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// System.out is captured in UTF-8 and restored in finally, so a failure here does not
		// leave later tests printing into the buffer.
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			GPinProxyTest.main(new String[] { "127.0.0.1:" + port, "/G-PIN_Client", "15000" });
		} finally {
			System.setOut(stdout);
		}
		assertEquals("http://localhost:9903/idp/sso", action(printed.toString("UTF-8")));
	}

	@Test
	public void makeAttributeRequestPostsAnAttributeQueryForTheVirtualNumber() throws Exception {
		// The empty name in the middle is left out: three names are given but only two Attribute
		// elements are sent.
		String page = proxy.makeAttributeRequest("VN0000000001", new String[] { "realName", "", "birthDate" });
		assertEquals("http://localhost:9903/idp/aq", action(page));
		Document req = samlRequest(page);
		assertTrue(signedBySp(req));
		assertEquals("AttributeQuery", req.getDocumentElement().getLocalName());
		assertEquals("VN0000000001", child(req, "NameID"));
		assertEquals(2, req.getElementsByTagNameNS("*", "Attribute").getLength());
	}

	@Test
	public void decodesSyncRequestsAndMakesTheirReply() throws Exception {
		String msg = Base64.getEncoder().encodeToString("VN0000000001\u0016realName\u0016홍길동".getBytes(StandardCharsets.UTF_8));
		String[] fields = proxy.decryptGpinSync(msg);
		assertEquals(3, fields.length);
		assertEquals("홍길동", fields[2]);
		assertEquals("VN0000000001\u0016OK", proxy.makeResponseSyncResponse("VN0000000001", "OK"));
	}

	@Test
	public void getUserDupValueAnswersThroughSPStubExt() throws Exception {
		// The value that comes through SPStubExt must equal the local GPinDupCheckUtil result for
		// the same pair.
		assertEquals(GPinDupCheckUtil.makeDupJoinVerifyCode("8001011234567", "TESTSP000001"),
				proxy.getUserDupValue("8001011234567", "TESTSP000001"));
		try {
			// A blank registration number ends in a GpinSPException that carries the remote
			// parameter message.
			proxy.getUserDupValue(" ", "TESTSP000001");
			fail();
		} catch (GpinSPException e) {
			assertEquals("GPIN_STUB_EXT: parameter is not correct", e.getMessage());
		}
	}

	@Test
	public void anUnknownRemoteMethodEndsInGpinSPException() throws Exception {
		try {
			// The stub does not serve sendAuthResult, so its error text comes back as the
			// exception message.
			proxy.sendAuthResult("VN0000000001", "OK", "id");
			fail();
		} catch (GpinSPException e) {
			assertEquals("GPIN_STUB: Not found methord - sendAuthResult", e.getMessage());
		}
	}

	@Test
	public void parseSAMLResponseReturnsTheUsersValuesInOrder() throws Exception {
		// With false, the IdP answers with the SAMLResponse itself. With true, as in the artifact
		// tests, it answers with an artifact.
		String response = idp.answerAuthnRequest(samlRequestValue(proxy.makeAuthRequest()), USER, false);
		String[] values = proxy.parseSAMLResponse(response, NAMES);
		assertEquals(5, values.length);
		assertEquals("홍길동", values[0]);
		assertEquals("19800101", values[1]);
		// virtualNo has 13 characters, dupInfo is not empty, and status comes back empty for this
		// login.
		assertEquals(13, values[2].length());
		assertTrue(values[3].length() > 0);
		assertEquals("", values[4]);
	}

	@Test
	public void getUserAttributesResolvesTheArtifactAtTheIdp() throws Exception {
		// Only the realName service index is asked for, so birthDate comes back as an empty
		// string.
		String artifact = idp.answerAuthnRequest(samlRequestValue(proxy.makeAuthRequest(proxy.realNameServiceIndex)), USER, true);
		String[] values = proxy.getUserAttributes(artifact, NAMES);
		assertEquals("홍길동", values[0]);
		assertEquals("", values[1]); // birthDate was not asked for
		assertEquals(13, values[2].length());
	}

	@Test
	public void refusesBrokenResponsesAndArtifacts() throws Exception {
		String request = samlRequestValue(proxy.makeAuthRequest());

		// tampered signature: the signed Response with another IssueInstant
		String xml = new String(Base64.getDecoder().decode(idp.answerAuthnRequest(request, USER, false)), StandardCharsets.UTF_8);
		// IssueInstant is changed after signing, so the signature no longer matches and the
		// response is refused with a message about the signature.
		assertRefused(Base64.getEncoder().encodeToString(
				xml.replaceFirst("IssueInstant=\"[^\"]*\"", "IssueInstant=\"2001-01-01T00:00:00Z\"").getBytes(StandardCharsets.UTF_8)), "signature");

		// validly signed, for another Destination
		assertRefused(idp.buildResponse("TESTSP000001", "http://localhost:9902/elsewhere.jsp", null, Map.of("virtualNo", "0000000000001")), "Destination");

		// non-Success status: an attribute query for a virtual number the IdP never issued
		assertRefused(idp.answerAttributeQuery(samlRequestValue(proxy.makeAttributeRequest("9999999999999", NAMES))), "status");

		// an artifact resolves once only
		String artifact = idp.answerAuthnRequest(request, USER, true);
		// The first resolution succeeds. The same artifact is refused the second time.
		proxy.getUserAttributes(artifact, NAMES);
		try {
			proxy.getUserAttributes(artifact, NAMES);
			fail();
		} catch (GpinSPException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("status"));
		}
	}
}
