/* Stand-in for the SEED_KISA reference class (not served by any registry): the called members
 * only, handing the SEED cipher (RFC 4269) on to BouncyCastle's SEEDEngine. */
package gov.valnotro.gpin.sp.util;

import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.params.KeyParameter;

public class SEED_KISA {

	/**
	 * Keeps the first 16 bytes of userKey (zero padded when shorter) in roundKey[0..3]; the
	 * engine derives the real round keys from them on each block.
	 */
	public static void SeedRoundKey(int[] roundKey, byte[] userKey) {
		byte[] key = new byte[16];
		System.arraycopy(userKey, 0, key, 0, Math.min(16, userKey.length));
		for (int i = 0; i < 4; i++) {
			roundKey[i] = ((key[4 * i] & 0xff) << 24) | ((key[4 * i + 1] & 0xff) << 16)
					| ((key[4 * i + 2] & 0xff) << 8) | (key[4 * i + 3] & 0xff);
		}
	}

	public static void SeedEncrypt(byte[] in, int[] roundKey, byte[] out) {
		process(true, in, roundKey, out);
	}

	public static void SeedDecrypt(byte[] in, int[] roundKey, byte[] out) {
		process(false, in, roundKey, out);
	}

	public static int getSeedBlockSize() {
		return 16;
	}

	private static void process(boolean encrypt, byte[] in, int[] roundKey, byte[] out) {
		byte[] key = new byte[16];
		for (int i = 0; i < 16; i++) {
			key[i] = (byte) (roundKey[i / 4] >>> (24 - 8 * (i % 4)));
		}
		SEEDEngine engine = new SEEDEngine();
		engine.init(encrypt, new KeyParameter(key));
		engine.processBlock(in, 0, out, 0);
	}
}
