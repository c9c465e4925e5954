/*
 * Checked exception whose message is the error text that follows the E prefix in a remote reply.
 */
package gov.valnotro.gpin.sp.proxy;

public class GpinSPException extends Exception {
	static final long serialVersionUID = 80002;

	public GpinSPException() {
		super();
	}

	public GpinSPException(String msg) {
		super(msg);
	}
}
