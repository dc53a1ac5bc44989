package com.veltetra.signUtil;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

import com.veltetra.signUtil.vo.WechatTokenCrypt;

class SignUtilTest {

	@Test
	void signsSortedParametersWithTheSecret() {
		TreeMap<String, String> params = new TreeMap<>();
		params.put("b", "2");
		params.put("a", "1");
		// MD5 of "sa1b2s", computed outside the code under test
		assertEquals("5EE29085AF57D942F21F1C5BA3C2A90A", sign.md5Signature(params, "s"));
		// getSign is only md5Signature under another name.
		assertEquals(sign.md5Signature(params, "s"), sign.getSign(params, "s"));
		// Unencoded pairs in key order, with the sign last.
		assertEquals("a=1&b=2&sign=5EE29085AF57D942F21F1C5BA3C2A90A", sign.md5Url(params, "s"));
	}

	@Test
	void wechatDataRoundTripIsAes128Cbc() throws Exception {
		// 16-byte key, so AES-128.
		byte[] key = "0123456789abcdef".getBytes(StandardCharsets.UTF_8);
		byte[] iv = "fedcba9876543210".getBytes(StandardCharsets.UTF_8);
		String sessionKey = Base64.getEncoder().encodeToString(key);
		String wxIv = Base64.getEncoder().encodeToString(iv);
		String json = "{\"phoneNumber\":\"13800000000\",\"countryCode\":\"86\"}";

		String encrypted = sign.encryptDataString(sessionKey, json, wxIv);
		// With AES's 16-byte block, PKCS5Padding on the default provider gives the same bytes as
		// Bouncy Castle's PKCS7Padding, so this pins the wire format.
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		assertArrayEquals(cipher.doFinal(json.getBytes(StandardCharsets.UTF_8)), Base64.getDecoder().decode(encrypted));
		assertEquals(json, sign.decryptDataString(sessionKey, encrypted, wxIv));
		// A failing decryption must return null instead of throwing.
		assertNull(sign.decryptDataString("", encrypted, wxIv));
	}

	@Test
	void wechatTokenCarriesTheOpenId() {
		// The fixed first field keeps the token independent of the clock.
		String token = sign.encryptByUseOfOpenId("oAbc-123", "42");
		assertEquals("oAbc-123", WechatTokenCrypt.getOpenIdFromWechatToken(token));
		assertNull(sign.encryptByUseOfOpenId("", "42"));
	}
}
