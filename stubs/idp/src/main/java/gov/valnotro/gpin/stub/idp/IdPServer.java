/*
 * Stand-in for the identity provider g-pin.go.kr (a plain localhost stand-in, not the real service):
 * an HTTP server on the endpoints of the shipped g-pin.go.kr metadata, for development and tests.
 */
package gov.valnotro.gpin.stub.idp;

import com.etri.saml2.common.SAMLSignature;
import com.etri.saml2.exceptions.MetadataException;
import com.etri.saml2.imp.MetadataRepImpFile;
import com.etri.saml2.metadata.EntityDescriptor;
import com.etri.saml2.utility.XMLHelper;
import com.etri.saml2.utility.XMLStringWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import gov.valnotro.gpin.sp.proxy.Util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.LocalDate;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * POST /idp/sso (AuthnRequest: form, then SAMLResponse or SAMLart to the ACS), POST /idp/artifact
 * (SOAP ArtifactResolve), POST /idp/aq (AttributeQuery by virtualNo, index 0) and POST /idp/mypin
 * (MYPIN AttributeQuery, index 1). Requests must be signed by an SP known from the metadata folder.
 * Issued users and artifacts are kept in memory only. Test key: idp-test.p12 on the class path.
 */
public class IdPServer {

	private static final char[] PW = "idptest1234".toCharArray();
	private static final String POST = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST";
	private static final String ARTIFACT = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Artifact";
	private static final String HTML = "text/html; charset=UTF-8", TEXT = "text/plain; charset=UTF-8";
	/** AttributeConsumingServiceIndex bits, 1 << position; index 0 asks for all. */
	private static final String[] BITS = { "dupInfo", "virtualNo", "realName", "sex", "age", "birthDate",
			"nationalInfo", "authInfo", "GPIN_AQ_SERVICE_SITE_USER_CONFIRM" };
	private static final List<String> ALWAYS = List.of("virtualNo", "coInfo1", "coInfo2", "ciupdate");
	private static final SecureRandom RANDOM = new SecureRandom();

	private final IdPMessages msg;
	private final MetadataRepImpFile metadata = new MetadataRepImpFile();
	private final Map<String, Map<String, String>> users = new ConcurrentHashMap<>();
	private final Map<String, Document> artifacts = new ConcurrentHashMap<>();
	private HttpServer http;

	/** Loads the metadata folder (MetadataRepImpFile's folder is JVM-wide) and the test key; no HTTP. */
	public IdPServer(String metadataDir) throws Exception {
		MetadataRepImpFile.setMetadataDirectory(metadataDir);
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = IdPServer.class.getResourceAsStream("/idp-test.p12")) {
			ks.load(in, PW);
		}
		msg = new IdPMessages((PrivateKey) ks.getKey("idp", PW), (X509Certificate) ks.getCertificate("idp"));
	}

	/** args: [metadata folder (default 002_sp/src/main/webapp/WEB-INF/metadata)] [port (default 9903)] */
	public static void main(String[] args) throws Exception {
		String dir = args.length > 0 ? args[0] : "002_sp/src/main/webapp/WEB-INF/metadata";
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 9903;
		start(dir, port);
		System.out.println("IdP stand-in g-pin.go.kr on http://localhost:" + port + "/idp/ (metadata " + dir + ")");
	}

	/** Starts the HTTP server on localhost:port. */
	public static IdPServer start(String metadataDir, int port) throws Exception {
		IdPServer s = new IdPServer(metadataDir);
		s.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		s.http.createContext("/idp/sso", s.handler(s::sso));
		s.http.createContext("/idp/artifact", s.handler(s::resolve));
		s.http.createContext("/idp/aq", s.handler((x, b) -> s.query(x, b, false)));
		s.http.createContext("/idp/mypin", s.handler((x, b) -> s.query(x, b, true)));
		s.http.start();
		return s;
	}

	public void stop() {
		if (http != null)
			http.stop(0);
	}

	/**
	 * Answers a signed AuthnRequest for the person in fields (realName, birthDate, sex, nationalInfo):
	 * the Base64 SAMLResponse, or with artifact the SAMLart (the Response is kept for /idp/artifact).
	 */
	public String answerAuthnRequest(String samlRequestB64, Map<String, String> fields, boolean artifact) throws Exception {
		return sso(verified(samlRequestB64, "AuthnRequest"), fields == null ? Map.of() : fields, artifact)[1];
	}

	/** A signed Response (Base64) whose encrypted assertion carries attributes; NameID = virtualNo. */
	public String buildResponse(String spEntityID, String destination, String inResponseTo, Map<String, String> attributes)
			throws Exception {
		EntityDescriptor sp = metadata.getEntityDescriptor(spEntityID);
		String nameId = attributes.getOrDefault("virtualNo", "");
		return IdPMessages.toBase64(msg.response(spEntityID, sp.getEncryptionCertificate(), destination, inResponseTo,
				nameId, attributes, null, null));
	}

	/**
	 * Answers a signed AttributeQuery (Base64 Response). A NameID of more than two '|' fields is read
	 * as the MYPIN form (index 1), else as virtualNo or virtualNo|regNo (index 0). Over HTTP the
	 * endpoint decides instead: /idp/aq index 0, /idp/mypin index 1.
	 */
	public String answerAttributeQuery(String samlRequestB64) throws Exception {
		Element q = verified(samlRequestB64, "AttributeQuery");
		return query(q, Util.split(nameId(q), "|").length > 2)[1];
	}

	private interface Endpoint {
		String handle(HttpExchange x, byte[] body) throws Exception;
	}

	/** POST only; IllegalArgumentException → 400. One log line per request. */
	private HttpHandler handler(Endpoint e) {
		return x -> {
			String note;
			try {
				if ("POST".equals(x.getRequestMethod())) {
					note = e.handle(x, x.getRequestBody().readAllBytes());
				} else {
					note = "POST only";
					reply(x, 405, TEXT, note);
				}
			} catch (IllegalArgumentException ex) {
				note = ex.getMessage();
				reply(x, 400, TEXT, "Bad request: " + note);
			} catch (Exception ex) {
				note = ex.toString();
				reply(x, 500, TEXT, note);
			}
			System.out.println(Instant.now() + " [idp] " + x.getRequestMethod() + " " + x.getRequestURI().getPath()
					+ " " + x.getResponseCode() + " " + note);
			x.close();
		};
	}

	private String sso(HttpExchange x, byte[] body) throws Exception {
		Map<String, String> f = form(body);
		String req = f.get("SAMLRequest");
		if (req == null)
			throw new IllegalArgumentException("no SAMLRequest");
		req = req.replace(' ', '+').replaceAll("\\s", "");
		Element r = verified(req, "AuthnRequest");
		String binding = f.getOrDefault("binding", r.getAttribute("ProtocolBinding"));
		boolean art = binding.endsWith("HTTP-Artifact");
		// A filled-in form is taken at its word: the posted name, birth date, sex and nationality
		// become the person with no authentication, whereas the real G-PIN service verifies the
		// person before answering.
		if (f.getOrDefault("realName", "").isBlank()) {
			reply(x, 200, HTML, formPage(req, art));
			return "form for " + issuer(r);
		}
		String[] a = sso(r, f, art);
		reply(x, 200, HTML, postPage(a[0], art ? "SAMLart" : "SAMLResponse", a[1]));
		return (art ? "SAMLart" : "SAMLResponse") + " for " + issuer(r) + " to " + a[0];
	}

	/** {ACS, SAMLResponse or SAMLart} */
	private String[] sso(Element r, Map<String, String> f, boolean art) throws Exception {
		EntityDescriptor sp = spOf(r);
		String acs = acs(r, sp);
		Map<String, String> user = new LinkedHashMap<>();
		for (String n : new String[] { "realName", "birthDate", "sex", "nationalInfo" })
			user.put(n, f.getOrDefault(n, "").trim());
		String vno = number("virtualNo|" + user.get("realName") + "|" + user.get("birthDate") + "|" + user.get("sex"));
		user.put("virtualNo", vno);
		user.put("age", age(user.get("birthDate")));
		user.put("authInfo", "0");
		user.put("GPIN_AQ_SERVICE_SITE_USER_CONFIRM", "Y");
		users.put(vno, user);
		String ix = r.getAttribute("AttributeConsumingServiceIndex").trim();
		int index = ix.matches("[0-9]+") ? Integer.parseInt(ix) : 0;
		Map<String, String> attrs = new LinkedHashMap<>();
		for (Map.Entry<String, String> e : computed(user, sp.getEntityID()).entrySet()) {
			int bit = List.of(BITS).indexOf(e.getKey());
			if (index == 0 || ALWAYS.contains(e.getKey()) || bit >= 0 && (index & 1 << bit) != 0)
				attrs.put(e.getKey(), e.getValue());
		}
		Document resp = msg.response(sp.getEntityID(), sp.getEncryptionCertificate(), acs, r.getAttribute("ID"), vno, attrs,
				null, null);
		return new String[] { acs, art ? artifact(resp) : IdPMessages.toBase64(resp) };
	}

	/** Base64 of 0x0004, endpoint index 0, SHA-1("g-pin.go.kr"), 20-byte handle. */
	private String artifact(Document resp) throws Exception {
		byte[] a = new byte[44], handle = new byte[20];
		a[1] = 4;
		System.arraycopy(MessageDigest.getInstance("SHA-1").digest(IdPMessages.IDP_ID.getBytes(StandardCharsets.UTF_8)), 0, a, 4, 20);
		String s;
		do { // the SP URL-decodes the artifact once more, which would turn a '+' into a space
			RANDOM.nextBytes(handle);
			System.arraycopy(handle, 0, a, 24, 20);
			s = Base64.getEncoder().encodeToString(a);
		} while (s.indexOf('+') >= 0);
		artifacts.put(HexFormat.of().formatHex(handle), resp);
		return s;
	}

	private String resolve(HttpExchange x, byte[] body) throws Exception {
		Element ar;
		try {
			NodeList l = XMLHelper.parse(new ByteArrayInputStream(body)).getElementsByTagNameNS(IdPMessages.SAMLP, "ArtifactResolve");
			ar = (Element) l.item(0);
		} catch (Exception e) {
			throw new IllegalArgumentException("not XML");
		}
		if (ar == null)
			throw new IllegalArgumentException("no samlp:ArtifactResolve");
		verify(ar);
		Element art = XMLHelper.getChild(ar, "Artifact");
		Document kept = null;
		try {
			byte[] a = Base64.getMimeDecoder().decode(art.getTextContent().trim().replace(' ', '+'));
			if (a.length == 44 && a[0] == 0 && a[1] == 4)
				kept = artifacts.remove(HexFormat.of().formatHex(a, 24, 44));
		} catch (RuntimeException e) {
			// no or broken artifact: not found
		}
		reply(x, 200, "text/xml; charset=UTF-8", new XMLStringWriter().write(msg.artifactResponse(ar.getAttribute("ID"), kept)));
		return (kept == null ? "unknown or used artifact" : "artifact resolved") + " for " + issuer(ar);
	}

	private String query(HttpExchange x, byte[] body, boolean mypin) throws Exception {
		String req = form(body).get("SAMLRequest");
		if (req == null)
			throw new IllegalArgumentException("no SAMLRequest");
		Element q = verified(req, "AttributeQuery");
		String[] a = query(q, mypin);
		reply(x, 200, HTML, postPage(a[0], "SAMLResponse", a[1]));
		return "SAMLResponse (" + a[2] + ") for " + issuer(q) + " to " + a[0];
	}

	/** {ACS, SAMLResponse, log note} */
	private String[] query(Element q, boolean mypin) throws Exception {
		EntityDescriptor sp = spOf(q);
		String[] p = Util.split(nameId(q), "|");
		Map<String, String> attrs = null;
		String vno = p[0].trim(), sub = "UnknownPrincipal", message;
		if (mypin) { // MYPIN번호|SP코드|인증요청방법|실명|생년월일|MYPIN패스워드
			String method = at(p, 2);
			String need = method.equals("01") ? at(p, 3) : method.equals("02") ? at(p, 4) : method.equals("03") ? at(p, 5) : "";
			// Only the number check and the presence of the method's value are tested; the name,
			// birth date or password is never compared, whereas the real MYPIN service verifies
			// it.
			if (!Util.resNoCheck(p[0])) {
				message = "MYPIN 번호 유효성 검증 실패";
			} else if (need.isBlank()) {
				sub = "AuthnFailed";
				message = "인증요청방법 " + method + " 에 필요한 값이 없음";
			} else {
				vno = number("mypin|" + p[0].replaceAll("[^0-9]", ""));
				attrs = computed(Map.of("virtualNo", vno), sp.getEntityID());
				attrs.put("status", "00");
				message = "MYPIN ok";
			}
		} else {
			Map<String, String> user = users.get(vno);
			message = "알 수 없는 가상식별번호 " + vno;
			if (user != null) {
				Map<String, String> all = computed(user, sp.getEntityID());
				attrs = new LinkedHashMap<>();
				for (Element e : XMLHelper.getChildren(q, "Attribute"))
					if (all.containsKey(e.getAttribute("Name")))
						attrs.put(e.getAttribute("Name"), all.get(e.getAttribute("Name")));
				attrs = attrs.isEmpty() && XMLHelper.getChildren(q, "Attribute").isEmpty() ? all : attrs;
				message = "user " + vno;
			}
		}
		String acs = acs(q, sp);
		Document resp = msg.response(sp.getEntityID(), sp.getEncryptionCertificate(), acs, q.getAttribute("ID"), vno, attrs,
				sub, attrs == null ? message : null);
		return new String[] { acs, IdPMessages.toBase64(resp), message };
	}

	/** The user plus dupInfo (per person and SP), coInfo1/coInfo2 (per person) and ciupdate. */
	private static Map<String, String> computed(Map<String, String> user, String sp) throws Exception {
		Map<String, String> m = new LinkedHashMap<>(user);
		String v = user.get("virtualNo");
		m.put("dupInfo", digest("dupInfo|" + v + "|" + sp));
		m.put("coInfo1", digest("coInfo1|" + v));
		m.put("coInfo2", digest("coInfo2|" + v));
		m.put("ciupdate", "1");
		return m;
	}

	private Element verified(String b64, String kind) throws Exception {
		Element root;
		try {
			root = IdPMessages.parse(b64).getDocumentElement();
		} catch (Exception e) {
			throw new IllegalArgumentException("SAMLRequest is not Base64 XML");
		}
		if (!kind.equals(root.getLocalName()) || !IdPMessages.SAMLP.equals(root.getNamespaceURI()))
			throw new IllegalArgumentException("expected samlp:" + kind + ", got " + root.getNodeName());
		verify(root);
		return root;
	}

	private void verify(Element root) {
		if (!SAMLSignature.verify(root, spOf(root).getSigningCertificate()))
			throw new IllegalArgumentException("bad or missing signature of " + issuer(root));
	}

	private EntityDescriptor spOf(Element root) {
		try {
			EntityDescriptor ed = metadata.getEntityDescriptor(issuer(root));
			if (ed.isSPSSODescriptor())
				return ed;
		} catch (MetadataException e) { // below
		}
		throw new IllegalArgumentException("unknown SP " + issuer(root));
	}

	private static String acs(Element r, EntityDescriptor sp) {
		String url = r.getAttribute("AssertionConsumerServiceURL").trim();
		return url.isEmpty() ? sp.getSPSSODescriptor().getAssertionConsumerService(0).getLocation() : url;
	}

	private static String issuer(Element root) {
		Element i = XMLHelper.getChild(root, "Issuer");
		return i == null ? "" : i.getTextContent().trim();
	}

	private static String nameId(Element q) {
		NodeList l = q.getElementsByTagNameNS(IdPMessages.SAML, "NameID");
		return l.getLength() == 0 ? "" : l.item(0).getTextContent().trim();
	}

	private static String at(String[] p, int i) {
		return i < p.length ? p[i] : "";
	}

	/** 13 digits from a hash. */
	private static String number(String s) throws Exception {
		BigInteger h = new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)));
		return String.format("%013d", h.mod(BigInteger.TEN.pow(13)));
	}

	private static String digest(String s) throws Exception {
		return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)));
	}

	private static String age(String birth) {
		try {
			return String.valueOf(Period.between(LocalDate.parse(birth, DateTimeFormatter.BASIC_ISO_DATE), LocalDate.now()).getYears());
		} catch (RuntimeException e) {
			return "";
		}
	}

	private static Map<String, String> form(byte[] body) {
		Map<String, String> m = new HashMap<>();
		for (String p : new String(body, StandardCharsets.UTF_8).split("&")) {
			int i = p.indexOf('=');
			if (i > 0)
				m.put(URLDecoder.decode(p.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8));
		}
		return m;
	}

	private static void reply(HttpExchange x, int code, String type, String text) throws IOException {
		byte[] b = text.getBytes(StandardCharsets.UTF_8);
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(code, b.length);
		x.getResponseBody().write(b);
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static String formPage(String req, boolean art) {
		return "<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>G-PIN 본인확인 (로컬 테스트용)</title></head><body>\n"
				+ "<h3>G-PIN 본인확인 - 로컬 테스트용 IdP (실제 서비스가 아님)</h3>\n"
				+ "<form method=\"post\" action=\"/idp/sso\">\n"
				+ "<input type=\"hidden\" name=\"SAMLRequest\" value=\"" + esc(req) + "\">\n"
				+ "<p>성명 <input name=\"realName\" required></p>\n"
				+ "<p>생년월일 <input name=\"birthDate\" placeholder=\"YYYYMMDD\" pattern=\"[0-9]{8}\" required></p>\n"
				+ "<p>성별 <select name=\"sex\"><option value=\"M\">남 (M)</option><option value=\"F\">여 (F)</option></select></p>\n"
				+ "<p>내외국인 <select name=\"nationalInfo\"><option value=\"0\">내국인 (0)</option><option value=\"1\">외국인 (1)</option></select></p>\n"
				+ "<p>응답 방식 <select name=\"binding\"><option value=\"" + POST + "\"" + (art ? "" : " selected") + ">HTTP-POST</option>"
				+ "<option value=\"" + ARTIFACT + "\"" + (art ? " selected" : "") + ">HTTP-Artifact</option></select></p>\n"
				+ "<input type=\"submit\" value=\"인증\">\n</form></body></html>\n";
	}

	private static String postPage(String acs, String name, String value) {
		return "<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>G-PIN 인증 결과 전달</title></head>\n"
				+ "<body onload=\"document.forms[0].submit()\">\n<form method=\"post\" action=\"" + esc(acs) + "\">\n"
				+ "<input type=\"hidden\" name=\"" + name + "\" value=\"" + esc(value) + "\">\n"
				+ "<p>인증 결과를 서비스 제공자(SP)로 보냅니다. 자동으로 넘어가지 않으면 버튼을 누르세요.</p>\n"
				+ "<input type=\"submit\" value=\"계속\">\n</form></body></html>\n";
	}
}
