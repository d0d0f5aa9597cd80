/*
 * Round-trips a PIN through SoftHsmAPI encryption and decryption with the same key and card
 * number. It does this for a 32-hex-digit key and for that key extended by 16 more hex digits, and
 * expects an exception for a 20-digit key.
 */
package com.solvetec.mbank.pubfunc;

import static org.junit.Assert.*;

import org.junit.Test;

public class SoftHsmAPITest {

	private static final String ZPK = "1BDE23CD123456ABCDEF456ABEF1BCF1";

	@Test
	public void pinBlockRoundTrip() throws Exception {
		SoftHsmAPI hsm = new SoftHsmAPI();
		String block = hsm.UnionEncryptPin(ZPK, "123456", "6200000000000000001");
		assertEquals(16, block.length());
		assertEquals("123456", hsm.UnionDecryptPin(ZPK, block, "6200000000000000001"));
	}

	@Test
	public void pinBlockRoundTripWithTripleLengthKey() throws Exception {
		SoftHsmAPI hsm = new SoftHsmAPI();
		String zpk = ZPK + "0123456789ABCDEF";
		assertEquals("123456", hsm.UnionDecryptPin(zpk, hsm.UnionEncryptPin(zpk, "123456", "6200000000000000001"), "6200000000000000001"));
	}

	@Test(expected = Exception.class)
	public void wrongKeyLengthRefused() throws Exception {
		new SoftHsmAPI().UnionEncryptPin("1BDE23CD123456AB1234", "123456", "6200000000000000001");
	}
}
