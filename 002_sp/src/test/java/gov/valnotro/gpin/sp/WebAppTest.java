package gov.valnotro.gpin.sp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import gov.valnotro.gpin.sp.proxy.GPinProxy;
import gov.valnotro.gpin.sp.proxy.GpinSPException;
import gov.valnotro.gpin.util.dupcheck.GPinDupCheckUtil;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Base64;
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

	static final String WEB_INF = "src/main/webapp/WEB-INF";
	static Server server;
	static int port;
	static GPinProxy proxy;

	@BeforeClass
	public static void startWebApp() throws Exception {
		server = new Server(0);
		WebAppContext webapp = new WebAppContext("src/main/webapp", "/G-PIN_Client");
		webapp.setParentLoaderPriority(true);
		server.setHandler(webapp);
		server.start();
		port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		proxy = new GPinProxy();
		proxy.Init("127.0.0.1:" + port, "/G-PIN_Client", 15000);
	}

	@AfterClass
	public static void stopWebApp() throws Exception {
		server.stop();
	}

	/** Raw HTTP/1.0 GET from the given local address. */
	static String get(String fromAddress) throws Exception {
		Socket sock = new Socket(InetAddress.getByName("127.0.0.1"), port, InetAddress.getByName(fromAddress), 0);
		try {
			OutputStream os = sock.getOutputStream();
			os.write("GET /G-PIN_Client/SPStub HTTP/1.0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			os.flush();
			String reply = new String(sock.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			return reply.substring(reply.indexOf("\r\n\r\n") + 4).trim();
		} finally {
			sock.close();
		}
	}

	/** The SAMLRequest that the page's script posts, as a DOM. */
	static Document samlRequest(String page) throws Exception {
		Matcher m = Pattern.compile("SAMLRequest.value = \"(.*?)\";", Pattern.DOTALL).matcher(page);
		assertTrue(m.find());
		byte[] xml = Base64.getMimeDecoder().decode(m.group(1).replaceAll("\"\\r?\\n\\+\"", ""));
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		return dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
	}

	static String action(String page) {
		Matcher m = Pattern.compile("action=\"([^\"]*)\"").matcher(page);
		assertTrue(m.find());
		return m.group(1);
	}

	static X509Certificate spCertificate() throws Exception {
		KeyStore ks = KeyStore.getInstance("JKS");
		InputStream in = new FileInputStream(WEB_INF + "/keystore/sp-test.jks");
		ks.load(in, "sptest1234".toCharArray());
		in.close();
		return (X509Certificate) ks.getCertificate("sp");
	}

	static boolean signedBySp(Document doc) throws Exception {
		Element root = doc.getDocumentElement();
		root.setIdAttributeNS(null, "ID", true);
		DOMValidateContext vc = new DOMValidateContext(spCertificate().getPublicKey(),
				doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0));
		return XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(vc).validate(vc);
	}

	static String child(Document doc, String localName) {
		return doc.getElementsByTagNameNS("*", localName).item(0).getTextContent();
	}

	@Test
	public void answersGetOnlyToTheLocalCaller() throws Exception {
		assertEquals("Test:GET", get("127.0.0.1"));
		assertTrue(get("127.0.0.2").startsWith("EGPIN_STUB: Access denied"));
	}

	@Test
	public void makeAuthRequestPostsASignedAuthnRequestToTheIdp() throws Exception {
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
	public void makeAttributeRequestPostsAnAttributeQueryForTheVirtualNumber() throws Exception {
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
		assertEquals(GPinDupCheckUtil.makeDupJoinVerifyCode("8001011234567", "TESTSP000001"),
				proxy.getUserDupValue("8001011234567", "TESTSP000001"));
		try {
			proxy.getUserDupValue(" ", "TESTSP000001");
			fail();
		} catch (GpinSPException e) {
			assertEquals("GPIN_STUB_EXT: parameter is not correct", e.getMessage());
		}
	}

	@Test
	public void anUnknownRemoteMethodEndsInGpinSPException() throws Exception {
		try {
			proxy.sendAuthResult("VN0000000001", "OK", "id");
			fail();
		} catch (GpinSPException e) {
			assertEquals("GPIN_STUB: Not found methord - sendAuthResult", e.getMessage());
		}
	}
}
