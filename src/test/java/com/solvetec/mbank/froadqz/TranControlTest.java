/*
 * Checks that TranControl admits one transaction per mobile. The first checkIsSame returns 1, a
 * second returns -2 until updateUserBus releases the mobile, and the final call releases it again
 * so the mobile is left free.
 */
package com.solvetec.mbank.froadqz;

import static org.junit.Assert.*;

import org.junit.Test;

public class TranControlTest {

	@Test
	public void oneTransactionPerMobileAtATime() {
		TranControl tc = new TranControl();
		String mobile = "139" + (System.currentTimeMillis() % 100000000);
		assertEquals(1, tc.checkIsSame(mobile));
		assertEquals(-2, tc.checkIsSame(mobile));
		tc.updateUserBus(mobile);
		assertEquals(1, tc.checkIsSame(mobile));
		tc.updateUserBus(mobile);
	}
}
