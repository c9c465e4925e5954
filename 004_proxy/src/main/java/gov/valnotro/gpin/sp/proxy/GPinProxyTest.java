/*
 * Command-line check that retargets a GPinProxy from three arguments, such as localhost:9901
 * /G-PIN_Client 15000 (address, context path and timeout in ms), calls makeAuthRequest and prints
 * the reply. Any exception is printed, and the reply line is then empty.
 */
package gov.valnotro.gpin.sp.proxy;

public class GPinProxyTest {
	public static void main(String[] args) {
		
		/*
		 * for Test
		 */
		System.out.println("[GPinProxyTest.main()] ========================== TEST START");
		String  SAMLRequestHTML = "";
		// The proxy is built before the argument check, so the context defaults are read and
		// parsed even when only the usage message follows.
		GPinProxy proxy = new GPinProxy();
		
		if (args.length != 3) {
			System.out.println("[GPinProxyTest.main()] Usage: java GPinProxyTest address contextName timeout");
			return;
		}
		
		// EMPTY CHECK
		if(args[1].equals("")){
			args[1] = "";
		}
		
		proxy.Init(args[0], args[1], Integer.parseInt(args[2]));
		
		try {
			SAMLRequestHTML = proxy.makeAuthRequest();
		} catch (Exception e) {
			System.out.println("[GPinProxyTest.main()] Exception: proxy.makeAuthRequest() error");
			e.printStackTrace();
		}
		
		System.out.println("[GPinProxyTest.main()] Maked SAML Request HTML = ");
		System.out.println(SAMLRequestHTML);
		
		System.out.println("[GPinProxyTest.main()] ========================== TEST END");
		
	}
}
