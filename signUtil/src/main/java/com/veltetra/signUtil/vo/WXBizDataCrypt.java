package com.veltetra.signUtil.vo;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.binary.Base64;

/**
 * The key and IV are Base64 text; the ciphertext goes in and out as Base64 text.
 */
public class WXBizDataCrypt {

	private String key;

	/**
	 * Kept Base64-encoded and decoded again on every call.
	 */
	public WXBizDataCrypt(String sessionKey) {
		this.key = sessionKey;
	}

	public String encryptDataString(String contentString, String iv) {
		byte[] encrypted = null;
		// 获取加密内容
		byte[] contentByte = contentString.getBytes(StandardCharsets.UTF_8);
		// 获取加密秘钥
		byte[] keyB64 = Base64.decodeBase64(key);
		// 偏移量
		byte[] ivB64 = Base64.decodeBase64(iv);
		AES128CBCUtil aesUtil = new AES128CBCUtil();
		encrypted = aesUtil.encrypt(contentByte, keyB64, ivB64);
		// Base64.encodeBase64 passes null through, so a failed encryption ends as a null result.
		byte[] base64Encrypted = Base64.encodeBase64(encrypted);
		return base64Encrypted  != null ? new String(base64Encrypted, StandardCharsets.UTF_8) : null;
	}

	/**
	 * The same steps as the instance method, with the key passed in.
	 */
	public static String encryptDataString(String sessionKey, String contentString, String iv) {
		byte[] encrypted = null;
		// 获取加密内容
		byte[] contentByte = contentString.getBytes(StandardCharsets.UTF_8);
		// 获取加密秘钥
		byte[] keyB64 = Base64.decodeBase64(sessionKey);
		// 偏移量
		byte[] ivB64 = Base64.decodeBase64(iv);
		AES128CBCUtil aesUtil = new AES128CBCUtil();
		encrypted = aesUtil.encrypt(contentByte, keyB64, ivB64);
		byte[] base64Encrypted = Base64.encodeBase64(encrypted);
		return base64Encrypted  != null ? new String(base64Encrypted, StandardCharsets.UTF_8) : null;
	}

	/**
	 * Returns the Base64 text as bytes, not the raw ciphertext.
	 */
	public byte[] encryptDataByte(String contentString, String iv) {
		byte[] encrypted = null;
		// 获取加密内容
		byte[] contentByte = contentString.getBytes(StandardCharsets.UTF_8);
		// 获取加密秘钥
		byte[] keyB64 = Base64.decodeBase64(key);
		// 偏移量
		byte[] ivB64 = Base64.decodeBase64(iv);
		AES128CBCUtil aesUtil = new AES128CBCUtil();
		encrypted = aesUtil.encrypt(contentByte, keyB64, ivB64);
		byte[] base64Encrypted = Base64.encodeBase64(encrypted);
		return base64Encrypted;
	}

	public String decryptDataString(String encryptedData, String iv) {
		// Null input gives null without touching the cipher.
		if (encryptedData == null)
			return null;
		byte[] encrypted = Base64.decodeBase64(encryptedData.getBytes(StandardCharsets.UTF_8));
		byte[] key = Base64.decodeBase64(this.key);
		// 解密向量
		byte[] ivB64 = Base64.decodeBase64(iv);

		// A wrong key, IV or padding yields null rather than an exception.
		byte[] decrypted = AES128CBCUtil.decrypt(encrypted, key, ivB64);
		return decrypted != null ? new String(decrypted, StandardCharsets.UTF_8) : null;
	}

	public static String decryptDataString(String sessionKey, String encryptedData, String iv) {
		if (encryptedData == null)
			return null;
		byte[] encrypted = Base64.decodeBase64(encryptedData.getBytes(StandardCharsets.UTF_8));
		byte[] key = Base64.decodeBase64(sessionKey);
		// 解密向量
		byte[] ivB64 = Base64.decodeBase64(iv);

		byte[] decrypted = AES128CBCUtil.decrypt(encrypted, key, ivB64);
		return decrypted != null ? new String(decrypted, StandardCharsets.UTF_8) : null;
	}

}
