package com.veltetra.signUtil.vo;

import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * AES-128-CBC，PKCS#7 填充（微信开放数据的加解密方式）
 */
public class AES128CBCUtil {

	static {
		// Registers Bouncy Castle once per JVM; the "PKCS7Padding" name below comes from that
		// provider.
		if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
	}

	public byte[] encrypt(byte[] content, byte[] key, byte[] iv) {
		return doFinal(Cipher.ENCRYPT_MODE, content, key, iv);
	}

	public static byte[] decrypt(byte[] content, byte[] key, byte[] iv) {
		return doFinal(Cipher.DECRYPT_MODE, content, key, iv);
	}

	/**
	 * Any failure, such as a wrong key or IV length or bad padding, is printed and returns null;
	 * callers must check for null.
	 */
	private static byte[] doFinal(int mode, byte[] content, byte[] key, byte[] iv) {
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding", BouncyCastleProvider.PROVIDER_NAME);
			// The key length picks the AES variant; only a 16-byte key gives AES-128, and the IV
			// must be 16 bytes.
			cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
			return cipher.doFinal(content);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
