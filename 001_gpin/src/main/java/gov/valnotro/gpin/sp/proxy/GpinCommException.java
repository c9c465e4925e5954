/*
 * Checked exception that GPinProxy raises when a call's HTTP exchange fails or the reply is
 * unusable.
 */
package gov.valnotro.gpin.sp.proxy;

public class GpinCommException extends Exception {
	static final long serialVersionUID = 80001;

	public GpinCommException() {
		super();
	}

	public GpinCommException(String msg) {
		super(msg);
	}
}
