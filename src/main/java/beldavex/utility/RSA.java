/*
 * Encrypts and decrypts byte arrays block by block with modPow. Each cipher block always has
 * cipherBlock bytes, so decrypt can cut its input at fixed offsets.
 */
package beldavex.utility;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.util.Arrays;

/*
 * RSA over BigInteger with the keys in Settings, for the credential files.
 * The message is cut in blocks smaller than the module: each block gets a leading 1 byte
 * (so that its leading zeros survive) and is written as a cipher block of fixed length.
 */
public class RSA {
	
	private BigInteger e, d, n;
	private int plainBlock, cipherBlock;
	
	public RSA(String publicKey, String privateKey, String module) {
		e = new BigInteger(publicKey);
		d = new BigInteger(privateKey);
		n = new BigInteger(module);
		// For a 1024-bit module: plainBlock = 1023/8 - 1 = 126 and cipherBlock = 1031/8 = 128. A
		// plain block plus its leading 1 is 127 bytes (1016 bits), which stays below n.
		plainBlock = (n.bitLength() - 1) / 8 - 1;
		cipherBlock = (n.bitLength() + 7) / 8;
	}
	
	public byte[] encrypt(byte[] message) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < message.length; i += plainBlock) {
			byte[] block = new byte[Math.min(plainBlock, message.length - i) + 1];
			block[0] = 1;
			System.arraycopy(message, i, block, 1, block.length - 1);
			byte[] c = new BigInteger(1, block).modPow(e, n).toByteArray();
			//fixed length: drop the sign byte or pad with leading zeros
			c = Arrays.copyOfRange(c, c.length - Math.min(c.length, cipherBlock), c.length);
			out.write(new byte[cipherBlock - c.length], 0, cipherBlock - c.length);
			out.write(c, 0, c.length);
		}
		return out.toByteArray();
	}
	
	public byte[] decrypt(byte[] message) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i + cipherBlock <= message.length; i += cipherBlock) {
			byte[] block = new BigInteger(1, Arrays.copyOfRange(message, i, i + cipherBlock)).modPow(d, n).toByteArray();
			// Skips the leading 1 byte that encrypt added. A trailing part shorter than
			// cipherBlock is never decrypted, because of the loop bound.
			out.write(block, 1, block.length - 1);
		}
		return out.toByteArray();
	}
}
