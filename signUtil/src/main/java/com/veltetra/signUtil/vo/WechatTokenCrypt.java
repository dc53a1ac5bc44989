package com.veltetra.signUtil.vo;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;

/**
 * A token is the Base64 of "first##ANONYMOUS##openId"; it is only encoded, so any holder can read
 * the openId.
 */
public class WechatTokenCrypt {

	public static String encryptByUseOfOpenId(String openId) {
		if (StringUtils.isBlank(openId)) {
			return null;
		}
		// The first field is the current time in milliseconds.
		long timestamp = System.currentTimeMillis();
		String[] strings = new String[] { timestamp + "", "ANONYMOUS", openId };
		String CookieValue = String.join("##", strings);
		byte[] encodedCookieValue = Base64.encodeBase64(CookieValue.getBytes(StandardCharsets.UTF_8));
		return new String(encodedCookieValue, StandardCharsets.UTF_8);
	}

	/**
	 * randomNum replaces the timestamp, so equal inputs give equal tokens; a null randomNum
	 * becomes "null".
	 */
	public static String encryptByUseOfOpenId(String openId, String randomNum) {
		if (StringUtils.isBlank(openId)) {
			return null;
		}
		String[] strings = new String[] { randomNum, "ANONYMOUS", openId };
		String CookieValue = String.join("##", strings);
		byte[] encodedCookieValue = Base64.encodeBase64(CookieValue.getBytes(StandardCharsets.UTF_8));
		return new String(encodedCookieValue, StandardCharsets.UTF_8);
	}

	public static String getOpenIdFromWechatToken(String wechatToken) {
		if (StringUtils.isBlank(wechatToken)) {
			return null;
		}
		// Strips at most one quote from each end, as a cookie value may arrive quoted.
		String wechatTokenValue = StringUtils.removeStart(wechatToken, "\"");
		wechatTokenValue = StringUtils.removeEnd(wechatTokenValue, "\"");
		Base64 base64 = new Base64();

		String decodedCookieValue = new String(base64.decode(wechatTokenValue), StandardCharsets.UTF_8);
		try {
			// URL-decoded after Base64, so a '+' in the openId comes back as a space, and a
			// malformed % escape throws uncaught.
			decodedCookieValue = URLDecoder.decode(decodedCookieValue, "UTF-8");
			String[] strings = decodedCookieValue.split("##");
			List<String> list = Arrays.asList(strings);
			List<String> unmodifiableList = Collections.unmodifiableList(list);
			// Field index 2 is the openId; fewer than three fields gives null, and an openId
			// containing "##" comes back cut.
			return unmodifiableList.size() >= 3 ? unmodifiableList.get(2) : null;
		} catch (UnsupportedEncodingException usencEx) {
			usencEx.printStackTrace();
			return null;
		}

	}
}
