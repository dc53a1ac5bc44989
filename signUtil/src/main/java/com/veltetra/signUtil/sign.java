package com.veltetra.signUtil;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.codec.digest.DigestUtils;

import com.veltetra.signUtil.vo.WXBizDataCrypt;
import com.veltetra.signUtil.vo.WechatTokenCrypt;

public class sign {

	/**
	 * 签名：secret + 按 key 排序的 key、value 依次拼接 + secret，取 MD5（大写十六进制）
	 */
	public static String md5Signature(TreeMap<String, String> params, String secret) {
		// Secret first, then every key and value with no separators, then the secret again.
		// Example: {b=2, a=1} with secret "s" hashes "sa1b2s".
		StringBuilder content = new StringBuilder(secret);
		// TreeMap iterates in ascending key order, so the signature does not depend on insertion
		// order.
		for (Map.Entry<String, String> entry : params.entrySet()) {
			content.append(entry.getKey()).append(entry.getValue());
		}
		content.append(secret);
		// Always 32 uppercase hex characters.
		return DigestUtils.md5Hex(content.toString().getBytes(StandardCharsets.UTF_8)).toUpperCase();
	}

	public static String getSign(TreeMap<String, String> params, String secret) {
		return md5Signature(params, secret);
	}

	/**
	 * 带签名的参数串：key=value&...&sign=签名
	 */
	public static String md5Url(TreeMap<String, String> params, String secret) {
		StringBuilder url = new StringBuilder();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			// Keys and values are appended as they are, without URL encoding.
			url.append(entry.getKey()).append('=').append(entry.getValue()).append('&');
		}
		// The sign pair always comes last and is computed over params only.
		return url.append("sign=").append(md5Signature(params, secret)).toString();
	}

	public static String encryptByUseOfOpenId(String openId, String randomNum) {
		return WechatTokenCrypt.encryptByUseOfOpenId(openId, randomNum);
	}

	public static String encryptDataString(String sessionKey, String contentString, String iv) {
		return WXBizDataCrypt.encryptDataString(sessionKey, contentString, iv);
	}

	public static String decryptDataString(String sessionKey, String encryptedData, String iv) {
		return WXBizDataCrypt.decryptDataString(sessionKey, encryptedData, iv);
	}
}
