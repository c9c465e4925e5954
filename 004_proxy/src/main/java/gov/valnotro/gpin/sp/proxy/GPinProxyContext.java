/*
 * Holds the proxy's settings as static text fields behind a lazily created singleton. The private
 * constructor fills them with fixed defaults: INFO logging, localhost, port 9901, context
 * /G-PIN_Client, a 15000 ms timeout and utf-8. GPinProxy calls getInstance in its constructor and
 * copies the values from there, parsing port and timeout as integers. The log level is the only
 * setting that outside code can change.
 */
package gov.valnotro.gpin.sp.proxy;

public class GPinProxyContext {
	
	//Instance
	private static GPinProxyContext gpinProxyContext;
	
	//LOG_LEVEL_ITEM
	static final String GPIN_PROXY_LOG_LEVEL_INFO = "INFO";
	/**
	 * Only this exact value turns on console output in GPinProxy; any other level, INFO included,
	 * keeps it quiet.
	 */
	static final String GPIN_PROXY_LOG_LEVEL_DEBUG = "DEBUG";

	static String GPIN_PROXY_LOG_LEVEL = "";

	//CLINET_ITEM
	static String GPIN_CLIENT_HOST = "";
	static String GPIN_CLIENT_PORT = ""; 
	static String GPIN_CLIENT_CONTEXT = "";
	static String GPIN_CLIENT_TIMEOUT = "";
	static String GPIN_CLIENT_CHARSET = "";
	

	/**
	 * Overwrites every static config field whenever it runs; getInstance runs it only on the first
	 * call.
	 */
	private GPinProxyContext(){	//Singleton  
		
		/* LOG Config */
		GPIN_PROXY_LOG_LEVEL = GPIN_PROXY_LOG_LEVEL_INFO;
		
		/* Client Config  */
		GPIN_CLIENT_HOST = "localhost";				//or Default IP(Local)
		GPIN_CLIENT_PORT = "9901";					//or Default Port		
		GPIN_CLIENT_CONTEXT = "/G-PIN_Client";		//gpin proxy client context
		GPIN_CLIENT_TIMEOUT = "15000";
		GPIN_CLIENT_CHARSET = "utf-8";
	}
	
	/**
	 * Because the instance is created lazily, a setGPIN_PROXY_LOG_LEVEL call made before the first
	 * getInstance is overwritten with INFO when the constructor runs.
	 */
	public static GPinProxyContext getInstance(){
		
		if(gpinProxyContext ==null){
			gpinProxyContext = new GPinProxyContext();
		}
		return gpinProxyContext;
	}


	public static String getGPIN_CLIENT_HOST() {
		return GPIN_CLIENT_HOST;
	}


	private static void setGPIN_CLIENT_HOST(String gPIN_CLIENT_host) {
		GPIN_CLIENT_HOST = gPIN_CLIENT_host;
	}


	public static String getGPIN_CLIENT_PORT() {
		return GPIN_CLIENT_PORT;
	}


	private static void setGPIN_CLIENT_PORT(String gPIN_CLIENT_port) {
		GPIN_CLIENT_PORT = gPIN_CLIENT_port;
	}


	public static String getGPIN_CLIENT_CONTEXT() {
		return GPIN_CLIENT_CONTEXT;
	}


	private static void setGPIN_CLIENT_CONTEXT(String gPIN_CLIENT_context) {
		GPIN_CLIENT_CONTEXT = gPIN_CLIENT_context;
	}
	
	public static String getGPIN_CLIENT_TIMEOUT() {
		return GPIN_CLIENT_TIMEOUT;
	}
	
	private static void setGPIN_CLIENT_TIMEOUT(String gPIN_CLIENT_timeout) {
		GPIN_CLIENT_TIMEOUT = gPIN_CLIENT_timeout;
	}


	public static String getGPIN_CLIENT_CHARSET() {
		return GPIN_CLIENT_CHARSET;
	}


	@SuppressWarnings("static-access")
	private static void setGPIN_CLIENT_CHARSET(String gPIN_CLIENT_CHARSET) {
		GPIN_CLIENT_CHARSET = gPIN_CLIENT_CHARSET;
	}


	public static String getGPIN_PROXY_LOG_LEVEL() {
		return GPIN_PROXY_LOG_LEVEL;
	}


	/**
	 * Affects only proxies built afterwards, because GPinProxy copies the level in its
	 * constructor; a null level makes GPinProxy's equals checks throw NullPointerException.
	 */
	public static void setGPIN_PROXY_LOG_LEVEL(String gpin_proxy_log_level) {
		GPIN_PROXY_LOG_LEVEL = gpin_proxy_log_level;
	}
}
