/*
 * Sends one hand-built HTTP/1.0 POST over a raw socket to a page named from the context argument
 * plus "SPStub", asking for remoteMethod=requestAuth with arg0=0, and prints the text that comes
 * back. main must fill the static connection fields from its arguments before calling
 * makeProxyCallHttpMessage, which reads them. The reply is read byte by byte: header lines supply
 * the status code and charset, the rest is the body, whose first character marks success ('S') or
 * error ('E').
 */
package gov.valnotro.gpin.sp.proxy;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class GPinProxyTest {
	public static void main(String[] args) {
		System.out.println("[GPinProxyTest.main()] ========================== TEST START");
		// Three arguments are needed: the address as host:port, the context prefix, and the read
		// timeout in milliseconds.
		if(args.length != 3) {
			System.out.println("[GPinProxyTest.main()] Usage: java GPinProxyTest address contextName timeout");
			return;
		}
		if(args[1].equals("")) {
			args[1] = "";
		}
		String[] addrs = Util.split(args[0], ":");
		GPIN_CLIENT_HOST = addrs[0];
		// A non-numeric port or timeout makes parseInt throw NumberFormatException, which main
		// does not catch.
		GPIN_CLIENT_PORT = Integer.parseInt(addrs[1]);
		GPIN_CLIENT_CONTEXT = args[1];
		GPIN_CLIENT_TIMEOUT = Integer.parseInt(args[2]);
		
		// The context is prepended as it stands, so it must bring its own slashes; for example
		// "/gpin/" gives the request line "POST /gpin/SPStub HTTP/1.0".
		String pageName = GPIN_CLIENT_CONTEXT + "SPStub";
		String requestHTML   = "";
		
		// On any failure requestHTML stays empty, so an empty result is printed after the stack
		// trace.
		try {
			requestHTML = makeProxyCallHttpMessage(pageName);
		} catch (GpinCommException e) {
			System.out.println("[GPinProxyTest.main()] Exception: proxy.makeAuthRequest() error");
			e.printStackTrace();
		} catch (Exception e) {
			System.out.println("[GPinProxyTest.main()] Exception: proxy.makeAuthRequest() error");
			e.printStackTrace();
		}
		System.out.println("[GPinProxyTest.main()] Maked SAML Request HTML = ");
		System.out.println(requestHTML);
		System.out.println("[GPinProxyTest.main()] ========================== TEST END");
	}

	/**  GPin Client와 전송 설정 정보                */
	static final String GPIN_PROXY_LOG_LEVEL_DEBUG = "DEBUG";
	static String GPIN_PROXY_LOG_LEVEL = GPIN_PROXY_LOG_LEVEL_DEBUG;
	static String GPIN_CLIENT_HOST;
	static int    GPIN_CLIENT_PORT;
	static String GPIN_CLIENT_CONTEXT;
	static int    GPIN_CLIENT_TIMEOUT;

	private static String makeProxyCallHttpMessage(String pageName) throws IOException, GpinCommException, GpinSPException {
		//
		// 통신 설정 정보 (IP, Port, Timeout) 및 ServletContext Name 사용
		//
		String sendParam = "";
		String sbody = "";
		try {
			sendParam = "remoteMethod=requestAuth&arg0=0";
			
			// Content-Length is the byte count of these ASCII parameters, which is 31 here.
			byte[] binMessage = sendParam.getBytes();			
			String header =
					  "POST "   + pageName + " HTTP/1.0\r\n"
					+ "Accept: */*\r\n"
					+ "Content-Type: application/x-www-form-urlencoded; charset=utf-8\r\n"
					+ "Content-Length: " + binMessage.length + "\r\n\r\n";

			if (GPIN_PROXY_LOG_LEVEL.equals(GPIN_PROXY_LOG_LEVEL_DEBUG)) {
				System.out.println("--------------------------------------------------Send");
				System.out.println("header => "+ header);
				System.out.println("sendParam => "+ sendParam);
				System.out.println("");
			}
			Socket sock = null;
			try {
				// Time-out 설정
				sock = new Socket(GPIN_CLIENT_HOST, GPIN_CLIENT_PORT);
				// The timeout limits each blocking read; the connect done by the constructor is
				// not bounded by it.
				sock.setSoTimeout(GPIN_CLIENT_TIMEOUT);

				OutputStream ostm = sock.getOutputStream();
				InputStream  istm = sock.getInputStream();
		
				ostm.write(header.getBytes());  // send header
				ostm.write(binMessage);         // send body
				ostm.flush();                   // flush
		
				//
				// Get response
				// Read response message.
				//
				ByteArrayOutputStream  ins = new ByteArrayOutputStream();
				int    ch;
				int httpStatusCode = 0;
				String charset = "";
				boolean isHeader = true;
		
				if (GPIN_PROXY_LOG_LEVEL.equals(GPIN_PROXY_LOG_LEVEL_DEBUG)) {
					System.out.println("--------------------------------------------------Recv");
				}
				// Reads until the server closes the stream. While in the header, each newline
				// means the buffer holds exactly one line, which is inspected and then cleared.
				while( (ch=istm.read()) >=0 ) {
					ins.write(ch);
					if(isHeader && ch=='\n') {
						byte[] line = ins.toByteArray();
						String lines = new String(line);
						if (isHeader) {
							if (lines.startsWith("HTTP")) {
								// For a status line "HTTP/1.0 200 OK", the second space-separated
								// token gives 200.
								httpStatusCode = Integer.parseInt(Util.split(lines, ' ')[1]);
								if (GPIN_PROXY_LOG_LEVEL.equals(GPIN_PROXY_LOG_LEVEL_DEBUG)) {
									System.out.println("->>httpStatusCode:" + httpStatusCode);
								}
							} else if (lines.startsWith("Content-Type:") || lines.startsWith("Content-type:")) {
								// 13 is the length of "Content-Type:". For "Content-Type:
								// text/html; charset=utf-8\r\n", cts[1] is " charset=utf-8\r\n",
								// and substring(9) plus trim gives "utf-8".
								String contentType = lines.substring(13);
								String[] cts = Util.split(contentType, ';');
								if (cts.length == 2 && cts[1].startsWith(" charset=")) {
									charset = cts[1].substring(9).trim();
								} else if (cts.length == 2 && cts[1].startsWith("charset=")) {
									charset = cts[1].substring(8).trim();
								}
								if (GPIN_PROXY_LOG_LEVEL.equals(GPIN_PROXY_LOG_LEVEL_DEBUG)) {
									System.out.println("->>charset:" + charset +"<<<"); 
								}
							}
							if (GPIN_PROXY_LOG_LEVEL.equals(GPIN_PROXY_LOG_LEVEL_DEBUG)) {
								System.out.println(lines);
							}
						}
						// The blank "\r\n" line ends the header; after that, newlines no longer
						// clear the buffer, so ins collects the whole body.
						if (lines.startsWith("\r\n")) {
							isHeader = false;
						}
						ins.reset();
					}
				}
				byte[] body = ins.toByteArray();
		
				if (charset.length() > 0) {
					// An unknown charset name throws UnsupportedEncodingException, an IOException
					// that is passed on to the caller.
					sbody = new String(body, charset.toUpperCase());
				} else {
					sbody = new String(body);
				}
				if (GPIN_PROXY_LOG_LEVEL.equals(GPIN_PROXY_LOG_LEVEL_DEBUG)) {
					System.out.println("body: "+sbody);
				}
				// The status is checked only after the full body is read, so the error message can
				// include the body.
				if (httpStatusCode != 200) {
					throw new GpinCommException("SP Communication error - Http status " + httpStatusCode + "\r\n" + sbody);
				}
				// An empty body or one starting with neither 'E' nor 'S' ends in the "unknown
				// return" exception.
				if (sbody.startsWith("E")) {
					throw new GpinSPException(sbody.substring(1));
				}
				if (!sbody.startsWith("S")) {
					throw new GpinCommException("SP Communication error - unknown return\r\n" + sbody);
				}
			} finally {
				if (sock != null) {
					sock.close();
				}
			}
		} catch(IOException e) {
			throw e;
		}
		// Strips the leading 'S' marker, which the checks above have already confirmed.
		return sbody == null ? "" : sbody.substring(1);
	}
}
