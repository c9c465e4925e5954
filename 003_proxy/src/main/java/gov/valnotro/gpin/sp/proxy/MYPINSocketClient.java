/*
 * Sends one framed request over TCP and returns the parsed reply as a map. The constructor chooses
 * a host by runType, loads protocol settings from path through SocketMessageHandler, and lets a
 * MYPIN_HOST property replace the host. sendMessage builds the message text from the request map,
 * writes a frame of a 4-byte length, one fixed byte and the body, then reads a reply frame of the
 * same shape. Failures are not thrown: they come back as a status map built by errMYPINStatsInfo.
 */
package gov.valnotro.gpin.sp.proxy;

import gov.valnotro.gpin.sp.common.SocketMessageHandler;
import gov.valnotro.gpin.sp.util.SAMLConstants;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.HashMap;

public class MYPINSocketClient {

	/**
	 * Used both as the connect timeout and as the read timeout, in milliseconds (10 s).
	 */
	private int SOCKET_TIME_OUT = 10000;
	private Socket socket = null;

	/*
	 * MYPIN 服务器连接对象
	 * 
	 */


	private String HOST = "203.0.113.10"; //개발서버
	/**
	 * The same port is used whichever host is chosen.
	 */
	private int PORT = 53058;

	/**
	 * runType true selects the production host; a failure to set the protocol context is printed,
	 * and the client is still built.
	 */
	public MYPINSocketClient(String path , boolean runType ) {
		
		try {
			if( runType ){
				HOST = "203.0.113.20"; //실서버
			}
			// This must run before samlProperty is read; if it throws, the property override is
			// skipped and the host chosen by runType stays.
			SocketMessageHandler.setProtocolContext(path);
			// socket.properties에 MYPIN_HOST가 있으면 그 주소로 접속 (없으면 위의 고정 주소)
			HOST = SocketMessageHandler.samlProperty.getProperty("MYPIN_HOST", HOST);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 用java的socket方式发送报文
	 * @param map
	 * @return
	 */
	public HashMap sendMessage(HashMap map) {

		
		// Stays empty when the built message is null or empty, so the caller then gets an empty
		// map.
		HashMap receiveMap = new HashMap();
		
		String sendData = "";
		String receiveData = "";
		DataOutputStream out = null;
		DataInputStream in = null;

		try {
			
			// 전송할 전문을 만든다.
			sendData = SocketMessageHandler.makeMessage(map);
			
			//에러가 있는지 없는지 검즘한다.
			if( (sendData != null & !"".equals(sendData)) ) {
				// A built message shorter than three characters is not sent; it is handed to
				// errMYPINStatsInfo to produce the error map.
				if (sendData.length() >= 3) {
					
					socket = new Socket();
					socket.connect(new InetSocketAddress( HOST, PORT ), SOCKET_TIME_OUT);
					socket.setSoTimeout(SOCKET_TIME_OUT);

					// 소켓 OutputStream 얻기
					OutputStream os_socket = socket.getOutputStream();
					out = new DataOutputStream(new BufferedOutputStream( os_socket ));

					// Byte length in the default charset, not character count. The length field
					// counts itself and the marker byte, so a 100-byte body is sent as
					// writeInt(105) followed by 1 + 100 bytes.
					int Len = sendData.getBytes().length;

					// 보내야 할 메세지 크기
					out.writeInt(Len+5);

					// 고정값(0xa0)
					out.write(0xa0);

					// 보내야 할 메세지
					out.write(sendData.getBytes(), 0, Len);
					out.flush();
					
					//=======================================================================================
					InputStream is_socket = socket.getInputStream();
					in = new DataInputStream( new BufferedInputStream( is_socket));

					// 받을 메세지 크기
					int messageLen = in.readInt();
					// The reply length also includes the 5 header bytes; anything below 5 would
					// give a negative body size.
					if (messageLen < 5) {
						throw new IOException("Invalid message length: " + messageLen);
					}
					
					// 고정값 1바이트
					in.readUnsignedByte();
					
					// 받을 메세지 구조체
					int remaining = messageLen - 5;
					// The initial capacity is capped at 8192 so a large declared length does not
					// allocate up front; the buffer grows as data arrives.
					ByteArrayOutputStream received = new ByteArrayOutputStream(Math.min(remaining, 8192));
					byte[] chunk = new byte[8192];

					// 받을 메세지 구조체 정보 값 저장
					while (remaining > 0) {
						// read may return fewer bytes than asked, so the loop runs until remaining
						// reaches zero; for messageLen 20005 it reads 20000 bytes in at least
						// three passes.
						int read = in.read(chunk, 0, Math.min(chunk.length, remaining));
						if (read < 0) {
							// A stream that ends early becomes an IOException and is reported with
							// the socket error status.
							throw new EOFException();
						}
						received.write(chunk, 0, read);
						remaining -= read;
					}
					byte[] bytes = received.toByteArray();

					// BYTE 배열을 String으로 변환
					receiveData = new String( bytes );
					
					// 전문 응답 메시지 파싱
					receiveMap = SocketMessageHandler.parseMYPINStatsInfo( receiveData );
				}
				
				//에러메시지를 뽑아온다.
				else {
					receiveMap = SocketMessageHandler.errMYPINStatsInfo(sendData);
				}
			}
		} 
		catch (SocketException se) {
			// Connect failures, timeouts and other I/O errors map to the socket error code; any
			// other exception maps to the system error code.
			receiveMap = SocketMessageHandler.errMYPINStatsInfo(SAMLConstants.CD_STATUS_ERROR_SOCKET);
		}
		catch (IOException ie) {
			receiveMap = SocketMessageHandler.errMYPINStatsInfo(SAMLConstants.CD_STATUS_ERROR_SOCKET);
		}
		catch (Exception e) {
			receiveMap = SocketMessageHandler.errMYPINStatsInfo(SAMLConstants.CD_STATUS_ERROR_SYSTEM);
		} 
		finally {
			// The socket is closed on every path, but the field still holds the closed socket
			// afterwards.
			if (socket != null) try {	socket.close(); 	} catch (IOException e) {e.printStackTrace();} 
		}

		// 응답 데이터를 담은 MAP을 반환한다.
		return receiveMap;
	}
	
	public String getKey(boolean runtype){
		return SocketMessageHandler.getKey(runtype);
	}
	
	/**
	 * Sends a sample request with the development host setting and prints selected reply fields
	 * and the production key.
	 */
	public static void main(String[] args) {
		HashMap reqMap = new HashMap();
		reqMap.put("mypinNumber","0123456789012");
		reqMap.put("realName","");
		
		reqMap.put("birthDate","");

		String path = "C:/Users/sampleuser/Desktop/SOCKET";
		MYPINSocketClient mc = new MYPINSocketClient(path,false);	

		HashMap map = mc.sendMessage(reqMap);
		System.out.println("----------------------------------------------------------------------------------------------------");
		System.out.println("dupInfo=["+map.get("dupInfo")+"]");
		System.out.println("coInfo1=["+map.get("coInfo1")+"]");
		System.out.println("coInfo2=["+map.get("coInfo2")+"]");
		System.out.println("ciupdate=["+map.get("ciupdate")+"]");
		System.out.println("virtualNo=["+map.get("virtualNo")+"]");

		System.out.println("stats=["+map.get("stats")+"]");
		System.out.println("message=["+map.get("message")+"]");

		System.out.println("message=["+mc.getKey(true)+"]");

		System.out.println("----------------------------------------------------------------------------------------------------");
	}
}
