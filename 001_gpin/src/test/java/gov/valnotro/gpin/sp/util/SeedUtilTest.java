package gov.valnotro.gpin.sp.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SeedUtilTest {

	@Test
	public void encryptsTheRfc4269Vector() throws Exception {
		// RFC 4269 B.1: key 00..00, plaintext 00 01 .. 0F
		StringBuilder plain = new StringBuilder();
		for (int i = 0; i < 16; i++) {
			plain.append((char) i);
		}
		byte[] expected = { (byte) 0x5E, (byte) 0xBA, (byte) 0xC6, (byte) 0xE0, (byte) 0x05, (byte) 0x4E, (byte) 0x16, (byte) 0x68,
				(byte) 0x19, (byte) 0xAF, (byte) 0xF1, (byte) 0xCC, (byte) 0x6D, (byte) 0x34, (byte) 0x6C, (byte) 0xDB };
		assertArrayEquals(expected, SeedUtil.encrypt(plain.toString(), new String(new char[16])));
	}

	@Test
	public void removesAFifteenBytePadding() throws Exception {
		String text = "0123456789abcdefg"; // one byte past a block
		byte[] enc = SeedUtil.encrypt(text, "cn=test,o=sp,c=kr");
		assertEquals(32, enc.length);
		assertEquals(text, SeedUtil.decrypt(enc, "cn=test,o=sp,c=kr"));
	}

	@Test
	public void keepsBlockAlignedTextAndEncodesInTheGivenCharset() throws Exception {
		String key = "cn=test,o=sp,c=kr";
		String aligned = "0123456789abcde\u0003"; // 16 bytes ending in a small value: no padding
		assertEquals(aligned, SeedUtil.decrypt(SeedUtil.encrypt(aligned, key), key));
		String korean = "홍길동";
		assertEquals(korean, SeedUtil.decrypt(SeedUtil.encrypt(korean, key, "EUC-KR"), key, "EUC-KR"));
		String lastByteOver127 = "가나다라마바사아"; // 16 bytes in EUC-KR
		assertEquals(lastByteOver127, SeedUtil.decrypt(SeedUtil.encrypt(lastByteOver127, key, "EUC-KR"), key, "EUC-KR"));
	}
}
