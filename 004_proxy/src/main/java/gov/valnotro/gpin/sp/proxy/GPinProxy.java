/*
 * Client side of a remote-call bridge. Each public method packs its arguments into a form-encoded
 * HTTP/1.0 POST, sends it over a plain socket to the configured host and port under the SPStub or
 * SPStubExt path, and turns the reply back into a string or string array. Host, port, context
 * path, timeout and log level are copied from GPinProxyContext in the constructor, and the Init
 * methods can override them before any call is made. A reply must start with S for success or E
 * for a remote error; anything else, including a non-200 status, raises GpinCommException. Methods
 * that return arrays split the reply on the character with code 22.
 */
package gov.valnotro.gpin.sp.proxy;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;

public class GPinProxy {
	
	// SP service feature bit flags
	public final int basicServiceIndex = 0;
	/**
	 * The flags are distinct powers of two, so they can be OR-ed: dupInfoServiceIndex |
	 * realNameServiceIndex is 1 | 4 = 5, which makeAuthRequest(int) would send as the text 5.
	 */
	public final int dupInfoServiceIndex = 1 << 0;
	public final int virtualNoServiceIndex = 1 << 1;
	public final int realNameServiceIndex = 1 << 2;
	public final int sexServiceIndex = 1 << 3;
	public final int ageServiceIndex = 1 << 4;  
	public final int birthDateServiceIndex = 1 << 5;  
	public final int nationalInfoServiceIndex = 1 << 6; 
	public final int authInfoServiceIndex = 1 << 7; 
	public final int SITE_USER_CONFIRM_ServiceIndex = 1 << 8; 
	
	private String logLevel;
	private String addr;
	private String gpinClientContext;
	private int port;
	/**
	 * Read timeout in milliseconds, applied to every socket this class opens; the default comes
	 * from GPIN_CLIENT_TIMEOUT, which is 15000.
	 */
	private int sockTimeout;

	public int getSockTimeout() {
		return sockTimeout;
	}
	public void setSockTimeout(int sockTimeout) {
		this.sockTimeout = sockTimeout;
	}


	// constructor
	public GPinProxy() {
		
		// Port and timeout are stored in the context as text and parsed here, so a non-numeric
		// value throws NumberFormatException at construction.
		logLevel = GPinProxyContext.getInstance().getGPIN_PROXY_LOG_LEVEL();
		addr = GPinProxyContext.getInstance().getGPIN_CLIENT_HOST();
		gpinClientContext = GPinProxyContext.getInstance().getGPIN_CLIENT_CONTEXT();
		port = Integer.parseInt(GPinProxyContext.getInstance().getGPIN_CLIENT_PORT());
		sockTimeout = Integer.parseInt(GPinProxyContext.getInstance().getGPIN_CLIENT_TIMEOUT());	
	}
	
	
	public void Init(String addr, int sockTimeout) {
		// Init(addr) runs first, so host and port are replaced before the timeout; the
		// three-argument overload does the same and also swaps the context path that is put in
		// front of SPStub and SPStubExt.
		this.Init(addr);
		this.sockTimeout = sockTimeout;
	}

	public void Init(String addr, String gpinClientContext, int sockTimeout) {
		this.Init(addr);
		this.gpinClientContext = gpinClientContext;
		this.sockTimeout = sockTimeout;
	}
	
	public void Init(String addr) {
		// address is given as host:port
		String addrs[] = Util.split(addr, ":");
		// Expects host:port; for example, localhost:9901 gives addr localhost and port 9901, and
		// the port part is parsed with Integer.parseInt.
		this.addr = addrs[0];
		port = Integer.parseInt(addrs[1]);
	}

	/**
	 * Strips every char with code 32 or below (space, tab, CR, LF and other control chars) from
	 * both ends. Null or empty input gives empty, and an all-blank string also gives empty,
	 * because i reaches the length and substring(i, j + 1) is then empty.
	 */
	private String trimAll(String s) {
		if (s == null || s.equals("")) {
			return "";
		}
		char ss[] = s.toCharArray();
		int i, j;
		for (i = 0; i < ss.length; i++) {
			if (ss[i] > 32) {
				break;
			}
		}
		for (j = ss.length - 1; j >= i; j--) {
			if (ss[j] > 32) {
				break;
			}
		}

		return s.substring(i, j + 1);
	}

	/* for GPin */
	private String sendGpinProxy(String name, String[] args) throws Exception {

		SimpleDateFormat formatter = null;
		Date startDate = null;
		
		if(logLevel.equals(GPinProxyContext.GPIN_PROXY_LOG_LEVEL_DEBUG)){
			formatter = new SimpleDateFormat ("yyyy.MM.dd G 'at' hh:mm:ss.SSS");
			startDate= new Date();
			System.out.println("");
			System.out.println("");
			System.out.println("TTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTT [GPinProxy.sendGpinProxy()] START - "+formatter.format(startDate));
			
		}
		
		InputStream istm;
		OutputStream ostm;
		String header;
		Socket sock;
		String sbody = "";
		String pageName;

		pageName = gpinClientContext + "/SPStub";

		// The service path is the configured context plus /SPStub; HTTP/1.0 lets the reply be read
		// until the server closes the connection.
		pageName = "POST " + pageName + " HTTP/1.0\r\n"
				+ "Accept: */*\r\n"
				+ "Content-Type: application/x-www-form-urlencoded; charset=utf-8\r\n";

		String sendParam = "remoteMethod=" + name;

		// Parameters go as remoteMethod=name, followed by arg0, arg1 and so on in array order,
		// with each value URL-encoded; a null args array sends only remoteMethod.
		if (args != null) {
			if (name.equals("parseSAMLResponse")) {
				// SAMLResponse is also sent as its own parameter
				sendParam += "&SAMLResponse=" + Util.urlEncode(args[0]);
			}
			for (int i = 0; i < args.length; i++) {
				sendParam += "&arg" + i + "=" + Util.urlEncode(args[i]);
			}
		}
		byte[] binMessage = sendParam.getBytes();
		// Content-Length is taken from the same byte array that is written after the header, so
		// the two agree; the trailing double CRLF supplies the blank line that ends the header.
		header = pageName + "Content-Length: " + binMessage.length + "\r\n\r\n";

		if(logLevel.equals(GPinProxyContext.GPIN_PROXY_LOG_LEVEL_DEBUG)){
			System.out.println("--------------------------------------------------Send");
			System.out.println(header);
			System.out.println(sendParam);
			System.out.println("");
		}

		sock = null;
		try {
			sock = new Socket(addr, port);
			// A read that waits longer than sockTimeout milliseconds throws
			// SocketTimeoutException, which escapes this method after the finally block closes the
			// socket; a value of zero waits forever.
			sock.setSoTimeout(getSockTimeout());

			ostm = sock.getOutputStream();
			istm = sock.getInputStream();

			ostm.write(header.getBytes());
			ostm.write(binMessage);
			ostm.flush();

			////////////////////////////////////////////////////
			// Recv message parsing HTTP protocol

			ByteArrayOutputStream ins = new ByteArrayOutputStream();

			int ch = 0;
			byte[] line;
			String lines;
			int httpStatusCode = 0;
			String charset = "";

			String contentType;
			String[] cts;

			boolean isHeader = true;
			
			if(logLevel.equals(GPinProxyContext.GPIN_PROXY_LOG_LEVEL_DEBUG)){
				System.out.println("--------------------------------------------------Recv");
			}

			// Reads byte by byte until end of stream. While in the header, each line is collected
			// in ins, examined at its newline and then cleared. After the blank line ins is no
			// longer reset, so it ends up holding exactly the body.
			do {
				ch = istm.read();
				if (ch < 0)
					break;
				ins.write(ch);

				if (isHeader) {
					if (ch == '\n') {
						line = ins.toByteArray();
						lines = new String(line);
						if (isHeader) {
							
							if (lines.startsWith("HTTP")) {
								// A status line such as HTTP/1.0 200 OK splits on spaces with 200
								// at index 1.
								httpStatusCode = Integer.parseInt(Util.split(
										lines, ' ')[1]);
								if(logLevel.equals(GPinProxyContext.GPIN_PROXY_LOG_LEVEL_DEBUG)){
									System.out.println("->>httpStatusCode:"
											+ httpStatusCode);
								}
							} 
							else if (lines.startsWith("Content-Type:")) {
								// Skips the 13 characters of Content-Type:. For " text/plain;
								// charset=utf-8\r\n" the split on ';' gives two parts; the second
								// loses " charset=", and trimAll removes the trailing CRLF,
								// leaving utf-8. A header name in other letter case, or a value
								// with more than one ';', leaves charset empty.
								contentType = lines.substring(13);
								cts = Util.split(contentType, ';');
								if (cts.length == 2
										&& cts[1].startsWith(" charset=")) {
									charset = trimAll(cts[1].substring(9));
								} else if (cts.length == 2
										&& cts[1].startsWith("charset=")) {
									charset = trimAll(cts[1].substring(8));
								}

								if(logLevel.equals(GPinProxyContext.GPIN_PROXY_LOG_LEVEL_DEBUG)){
									System.out.println("->>charset:" + charset
											+ "<<<");
								}
							}
							
							if(logLevel.equals(GPinProxyContext.GPIN_PROXY_LOG_LEVEL_DEBUG)){
								System.out.println(lines);
							}
						}
						// blank line ends the header
						if (lines.startsWith("\r\n")) {
							isHeader = false;
						}
						// This reset also runs on the blank line itself, so the CRLF that ends the
						// header is not left at the front of the body.
						ins.reset();
					}
				}
			} while (ch >= 0);

			byte[] body = ins.toByteArray();

			// With no charset in the reply, the body is decoded with the platform default; an
			// unknown charset name makes the String constructor throw
			// UnsupportedEncodingException.
			if (charset.length() > 0) {
				sbody = new String(body, charset.toUpperCase());
			} else {
				sbody = new String(body);
			}

			if (logLevel.equals(GPinProxyContext.GPIN_PROXY_LOG_LEVEL_DEBUG)) {
				System.out.println("body: " + sbody);
			}

			// Status is checked before the S/E prefix, so an E-prefixed body under a non-200
			// status is reported as GpinCommException with the whole body. A reply with no status
			// line leaves the code at 0 and fails here too.
			if (httpStatusCode != 200) {
				throw new GpinCommException(
						"SP Communication error - Http status " + httpStatusCode
								+ "\r\n" + sbody);
			}
			// A leading E means the remote side reported an error, and the text after it becomes
			// the GpinSPException message; success requires a leading S, which the return below
			// drops.
			if (sbody.startsWith("E")) {
				throw new GpinSPException(sbody.substring(1));
			}
			if (!sbody.startsWith("S")) {
				throw new GpinCommException(
						"SP Communication error - unknown return\r\n" + sbody);
			}
		}

		finally {
			// Runs on success and on every exception path, including timeouts and the prefix
			// errors above.
			if (sock != null) {
				sock.close();
			}
		}

		if(logLevel.equals(GPinProxyContext.GPIN_PROXY_LOG_LEVEL_DEBUG)){
			System.out.println("");
		}
		
		// S Header 삭제
		return sbody.substring(1);
	}
	
	/*
	 * SPSTubExt 연동 함수
	 */
	private String sendGpinProxyExt(String name, String[] args) throws Exception {
		
		// Request and reply handling match sendGpinProxy, except that this posts to the SPStubExt
		// path, prints no debug timing lines, and trims the reply before dropping the S.
		InputStream istm;
		OutputStream ostm;
		String header;
		Socket sock;
		String sbody = "";
		String pageName;

		pageName = gpinClientContext + "/SPStubExt";

		pageName = "POST " + pageName + " HTTP/1.0\r\n"
				+ "Accept: */*\r\n"
				+ "Content-Type: application/x-www-form-urlencoded; charset=utf-8\r\n";

		String sendParam = "remoteMethod=" + name;

		if (args != null) {
			if (name.equals("parseSAMLResponse")) {
				// SAMLResponse is also sent as its own parameter
				sendParam += "&SAMLResponse=" + Util.urlEncode(args[0]);
			}
			for (int i = 0; i < args.length; i++) {
				sendParam += "&arg" + i + "=" + Util.urlEncode(args[i]);
			}
		}
		byte[] binMessage = sendParam.getBytes();
		header = pageName + "Content-Length: " + binMessage.length + "\r\n\r\n";

		if(logLevel.equals(GPinProxyContext.GPIN_PROXY_LOG_LEVEL_DEBUG)){
			System.out.println("--------------------------------------------------Send");
			System.out.println(header);
			System.out.println(sendParam);
			System.out.println("");
		}

		sock = null;
		try {
			sock = new Socket(addr, port);
			sock.setSoTimeout(getSockTimeout());

			ostm = sock.getOutputStream();
			istm = sock.getInputStream();

			ostm.write(header.getBytes());
			ostm.write(binMessage);
			ostm.flush();

			////////////////////////////////////////////////////
			// Recv message parsing HTTP protocol

			ByteArrayOutputStream ins = new ByteArrayOutputStream();

			int ch = 0;
			byte[] line;
			String lines;
			int httpStatusCode = 0;
			String charset = "";

			String contentType;
			String[] cts;

			boolean isHeader = true;
			
			if(logLevel.equals(GPinProxyContext.GPIN_PROXY_LOG_LEVEL_DEBUG)){
				System.out.println("--------------------------------------------------Recv");
			}

			do {
				ch = istm.read();
				if (ch < 0)
					break;
				ins.write(ch);

				if (isHeader) {
					if (ch == '\n') {
						line = ins.toByteArray();
						lines = new String(line);
						if (isHeader) {
							
							if (lines.startsWith("HTTP")) {
								httpStatusCode = Integer.parseInt(Util.split(
										lines, ' ')[1]);
								if(logLevel.equals(GPinProxyContext.GPIN_PROXY_LOG_LEVEL_DEBUG)){
									System.out.println("->>httpStatusCode:"
											+ httpStatusCode);
								}
							} 
							else if (lines.startsWith("Content-Type:")) {
								contentType = lines.substring(13);
								cts = Util.split(contentType, ';');
								if (cts.length == 2
										&& cts[1].startsWith(" charset=")) {
									charset = trimAll(cts[1].substring(9));
								} else if (cts.length == 2
										&& cts[1].startsWith("charset=")) {
									charset = trimAll(cts[1].substring(8));
								}

								if(logLevel.equals(GPinProxyContext.GPIN_PROXY_LOG_LEVEL_DEBUG)){
									System.out.println("->>charset:" + charset
											+ "<<<");
								}
							}
							
							if(logLevel.equals(GPinProxyContext.GPIN_PROXY_LOG_LEVEL_DEBUG)){
								System.out.println(lines);
							}
						}
						// blank line ends the header
						if (lines.startsWith("\r\n")) {
							isHeader = false;
						}
						ins.reset();
					}
				}
			} while (ch >= 0);

			byte[] body = ins.toByteArray();

			if (charset.length() > 0) {
				sbody = new String(body, charset.toUpperCase());
			} else {
				sbody = new String(body);
			}

			if (logLevel.equals(GPinProxyContext.GPIN_PROXY_LOG_LEVEL_DEBUG)) {
				System.out.println("body: " + sbody);
			}

			if (httpStatusCode != 200) {
				throw new GpinCommException(
						"SP Communication error - Http status " + httpStatusCode
								+ "\r\n" + sbody);
			}
			if (sbody.startsWith("E")) {
				throw new GpinSPException(sbody.substring(1));
			}
			if (!sbody.startsWith("S")) {
				throw new GpinCommException(
						"SP Communication error - unknown return\r\n" + sbody);
			}
		}

		finally {
			if (sock != null) {
				sock.close();
			}
		}

		// The S check above guarantees the first char is S, so trim only removes trailing
		// whitespace; for example, "Sabc\r\n" returns abc, where sendGpinProxy would return
		// "abc\r\n".
		return sbody == null ? "" : sbody.trim().substring(1); 
	}	
	
	/**
	 * Splits a reply into fields on the character with code 22; a null input gives null.
	 */
	private String[] retStringToStringArray(String retStr) {
		if (retStr == null)
			return null;
		return Util.split(retStr, (char) 22);
	}

	/**
	 * Sends the SAML response as arg0 followed by the requested attribute names; for example,
	 * names {a, b} give args {response, a, b}. Because of this method name, sendGpinProxy also
	 * adds the response under the SAMLResponse parameter. AttrNames must be non-null, and the
	 * reply comes back split into an array.
	 */
	public String[] parseSAMLResponse(String samlResponse, String[] AttrNames)
			throws Exception {

		SimpleDateFormat formatter = null;
		Date startDate = null;
		
		if(logLevel.equals(GPinProxyContext.GPIN_PROXY_LOG_LEVEL_DEBUG)){
			formatter = new SimpleDateFormat ("yyyy.MM.dd G 'at' hh:mm:ss.SSS");
			startDate= new Date();
			System.out.println("");
			System.out.println("");
			System.out.println("TTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTT [GPinProxy.parseSAMLResponse()] START - "+formatter.format(startDate));
			System.out.println("TTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTT [GPinProxy.parseSAMLResponse()] Call sendGpinProxy()");
		}
		
		String args[] = new String[AttrNames.length + 1];

		args[0] = samlResponse;
		System.arraycopy(AttrNames, 0, args, 1, AttrNames.length);
		
		if(logLevel.equals(GPinProxyContext.GPIN_PROXY_LOG_LEVEL_DEBUG)){
			System.out.println("");
		}

		return retStringToStringArray(sendGpinProxy("parseSAMLResponse", args));

	}

	/**
	 * Uses the same argument layout as parseSAMLResponse with the artifact first, but no
	 * SAMLResponse parameter is added; the reply is split into an array.
	 */
	public String[] getUserAttributes(String artifact, String[] AttrNames)
			throws Exception {

		SimpleDateFormat formatter = null;
		Date startDate = null;
		
		if(logLevel.equals(GPinProxyContext.GPIN_PROXY_LOG_LEVEL_DEBUG)){
			formatter = new SimpleDateFormat ("yyyy.MM.dd G 'at' hh:mm:ss.SSS");
			startDate= new Date();
			System.out.println("");
			System.out.println("");
			System.out.println("TTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTT [GPinProxy.getUserAttributes()] START - "+formatter.format(startDate));
			System.out.println("TTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTT [GPinProxy.getUserAttributes()] Call sendGpinProxy()");
		}
		
		String args[] = new String[AttrNames.length + 1];

		args[0] = artifact;
		System.arraycopy(AttrNames, 0, args, 1, AttrNames.length);

		if(logLevel.equals(GPinProxyContext.GPIN_PROXY_LOG_LEVEL_DEBUG)){
			System.out.println("");
		}
		
		return retStringToStringArray(sendGpinProxy("getUserAttributes", args));

	}
	
	/**
	 * Sends svcIdx as decimal text in arg0 of requestAuth and returns the reply with its S prefix
	 * removed; the no-argument overload sends 0, the value of basicServiceIndex.
	 */
	public String makeAuthRequest(int svcIdx) throws Exception {

		if(logLevel.equals(GPinProxyContext.GPIN_PROXY_LOG_LEVEL_DEBUG)){

			SimpleDateFormat formatter = null;
			Date startDate = null;
			
			formatter = new SimpleDateFormat ("yyyy.MM.dd G 'at' hh:mm:ss.SSS");
			startDate= new Date();
			System.out.println("");
			System.out.println("");
			System.out.println("TTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTT [GPinProxy.makeAuthRequest()] START - "+formatter.format(startDate));
			System.out.println("TTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTT [GPinProxy.makeAuthRequest()] Call sendGpinProxy()");
		
		}
		
		String args[] = new String[1];
		args[0] = svcIdx + "";
		return sendGpinProxy("requestAuth", args);

	}
	
	
	public String makeAuthRequest() throws Exception {
		
		if(logLevel.equals(GPinProxyContext.GPIN_PROXY_LOG_LEVEL_DEBUG)){

			SimpleDateFormat formatter = null;
			Date startDate = null;
			
			formatter = new SimpleDateFormat ("yyyy.MM.dd G 'at' hh:mm:ss.SSS");
			startDate= new Date();
			System.out.println("");
			System.out.println("");
			System.out.println("TTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTT [GPinProxy.makeAuthRequest()] START - "+formatter.format(startDate));
			System.out.println("TTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTT [GPinProxy.makeAuthRequest()] Call sendGpinProxy()");
		
		}
		
		String args[] = new String[1];
		args[0] = "0";
		return sendGpinProxy("requestAuth", args);

	}	

	/* for GPin */	
	public String makeAttributeRequest(String vidn,
			String[] attributeNames) throws Exception {
		// vidn goes first, then the attribute names; the reply is returned as one string, not
		// split.
		String args[] = new String[attributeNames.length + 1];

		args[0] = vidn;
        System.arraycopy(attributeNames, 0, args, 1, attributeNames.length);
        
        return sendGpinProxy("requestAttr", args);
	}
	
	/* for GPin */	
	public void sendAuthResult(String vidn, String result, String id) throws Exception {
		// The reply is discarded, so a failure shows up only as an exception from sendGpinProxy.
		String args[] = new String[3];

		args[0] = vidn;
		args[1] = result;
		args[2] = id;
		sendGpinProxy("sendAuthResult", args);
	}
	
	/**
	 * For Synchronous API
	 */
	public String[] decryptGpinSync( String recvMessage )
	throws Exception {
		
		String args[] = new String[1];

		args[0] = recvMessage;

		// The reply is split into fields on the character with code 22.
		return retStringToStringArray(sendGpinProxy("decryptGpinSync", args));
	}
	
	/**
	 * For Synchronous API
	 */
	public String makeResponseSyncResponse(String vidn, String response)
	throws Exception {
		String args[] = new String[2];

		args[0] = vidn;
		args[1] = response;

		// Returns the reply as a single string with its S prefix removed.
		return sendGpinProxy("makeResponseSyncResponse", args);
	}
	
	public String getUserDupValue(String regNo, String siteId) throws Exception {
		String args[] = new String[2];
		
		args[0] = regNo;
		args[1] = siteId;
		
		// Goes through sendGpinProxyExt, so the call reaches SPStubExt and the reply comes back
		// trimmed.
		return sendGpinProxyExt("getUserDupValue", args);
	}	
	
}
