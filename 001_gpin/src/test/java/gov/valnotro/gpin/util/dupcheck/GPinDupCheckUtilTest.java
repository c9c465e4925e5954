/*
 * Checks that makeDupJoinVerifyCode gives the same code for the same registration number and site
 * code, and a different code when only the site code changes.
 */
package gov.valnotro.gpin.util.dupcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class GPinDupCheckUtilTest {

	@Test
	public void sameCodeForOnePairOtherCodeForOtherSite() throws Exception {
		String code = GPinDupCheckUtil.makeDupJoinVerifyCode("8001011234567", "TESTSP000001");
		assertEquals(code, GPinDupCheckUtil.makeDupJoinVerifyCode("8001011234567", "TESTSP000001"));
		assertNotEquals(code, GPinDupCheckUtil.makeDupJoinVerifyCode("8001011234567", "TESTSP000002"));
	}
}
